package com.softwareag.pg.rest;

/** Stand-in for an API Gateway or Microgateway endpoint: the address of the native service. */
public class Endpoint {
	private final String _address;

	public Endpoint(String address) {
		_address = address;
	}

	public String getAddress() {
		return _address;
	}
}
