package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.lang.ns.NSName;

/** Stand-in for a webMethods Integration Server trigger condition: the service it invokes. */
public class SimpleCondition {
	private final NSName _serviceName;

	public SimpleCondition(String serviceName) {
		_serviceName = new NSName(serviceName);
	}

	public NSName getServiceName() {
		return _serviceName;
	}
}
