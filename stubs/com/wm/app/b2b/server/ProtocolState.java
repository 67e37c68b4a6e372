package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;

/** Stand-in for webMethods Integration Server's state of an HTTP request: its URL, its headers and the response's status. */
public class ProtocolState {
	protected String gReqUrl;
	private final HttpHeader _reqHdr = new HttpHeader();
	public int responseCode = 200;
	public String responseMessage = "OK";

	public ProtocolState(String url) {
		gReqUrl = url;
	}

	public HttpHeader getReqHdr() {
		return _reqHdr;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}
}
