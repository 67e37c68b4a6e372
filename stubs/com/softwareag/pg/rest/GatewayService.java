package com.softwareag.pg.rest;

/** Stand-in for the API that API Gateway found for a request: its name. */
public class GatewayService {
	private final String _apiName;

	public GatewayService(String apiName) {
		_apiName = apiName;
	}

	public String getApiName() {
		return _apiName;
	}
}
