/*
 * Instruments sendRequestToNative of PGAxisOperationClient to start an exit call on entry and end
 * it on exit. The endpoint URL is reached in two reflective hops, from the message context through
 * getTo to getAddress. The correlation header is added to the map held in the context's
 * TRANSPORT_HEADERS property. The three reflectors are built once in the constructor.
 * onMethodBegin returns the transaction as the state the agent passes to onMethodEnd, which
 * fetches the exit call stashed under that transaction's unique identifier and ends it.
 */
package com.jc.wm.appdynamics.agent.is.out;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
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
 *  -- Set up the interceptor for the Outbound call - not always there - depending on your needs
 *  -- Operating on the com.softwareag.pg.axis2.PGAxisOperationClient sendRequestToNative
 *  -- Decide what methods / classes it will intercept
 *  
 */
public class PGAxisOperationClientInterceptor extends WmInterceptor {

	//Interceptor Constants
	private static final String INTERCEPT_CLASS = "com.softwareag.pg.axis2.PGAxisOperationClient";
	private static final String SEND_METHOD = "sendRequestToNative";
	
	private static final String GET_CONTEXT_ENDPOINT = "getTo";
	private static final String GET_ENDPOINT_ADDRESS = "getAddress";
	private static final String GET_CONTEXT_HEADERS = "getProperty";
	private String TRANSPORT_HEADERS = "TRANSPORT_HEADERS";
	
	
	private IReflector _getEndPointFromContext;
	private IReflector _getUrlFromEndpointReflector;
	private IReflector _getHeaderReflector;
	
	/**
	 * getTo and getAddress are prepared with no parameter types and getProperty with one String,
	 * matching how execute is later called for each.
	 */
	public PGAxisOperationClientInterceptor() {
			getLogger().debug("HttpContextInterceptor interceptor initiated");

			_getEndPointFromContext = getNewReflectionBuilder().invokeInstanceMethod(
                    GET_CONTEXT_ENDPOINT, true).build(); 
					
			_getUrlFromEndpointReflector = getNewReflectionBuilder().invokeInstanceMethod(
                    GET_ENDPOINT_ADDRESS, true).build();
			
			_getHeaderReflector = getNewReflectionBuilder().invokeInstanceMethod(
                    GET_CONTEXT_HEADERS, true, "java.lang.String").build();
	}
	
	@Override
	public List<Rule> initializeRules() {
		List<Rule> rules = new ArrayList<Rule>(); 
		rules.add(ruleForClassAndMethod(INTERCEPT_CLASS, SEND_METHOD));
		
		return rules;
	}

	@Override
	public Object onMethodBegin(Object objectIntercepted, String className, String methodName, Object[] params) {
		
		Transaction t = AppdynamicsAgent.getTransaction();
        if (t != null && !(t instanceof NoOpTransaction)) { 
        		// Only the first argument is used; both the endpoint URL and the headers are read
        		// from this message context.
        		Object messageContext = params[0];
        		
        		// A stashed entry for this transaction id means an exit call has already started.
        		// In that case this call logs and returns null, which also makes onMethodEnd skip
        		// ending.
        		if (ExitCallStasher.defaultStasher.peek(t.getUniqueIdentifier()) == null) {
        			getLogger().debug("**JC** - starting exit call from PGAxisOperation "+t.getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());
        			String url = this.getEndPointUrl(messageContext);
        			ExitCall exitCall = startExitCall(t.getUniqueIdentifier(), url);
        			// propagate the correlation header through the transport headers
        			Map<String, String> headers = this.getHeaders(messageContext);
        			headers.put("singularityheader", exitCall.getCorrelationHeader());
        			
    				return t;
        		}
        		else { 
        			getLogger().debug("**JC** - ignoring PGAxisOperation for exit, already initiated "+t.getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());	
        		}
        		
        }
		return null;
	}

	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params, Throwable exception, Object returnVal) {	
		
		Transaction t = (Transaction) state;
		ExitCall exitCall = t == null ? null : ExitCallStasher.defaultStasher.fetch(t.getUniqueIdentifier());
		// Any non-null fetched exit call is ended; a null state from a skipped begin leads to no
		// lookup at all.
		if (exitCall != null) {
			getLogger().debug("**JC** - END exit call from PGAxisOperation for transaction "+t.getUniqueIdentifier()+", "+Thread.currentThread().getId());
			exitCall.end();
		}
	}
	
	public String getEndPointUrl(Object messageContext) {
    	try {
    		// An Object[0][] is itself an Object[] of length zero, so it is passed as the whole
    		// varargs array and getTo is invoked with no arguments. Its result is then the target
    		// for getAddress.
    		Object endpoint = this._getEndPointFromContext.execute(Thread.currentThread().getContextClassLoader(), messageContext, new Object[0][]); 
            return (String) this._getUrlFromEndpointReflector.execute(Thread.currentThread().getContextClassLoader(), endpoint);
        } catch (ReflectorException e) {
        	getLogger().error("**JC** - getEndPointUrl() failed due to "+e.getLocalizedMessage());
            e.printStackTrace();
        }
    	// Reached when either hop throws ReflectorException; callers then receive null as the URL.
    	return null;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, String> getHeaders(Object messageContext) {
		try {
			// The String array becomes the argument list, so getProperty is called with the single
			// key TRANSPORT_HEADERS, and its result is cast unchecked to a string map.
			String[] params = new String[]{this.TRANSPORT_HEADERS};
            return (Map<String, String>) this._getHeaderReflector.execute(Thread.currentThread().getContextClassLoader(), messageContext, params);
        } catch (ReflectorException e) {
        	getLogger().error("**JC** - getHeaders() failed due to "+e.getLocalizedMessage());
            e.printStackTrace();
        }
		return null;
	}

}
