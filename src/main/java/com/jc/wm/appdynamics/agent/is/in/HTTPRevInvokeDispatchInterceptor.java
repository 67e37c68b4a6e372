/*
 * Wraps each reverse-invoke HTTP dispatch (`handleRequest`) in an AppDynamics business transaction
 * named after the requested service. `onMethodBegin` always starts a transaction, continuing an
 * upstream one when the `singularityheader` is present, and returns it as the state. `onMethodEnd`
 * uses that state to close any exit call stashed under the transaction's unique id in
 * `ExitCallStasher.defaultStasher`. It then records the HTTP status and ends the transaction. Both
 * methods read the same intercepted object through a `ServiceDataExtractor`, and both derive the
 * name with `determineTransactionName`.
 */
package com.jc.wm.appdynamics.agent.is.in;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.jc.wm.appdynamics.agent.tools.ServiceDataExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HTTPRevInvokeDispatchInterceptor extends WmInterceptor {
		
	private static final String INTERCEPT_CLASS = "com.wm.app.b2b.server.HTTPRevInvokeDispatch";
	private static final String CALL_METHOD = "handleRequest";
	private ServiceDataExtractor extractor = null;
	
	public HTTPRevInvokeDispatchInterceptor() {
		super();
		getLogger().debug("HTTPRevInvokeDispatchInterceptor inbound interceptor initiated");
		// The extractor is created once per interceptor and shared by every intercepted call.
		extractor = new ServiceDataExtractor(this);
	}
	
	@Override
	public List<Rule> initializeRules() 	{
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(ruleForClassAndMethod(INTERCEPT_CLASS, CALL_METHOD));
		return rules;
	}
	
	@Override
	public Object onMethodBegin(Object interceptedObject, String className, String methodName, Object[] params) {
		String url = extractor.getRequestUrl(interceptedObject);			
		Map<String, String> reqHeaders = extractor.getRequestHeaders(interceptedObject);
		// The headers map must be non-null here; a missing header yields null, which starts a new
		// rather than continued transaction.
		String correlationId = reqHeaders.get("singularityheader");
		// Remove any path or params and just keep the service name
		String transactionName = determineTransactionName(url);
		// Unlike the gateway interceptor, no check is made for an already running transaction; one
		// is always started.
		Transaction t = AppdynamicsAgent.startTransaction(transactionName, correlationId, "SERVLET", false);
		t.collectData("displayName", transactionName, dataScopes);
		t.collectData("tenant", extractor.getTenantId(), dataScopes);
		// The `CorrelationId` recorded is this transaction's own unique identifier, which later
		// also keys the stashed exit call.
		t.collectData("CorrelationId", t.getUniqueIdentifier(), dataScopes);
		if (correlationId != null) {
			getLogger().debug("**JC** - BEGIN continuing transaction for HTTPRevInvokeDispatch to " + transactionName + ", " + t.getUniqueIdentifier() + ", in thread " + Thread.currentThread().getId());
		}
		else {
			getLogger().debug("**JC** - BEGIN new transaction for HTTPRevInvokeDispatch to " + transactionName + ", " + t.getUniqueIdentifier() + ", in thread " + Thread.currentThread().getId());				
		}
		getLogger().debug("**JC** - logged correlation id " + t.getUniqueIdentifier());
		return t;			
	}
	
	@Override
	public void onMethodEnd(Object state, Object interceptedObject, String className, String methodName, Object[] params, Throwable exception, Object returnVal) {
		// The name is recomputed from the URL rather than carried over, so it must match what
		// `onMethodBegin` produced for the same request.
		String url = extractor.getRequestUrl(interceptedObject);
		Transaction t = (Transaction)state;
		// Remove any path or params and just keep the service name
		String transactionName = determineTransactionName(url);		
		// End associated exit call
		ExitCall exitCall = ExitCallStasher.defaultStasher.fetch(t.getUniqueIdentifier());
		// A no-op exit call is skipped, and the exit call is ended before the transaction so it
		// falls inside it.
		if (exitCall != null && !(exitCall instanceof NoOpExitCall)) {
			exitCall.end();
			getLogger().debug("**JC** - END exit call from HTTPRevInvokeDispatch for transaction " + t.getUniqueIdentifier() + ", " + Thread.currentThread().getId());
		}
		// Collect info
		int responseCode = extractor.getResponseCode(interceptedObject);
		// The status code is stored as a string, e.g. 404 becomes "404".
		t.collectData("transport.http.statusCode", responseCode + "", dataScopes);
		t.collectData("transport.http.statusMessage", extractor.getResponseMessage(interceptedObject), dataScopes);
		// Any code of 300 or above, for example 302 or 500, also records the response message as
		// an error message.
		if (responseCode > 299) {
			t.collectData("transport.http.errorMessage", extractor.getResponseMessage(interceptedObject), dataScopes);
		}
		if (exception != null) {
			t.markAsError(exception.getMessage());
			getLogger().debug("**JC** - ended transaction and flagged as error for HTTPRevInvokeDispatch " + transactionName + ", " + t.getUniqueIdentifier() + " with error " + exception.getMessage() + ", in thread " + Thread.currentThread().getId());
		}
		else {
			getLogger().debug("**JC** - ended transaction for HTTPRevInvokeDispatch " + transactionName + ", " + t.getUniqueIdentifier() + ", in thread " + Thread.currentThread().getId());				
		}
		// Ending comes last so that all data collected above is attached to the transaction.
		t.end();
	}
		
	/**
	 * With an `/invoke/` URL, the service name runs from just after that segment to the first `?`.
	 * For example, "/invoke/pub:svc?a=1" gives start 8 and end 15, so the name is "pub:svc".
	 * Otherwise everything after the first slash is kept, e.g. "/ws/svc?wsdl" gives "ws/svc".
	 */
	private String determineTransactionName(String url) {
		String transactionName = null;
		if (url.indexOf("/invoke") != -1) {
			int start = url.indexOf("/invoke/") + 8;
			int end = url.indexOf("?") == -1 ? url.length() : url.indexOf("?");
			transactionName = url.substring(start, end);					
		}
		else {
			int start = url.indexOf("/") + 1;
			int end = url.indexOf("?") == -1 ? url.length() : url.indexOf("?");
			transactionName = url.substring(start, end);					
		}
		return transactionName;
	}
}
