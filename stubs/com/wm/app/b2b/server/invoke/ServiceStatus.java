package com.wm.app.b2b.server.invoke;

/** Stand-in for webMethods Integration Server's status of a service call: top level or child, its status (-1 when it failed) and what it threw. */
public class ServiceStatus {
	protected boolean _topLevelService;
	private final int _status;
	private final Throwable _thrown;

	public ServiceStatus(boolean topLevelService, int status, Throwable thrown) {
		_topLevelService = topLevelService;
		_status = status;
		_thrown = thrown;
	}

	public int getStatus() {
		return _status;
	}

	public Throwable getThrownException() {
		return _thrown;
	}
}
