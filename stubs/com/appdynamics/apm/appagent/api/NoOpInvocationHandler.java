package com.appdynamics.apm.appagent.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Stand-in for the AppDynamics Java agent's handler behind the API's metric and event publishers
 * before an agent is found: every call does nothing.
 */
public class NoOpInvocationHandler implements InvocationHandler {
	public Object invoke(Object proxy, Method method, Object[] args) {
		return null;
	}
}
