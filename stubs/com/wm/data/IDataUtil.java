package com.wm.data;

/** Stand-in for webMethods Integration Server's pipeline helpers: read and write a document's entry by key. */
public class IDataUtil {

	public static Object get(IDataCursor cursor, String key) {
		return cursor.first(key) ? cursor.getValue() : null;
	}

	public static void put(IDataCursor cursor, String key, Object value) {
		if (cursor.first(key))
			cursor.setValue(value);
		else
			cursor.insertAfter(key, value);
	}
}
