package com.wm.data;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for webMethods Integration Server's pipeline document factory: documents kept as ordered entries. */
public class IDataFactory {

	public static IData create() {
		final List<Object[]> entries = new ArrayList<Object[]>();
		return new IData() {
			public IDataCursor getCursor() {
				return new IDataCursor() {
					private int _at = -1;

					public boolean first(String key) {
						for (_at = 0; _at < entries.size(); _at++)
							if (entries.get(_at)[0].equals(key))
								return true;
						return false;
					}

					public boolean next() {
						return ++_at < entries.size();
					}

					public String getKey() {
						return (String) entries.get(_at)[0];
					}

					public Object getValue() {
						return entries.get(_at)[1];
					}

					public void setValue(Object value) {
						entries.get(_at)[1] = value;
					}

					public void insertAfter(String key, Object value) {
						_at = Math.min(_at, entries.size() - 1) + 1;
						entries.add(_at, new Object[] { key, value });
					}

					// destroy does nothing in this stub, whereas Integration Server's destroy
					// releases the cursor.
					public void destroy() {
					}
				};
			}

			@Override
			public String toString() {
				StringBuilder s = new StringBuilder("{");
				for (Object[] entry : entries)
					s.append(s.length() > 1 ? ", " : "").append(entry[0]).append('=').append(entry[1]);
				return s.append('}').toString();
			}
		};
	}
}
