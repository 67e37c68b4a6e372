/*
 * Times calls that Microgateway makes out to a dispatched native service as AppDynamics exit
 * calls. The rule hooks invoke on the native service caller class. When a real transaction exists
 * and no exit call is stashed for it on this thread, onMethodBegin reads the endpoint URL from the
 * first argument, starts an exit call and puts its correlation header into the context's transport
 * header map. It returns the transaction as state, and onMethodEnd uses that state to fetch,
 * remove and end the stashed exit call.
 */
package com.jc.wm.appdynamics.agent.mgw;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exit call interception for Microgateway exiting to a dispatched native service
 *
 */
public class NativeServiceCallerInterceptor extends WmInterceptor {
	/**
	 * Together with API_CALL_METHOD this names the one method the rule hooks.
	 */
	private static final String	API_INTERCEPT_CLASS = "com.softwareag.microgateway.server.http.NativeServiceCaller";
	private static final String API_CALL_METHOD = "invoke";
	
	/**
	 * getTo and getAddress are chained to reach the URL; getProperty(String) yields the header
	 * map.
	 */
	private static final String GET_CONTEXT_ENDPOINT = "getTo";
	private static final String GET_ENDPOINT_ADDRESS = "getAddress";
	private static final String GET_CONTEXT_HEADERS = "getProperty";
	
	private IReflector _getEndpointRefReflector;
	private IReflector _getUrlFromEndpointReflector;
	private IReflector _getHeaderReflector;
	/**
	 * Key passed to getProperty; its value is cast to a String map and written to directly.
	 */
	private String TRANSPORT_HEADERS = "TRANSPORT_HEADERS";
		
	public NativeServiceCallerInterceptor() {
		super();
		
		// Cache reflectors
		getLogger().debug("NativeServiceCallerInterceptor interceptor initiated");
		// Built once here because onMethodBegin runs on every hooked invoke and reuses them.
		_getEndpointRefReflector = getNewReflectionBuilder()
				.invokeInstanceMethod(GET_CONTEXT_ENDPOINT, true )
				.build();		

		_getUrlFromEndpointReflector = getNewReflectionBuilder()
				.invokeInstanceMethod(GET_ENDPOINT_ADDRESS, true )
				.build();

		_getHeaderReflector = getNewReflectionBuilder()
				.invokeInstanceMethod(GET_CONTEXT_HEADERS, true, "java.lang.String")
				.build();
}

	@Override
	public List<Rule> initializeRules() {
		final List<Rule> rules = new ArrayList<Rule>();
		rules.add(ruleForClassAndMethod(API_INTERCEPT_CLASS, API_CALL_METHOD));
		return rules;
	}

	@Override
	public Object onMethodBegin(Object objectIntercepted, String className,
			String methodName, Object[] params) {
		
		//  Ensure there's a transaction
		Transaction t = AppdynamicsAgent.getTransaction();
		// Both null and a NoOpTransaction mean there is nothing to attach an exit call to, so the
		// method falls through and returns null.
		if (t != null && !(t instanceof NoOpTransaction)) 
		{
			// peek leaves any entry in place; a hit means an exit call for this transaction
			// already exists on this thread, so a repeated or nested invoke does not start a
			// second one.
			ExitCall exitCall = ExitCallStasher.defaultStasher.peek(t.getUniqueIdentifier());
			if (exitCall == null) {
				// Assume single parameter
				Object restMessageContext = params[0];
				// getEndPointUrl returns null when reflection fails, and that null is passed on to
				// startExitCall.
				String url = getEndPointUrl(restMessageContext);
				getLogger().debug("**JC** - starting exit call from HttpContext " + t.getUniqueIdentifier()
						+ " in thread " + Thread.currentThread().getId() + " to " + url);

				exitCall = startExitCall(t.getUniqueIdentifier(), url);
				Map<String,String> headers = getHeaders(restMessageContext);
				// The exit call's correlation header is stored under the singularityheader key in
				// the map that getProperty returned for TRANSPORT_HEADERS.
				headers.put("singularityheader", exitCall.getCorrelationHeader());
				// Returning t hands the transaction to onMethodEnd as its state; the null below
				// tells onMethodEnd there is nothing to end.
				return t;
			} else {
				getLogger().debug("**JC** - ignoring HttpContext for exit, already initiated " + t.getUniqueIdentifier()
						+ " in thread " + Thread.currentThread().getId());
			}
		}

		return null;
	}

	@Override
	public void onMethodEnd(Object state, Object object, String className,
			String methodName, Object[] params, Throwable exception,
			Object returnVal) {
		Transaction t = (Transaction) state;
		// fetch removes the entry, so a later peek for this transaction on this thread finds
		// nothing. Because the stash key includes the thread ID, the call is only found if invoke
		// ends on the thread it began on.
		ExitCall exitCall = t == null ? null : ExitCallStasher.defaultStasher.fetch(t.getUniqueIdentifier());
		// A NoOpExitCall is dropped from the stash without calling end.
		if (exitCall != null && !(exitCall instanceof NoOpExitCall)) {		
			getLogger().debug("**JC** - END exit call from NativeServiceCaller for transaction " 
					+ t.getUniqueIdentifier() + ", " + Thread.currentThread().getId());
			exitCall.end();
		} 		
	}
	
	/**
	 * Get the EndPoint URL for a {@link RestMessageContext}
	 */
	public String getEndPointUrl(Object messageContext)
	{
		try {
			// Two hops: getTo() on the context gives the endpoint reference, then getAddress() on
			// that reference gives the URL string.
			Object endpointReference = _getEndpointRefReflector.execute(
					Thread.currentThread().getContextClassLoader(), messageContext, new Object[0][]);
			return (String)_getUrlFromEndpointReflector.execute(
					Thread.currentThread().getContextClassLoader(), endpointReference,new Object[0][]);
		} catch (ReflectorException e) {
			// The error is logged and printed, and the method returns null.
			getLogger().error("**JC** - getEndPointUrl() failed due to " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String,String> getHeaders(Object restMessageContext)
	{
		try {
			// getProperty takes one String, so the argument array holds only the TRANSPORT_HEADERS
			// key.
			Object[] params = new Object[1];
			params[0] = TRANSPORT_HEADERS;
			return (Map<String,String>)_getHeaderReflector.execute(
					Thread.currentThread().getContextClassLoader(), restMessageContext, new Object[][] { params });				
		} catch (ReflectorException e) {
			getLogger().error("**JC** - getHeaders() failed due to " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		// Reached only after a ReflectorException.
		return null;
		
	}
}
