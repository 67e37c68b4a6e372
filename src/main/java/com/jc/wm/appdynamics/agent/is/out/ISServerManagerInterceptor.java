/*
 * Instruments the send method of ISServerManager. On entry it starts an exit call whose URL comes
 * from the endpoint argument, then adds the correlation header to the message context's transport
 * headers map; on exit it ends the stashed exit call. Both values are read through reflectors that
 * are built once in the constructor and run against the thread's context class loader. The
 * transaction returned from onMethodBegin is the state passed to onMethodEnd, which fetches the
 * exit call by that transaction's unique identifier.
 */
package com.jc.wm.appdynamics.agent.is.out;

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
 *  -- Set up the interceptor for the Outbound call - not always there - depending on your needs
 *  -- Operating on the com.softwareag.apigateway.is.managers.ISServerManager send()
 *  -- Decide what methods / classes it will intercept
 *  
 */
public class ISServerManagerInterceptor extends WmInterceptor {

	//Interceptor Constants
	private static final String INTERCEPT_CLASS = "com.softwareag.apigateway.is.managers.ISServerManager";
	private static final String SEND_METHOD = "send";
	
	private static final String GET_ENDPOINT_ADDRESS = "getAddress";
	private static final String GET_CONTEXT_HEADERS = "getProperty";
	private String TRANSPORT_HEADERS = "TRANSPORT_HEADERS";
	
	private IReflector _getUrlFromEndpointReflector;
	private IReflector _getHeaderReflector;
	
	/**
	 * getAddress is prepared with no parameter types and getProperty with one String parameter.
	 * These signatures must match the target methods for the lookups to succeed.
	 */
	public ISServerManagerInterceptor() {
			getLogger().debug("HttpContextInterceptor interceptor initiated");
					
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
        		// Relies on the argument order of send: the first argument is taken as the message
        		// context and the second as the endpoint.
        		Object messageContext = params[0];
        		Object baseEndPoint = params[1];
        		
        		if (ExitCallStasher.defaultStasher.peek(t.getUniqueIdentifier()) == null) {
        			getLogger().debug("**JC** - starting exit call from ISServerManager "+t.getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());
        			String url = this.getEndPointUrl(baseEndPoint);
        			ExitCall exitCall = startExitCall(t.getUniqueIdentifier(), url);
        			// propagate the correlation header through the transport headers
        			Map<String, String> headers = this.getHeaders(messageContext);
        			headers.put("singularityheader", exitCall.getCorrelationHeader());
        			
    				return t;
        		}
        		else { 
        			getLogger().debug("**JC** - ignoring ISServerManager for exit, already initiated "+t.getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());	
        		}
        		
        }
		return null;
	}

	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params, Throwable exception, Object returnVal) {	
		
		Transaction t = (Transaction) state;
		// Ends the exit call only when begin returned a transaction and the fetched call is not a
		// NoOpExitCall.
		ExitCall exitCall = t == null ? null : ExitCallStasher.defaultStasher.fetch(t.getUniqueIdentifier());
		if (exitCall != null && !(exitCall instanceof NoOpExitCall)) {
			getLogger().debug("**JC** - END exit call from ISServerManager for transaction "+t.getUniqueIdentifier()+", "+Thread.currentThread().getId());
			exitCall.end();
		}
	}
	
	/**
	 * Invokes getAddress on the endpoint through the context class loader, so the classes visible
	 * to the running application are used. On ReflectorException it logs, prints the stack trace
	 * and returns null.
	 */
	public String getEndPointUrl(Object baseEndpoint) {
    	try {             
            return (String) this._getUrlFromEndpointReflector.execute(Thread.currentThread().getContextClassLoader(), baseEndpoint);
        } catch (ReflectorException e) {
        	getLogger().error("**JC** - getEndPointUrl() failed due to "+e.getLocalizedMessage());
            e.printStackTrace();
        }
    	return null;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, String> getHeaders(Object messageContext) {
		try {
			// The single key is wrapped in a String array that becomes the argument list, so the
			// call made is getProperty("TRANSPORT_HEADERS"). The result is cast unchecked to a
			// string map, and null is returned after a logged ReflectorException.
			String[] params = new String[]{this.TRANSPORT_HEADERS};
            return (Map<String, String>) this._getHeaderReflector.execute(Thread.currentThread().getContextClassLoader(), messageContext, params);
        } catch (ReflectorException e) {
        	getLogger().error("**JC** - getHeaders() failed due to "+e.getLocalizedMessage());
            e.printStackTrace();
        }
		return null;
	}

}
