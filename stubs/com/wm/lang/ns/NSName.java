package com.wm.lang.ns;

/** Stand-in for webMethods Integration Server's namespace name of a service, such as folder.sub:service. */
public class NSName {
	private final String _fullName;

	public NSName(String fullName) {
		_fullName = fullName;
	}

	public String getFullName() {
		return _fullName;
	}
}
