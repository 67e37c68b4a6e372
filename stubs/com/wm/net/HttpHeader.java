package com.wm.net;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for webMethods Integration Server's HTTP header block: its fields by name. */
public class HttpHeader {
	private final Map<String, String> _fields = new HashMap<String, String>();

	public Map<String, String> getFieldsMap() {
		return _fields;
	}

	public void setField(String name, String value) {
		_fields.put(name, value);
	}
}
