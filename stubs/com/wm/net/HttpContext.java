package com.wm.net;

import java.net.URL;

/** Stand-in for webMethods Integration Server's outbound HTTP client context: the URL it calls and the headers it sends. */
public class HttpContext {
	private final URL _url;
	private final HttpHeader _requestHeader = new HttpHeader();

	public HttpContext(URL url) {
		_url = url;
	}

	public URL getURL() {
		return _url;
	}

	public HttpHeader getRequestHeader() {
		return _requestHeader;
	}
}
