package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;

/** Stand-in for webMethods Integration Server's reverse invoke handler: an HTTP request relayed on to an internal server, with the headers it sends there. */
public class HTTPRevInvokeDispatch extends HTTPDispatch {
	public final HttpHeader internalRequestHeader = new HttpHeader();

	public HTTPRevInvokeDispatch(String url) {
		super(url);
	}
}
