/*
 * Starts an AppDynamics business transaction around each gateway `mediate` call, but only when the
 * thread has no real transaction running yet. `onMethodBegin` reads the API name, the message id
 * and the `singularityheader` request header through the shared `APIContextExtractor`. It then
 * returns the transaction it started as the state object, or null. `onMethodEnd` ends only a
 * non-null, non-no-op state, so a transaction that was already running is left for its own owner
 * to close.
 */
package com.jc.wm.appdynamics.agent.is.in;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.APIContextExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiGatewayInterceptor extends WmInterceptor {
		
	private static final String API_INTERCEPT_CLASS = "com.softwareag.pg.http.MediatorHttpHandler";
	private static final String API_MEDIATE_METHOD = "mediate";
	private APIContextExtractor _apiContextExtractor = null;
	
	public ApiGatewayInterceptor() {
		super();
		getLogger().debug("ApiGatewayInterceptor interceptor initiated");
		_apiContextExtractor = new APIContextExtractor(this);
	}
	
	@Override
	public List<Rule> initializeRules() 	{
		List<Rule> rules = new ArrayList<Rule>();
		// A single rule: only `mediate` on the gateway HTTP handler class is intercepted.
		rules.add(ruleForClassAndMethod(API_INTERCEPT_CLASS, API_MEDIATE_METHOD));
		return rules;
	}
	
	@Override
	public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] params) {
		// Assumes the intercepted call passes the service first and the message context second;
		// fewer than two parameters would throw here.
		Object service = params[0];
		Object messageContext = params[1];
		String apiName = _apiContextExtractor.getApiName(service);
		String messageId = _apiContextExtractor.getMessageId(messageContext);
		
		Transaction t = AppdynamicsAgent.getTransaction();
		// A no-op transaction counts as "none running", so a fresh transaction is started in that
		// case too.
		if (t == null || (t instanceof NoOpTransaction)) {
			String correlationId = fetchCorrelationId(messageContext);
			// When `correlationId` is null the agent starts a brand-new transaction; otherwise it
			// continues the upstream one named by the header.
			t = AppdynamicsAgent.startTransaction(apiName, correlationId, "SERVLET", true);
			t.collectData("displayName", apiName, dataScopes);
			t.collectData("CorrelationId", messageId, dataScopes);
			if (correlationId != null) {
				getLogger().debug("**JC** - continuing transaction for API " + apiName + ", " + t.getUniqueIdentifier() + ", in thread " + Thread.currentThread().getId() + ", correlation " + correlationId);
			}
			else {
				getLogger().debug("**JC** - Started new transaction for API " + apiName + ", " + t.getUniqueIdentifier() + ", in thread " + Thread.currentThread().getId());				
			}
		}
		else {
			getLogger().debug("**JC** - Ignored new transaction for " + apiName + ", " + t.getUniqueIdentifier() + ", in thread " + Thread.currentThread().getId());
			// the running transaction is not ours to end
			return null;
		}		
		// Whatever is returned here comes back as `state` in `onMethodEnd`.
		return t;
	}
	
	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params, Throwable exception, Object returnVal) {
		Transaction t = (Transaction)state;
		// A null state means `onMethodBegin` ignored an existing transaction, so nothing is ended.
		if (t != null && !(t instanceof NoOpTransaction)) {
			getLogger().debug("**JC** - Ended transaction for API " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
			t.end();
		}
	}
	
	/**
	 * Returns null when the context yields no headers or when the `singularityheader` entry is
	 * absent, which makes the caller start a new transaction.
	 */
	private String fetchCorrelationId(Object context) {
		String correlationId = null;
		Map<String, String> headers = _apiContextExtractor.getRequestHeaders(context);
		if (headers != null) {
			correlationId = headers.get("singularityheader");
		}
		return correlationId;
	}
}
