package com.softwareag.pg.rest;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the message context of webMethods API Gateway and Microgateway (hosts no registry serves):
 * the inbound request's headers and message id, the native endpoint it goes to, and its properties, among
 * them the TRANSPORT_HEADERS sent to that endpoint.
 */
public class RestMessageContext {
	private final Map<String, String> _requestHeaders = new HashMap<String, String>();
	private final Map<String, Object> _properties = new HashMap<String, Object>();
	private final String _messageId;
	private final Endpoint _to;

	public RestMessageContext(String messageId, String nativeUrl) {
		_messageId = messageId;
		_to = new Endpoint(nativeUrl);
		_properties.put("TRANSPORT_HEADERS", new HashMap<String, String>());
	}

	public Map<String, String> getRequestHeaders() {
		return _requestHeaders;
	}

	public String getMessageID() {
		return _messageId;
	}

	public Object getProperty(String name) {
		return _properties.get(name);
	}

	public Endpoint getTo() {
		return _to;
	}
}
