/*
 * Starts a monitoring exit call when the agent's rule matches processSpecialHeaders on
 * HTTPRevInvokeDispatch. It then writes the call's correlation header into the internal HTTP
 * request so the downstream side can be linked to the current transaction. An exit call starts
 * only when the running transaction is real and no entry is yet stashed under its unique
 * identifier. One extractor supplies the request URL and the other writes the header; onMethodEnd
 * takes no action.
 */
package com.jc.wm.appdynamics.agent.is.out;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.jc.wm.appdynamics.agent.tools.HTTPRevInvokeDispatchExtractor;
import com.jc.wm.appdynamics.agent.tools.ServiceDataExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;

/**
 *  -- Set up the interceptor for the Outbound call - not always there - depending on your needs
 *  -- Operating on the com.wm.app.b2b.server.HTTPRevInvokeDispatch processSpecialHeaders
 *  -- Decide what methods / classes it will intercept
 */
public class HTTPRevInvokeDispatchOutInterceptor extends WmInterceptor {

	//Interceptor Constants
	private static final String INTERCEPT_CLASS = "com.wm.app.b2b.server.HTTPRevInvokeDispatch";
	private static final String CALL_METHOD = "processSpecialHeaders";
	
	private ServiceDataExtractor defaultExtractor = null;
	private HTTPRevInvokeDispatchExtractor httpExtractor = null;
	
	/**
	 * Both extractors are built once, each receiving this interceptor, and are reused for every
	 * intercepted call.
	 */
	public HTTPRevInvokeDispatchOutInterceptor() {
		getLogger().debug("HTTPRevInvokeDispatchInterceptor outbound interceptor initiated");
		defaultExtractor = new ServiceDataExtractor(this);
		httpExtractor =  new HTTPRevInvokeDispatchExtractor(this);
	}
	
	@Override
	public List<Rule> initializeRules() {
		List<Rule> rules = new ArrayList<Rule>();
		// A single rule, so only the processSpecialHeaders method of the named class is
		// instrumented.
		rules.add(ruleForClassAndMethod(INTERCEPT_CLASS, CALL_METHOD));
		return rules;
	}

	@Override
	public Object onMethodBegin(Object interceptedObject, String className, String methodName, Object[] params) {
		
		Transaction t = AppdynamicsAgent.getTransaction();
        // A null transaction or a NoOpTransaction means no business transaction is active on this
        // thread, so no exit call is started and null is returned.
        if (t != null && !(t instanceof NoOpTransaction)) { 
        	 
        		// Skips when the stasher already holds an entry for this transaction id, so a
        		// repeated dispatch within the same transaction does not start a second exit call.
        		if (ExitCallStasher.defaultStasher.peek(t.getUniqueIdentifier()) == null) {
        			getLogger().debug("**JC** - starting exit call from HTTPRevInvokeDispatch "+t.getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());
        			String url = defaultExtractor.getRequestUrl(interceptedObject);
        			ExitCall exitCall = startExitCall(t.getUniqueIdentifier(), url);
        			// propagate the correlation header with the outbound request
    				this.httpExtractor.addHeaderFieldToInternalHttpRequest(interceptedObject, "singularityheader", exitCall.getCorrelationHeader());
        			
    				return t;
        		}
        		else { 
        			getLogger().debug("**JC** - ignoring HTTPRevInvokeDispatch for exit, already initiated "+t.getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());	
        		}
        		
        }
		return null;
	}

	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params, Throwable exception, Object returnVal) {	
	}

}
