package com.softwareag.is.circuitbreaker;

/** Stand-in for webMethods Integration Server's circuit breaker thread, with the session it runs a service for. */
public class CircuitBreakerThread {
	protected Object session;

	public CircuitBreakerThread(Object session) {
		this.session = session;
	}
}
