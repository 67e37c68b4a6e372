/*
 * Starts an exit call when any of the five HTTP verb methods of HttpContext runs, writes its
 * correlation header onto the outgoing request, and ends the call after the method returns.
 * onMethodBegin returns the transaction, which the agent hands back to onMethodEnd as its state.
 * onMethodEnd uses that transaction's id to fetch the stashed exit call and end it. A null state
 * from a skipped begin means no exit call is looked up.
 */
package com.jc.wm.appdynamics.agent.is.out;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.jc.wm.appdynamics.agent.tools.HttpContextExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;

/**
 *  -- Set up the interceptor for the Outbound call - not always there - depending on your needs
 *  -- Operating on the HttpContext get / post etc :) 
 *  -- Decide what methods / classes it will intercept
 */
public class HttpContextInterceptor extends WmInterceptor {

	//Interceptor Constants
	private static final String HTTP_INTERCEPT_CLASS = "com.wm.net.HttpContext";
	private static final String HTTP_GET_METHOD = "get";
	private static final String HTTP_POST_METHOD = "post";
	private static final String HTTP_PUT_METHOD = "put";
	private static final String HTTP_DELETE_METHOD = "delete";
	private static final String HTTP_PATCH_METHOD = "patch";
	
	
	private HttpContextExtractor _httpExtractor;
	
	/**
	 * The extractor is created once and shared by every intercepted call.
	 */
	public HttpContextInterceptor() {
		getLogger().debug("HttpContextInterceptor interceptor initiated");
		_httpExtractor = new HttpContextExtractor(this);
	}
	
	@Override
	public List<Rule> initializeRules() {
		List<Rule> rules = new ArrayList<Rule>();
		// Each verb gets its own rule on the same class, so get, post, put, delete and patch all
		// route to the same begin and end handlers.
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_GET_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_POST_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_PUT_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_DELETE_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_PATCH_METHOD));
		
		return rules;
	}

	@Override
	public Object onMethodBegin(Object objectIntercepted, String className, String methodName, Object[] params) {
		
		Transaction t = AppdynamicsAgent.getTransaction();
        if (t != null && !(t instanceof NoOpTransaction)) { 
        	 
        		// Only a call with no stashed entry for this transaction id starts an exit call.
        		// Later calls log and return null, so their onMethodEnd ends nothing.
        		if (ExitCallStasher.defaultStasher.peek(t.getUniqueIdentifier()) == null) {
        			getLogger().debug("**JC** - starting exit call from HttpContext "+t.getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());
        			String url = _httpExtractor.getUrl(objectIntercepted);
        			ExitCall exitCall = startExitCall(t.getUniqueIdentifier(), url);
        			// propagate the correlation header with the outbound request
    				_httpExtractor.setRequestHeader(objectIntercepted, "singularityheader", exitCall.getCorrelationHeader());
        			
    				// Returning the transaction lets onMethodEnd find the exit call by the same
    				// unique identifier.
    				return t;
        		}
        		else { 
        			getLogger().debug("**JC** - ignoring HttpContext for exit, already initiated "+t.getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());	
        		}
        		
        }
		return null;
	}

	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params, Throwable exception, Object returnVal) {	
		
		Transaction t = (Transaction) state;
		// The null check avoids the lookup when begin skipped the call. NoOpExitCall results are
		// ignored, so only real exit calls are ended.
		ExitCall exitCall = t == null ? null : ExitCallStasher.defaultStasher.fetch(t.getUniqueIdentifier());
		if (exitCall != null && !(exitCall instanceof NoOpExitCall)) {
			getLogger().debug("**JC** - END exit call from HttpContext for transaction "+t.getUniqueIdentifier()+", "+Thread.currentThread().getId());
			exitCall.end();
		}
	}

}
