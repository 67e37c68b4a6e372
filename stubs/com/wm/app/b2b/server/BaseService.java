package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

/** Stand-in for webMethods Integration Server's service: its name and its package. */
public class BaseService {
	private final NSName _name;
	protected String gPackageName;

	public BaseService(String fullName, String packageName) {
		_name = new NSName(fullName);
		gPackageName = packageName;
	}

	public NSName getNSName() {
		return _name;
	}
}
