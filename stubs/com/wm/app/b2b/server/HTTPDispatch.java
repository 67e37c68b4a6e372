package com.wm.app.b2b.server;

/** Stand-in for webMethods Integration Server's handler of an inbound HTTP request. */
public class HTTPDispatch {
	public final ProtocolState gState;

	public HTTPDispatch(String url) {
		gState = new ProtocolState(url);
	}
}
