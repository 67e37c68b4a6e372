package com.wm.app.b2b.server;

/** Stand-in for webMethods Integration Server's thread of an asynchronous service call, with the session it runs for. */
public class ServiceThread {
	protected Object session;

	public ServiceThread(Object session) {
		this.session = session;
	}
}
