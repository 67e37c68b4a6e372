package com.wm.data;

/** Stand-in for webMethods Integration Server's cursor over a pipeline document's entries, in order. */
public interface IDataCursor {
	boolean first(String key);

	boolean next();

	String getKey();

	Object getValue();

	void setValue(Object value);

	void insertAfter(String key, Object value);

	void destroy();
}
