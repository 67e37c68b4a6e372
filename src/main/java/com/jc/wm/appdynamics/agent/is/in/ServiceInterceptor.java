/*
 * Instruments a webMethods-style Integration Server with the AppDynamics agent API, driven by
 * eight method-interception rules. Top-level service calls, triggers, JMS triggers and HTTP
 * requests start or reuse a business transaction when the intercepted method begins, and end it
 * when the method ends. Outbound callouts made inside a transaction start exit calls and write the
 * correlation header into the outgoing data. Work handed to service or circuit-breaker threads is
 * carried across threads by a handoff at thread init, followed by a segment on the worker thread.
 * The Transaction returned by onMethodBegin comes back as the state argument of onMethodEnd.
 */
package com.jc.wm.appdynamics.agent.is.in;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.BizDocWrapper;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.jc.wm.appdynamics.agent.tools.IDataExtractor;
import com.jc.wm.appdynamics.agent.tools.ServiceDataExtractor;
import com.jc.wm.appdynamics.agent.tools.TriggerTools;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceInterceptor extends WmInterceptor {

	private static final String SVC_INTERCEPT_CLASS = "com.wm.app.b2b.server.AuditLogManager";
	private static final String SVC_CALL_METHOD = "process";
	
	private static final String CBREAKER_INTERCEPT_CLASS = "com.softwareag.is.circuitbreaker.CircuitBreakerThread";
	private static final String CBREAKER_INIT_METHOD = "init";

	private static final String CBREAKER_RUN_METHOD = "invokeService";

	
	private static final String THREAD_INTERCEPT_CLASS = "com.wm.app.b2b.server.ServiceThread";
	private static final String THREAD_INIT_METHOD = "init";
	private static final String THREAD_RUN_METHOD = "run";

	/* support for triggers */
	private static final String NATIVE_TRIGGER_INTERCEPT_CLASS = "com.wm.app.b2b.server.dispatcher.trigger.Trigger";
	private static final String NATIVE_TRIGGER_INTERCEPT_METHOD = "invokeService";
	private static final String JMS_TRIGGER_INTERCEPT_CLASS = "com.wm.app.b2b.server.jms.consumer.JMSTrigger";
	private static final String JMS_TRIGGER_INTERCEPT_METHOD = "invokeService";

	
	/* support for http requests */
	private static final String HTTP_INTERCEPT_CLASS = "com.wm.app.b2b.server.HTTPDispatch";
	private static final String HTTP_INTERCEPT_METHOD = "handleRequest";

	
	
	/**
	 * Reads service name, package, context, status and exception data from the intercepted call
	 * arguments.
	 */
	private ServiceDataExtractor extractor = null;
	/**
	 * Reads and writes attributes of IData-like pipeline objects, such as the one at argument
	 * index 2 of the service call.
	 */
	private IDataExtractor idataExtractor = null;
	
	public final static String USE_SET_TRANSACTION_NAME = "APPDYNAMICS_USE_SET_TRANSACTION_NAME";
	public final static String REPORT_CHILD_ERRORS = "APPDYNAMICS_REPORT_CHILD_ERRORS";
	
	private boolean _useSetTransactionName = false;
	private boolean _reportChildErrors = false;
	
	public ServiceInterceptor(){
		super();
		getLogger().debug("ServiceInterceptor interceptor initiated");
		extractor = new ServiceDataExtractor(this);
		idataExtractor = new IDataExtractor(this);
		// Boolean.parseBoolean is true only for "true" in any case, so any other value turns the
		// option off. If reading the environment throws, the field keeps its initializer value of
		// false, even though the unset default is "true".
		try {_useSetTransactionName = Boolean.parseBoolean(System.getenv().getOrDefault(USE_SET_TRANSACTION_NAME,"true"));}
		catch (Exception e){}
		try {_reportChildErrors = Boolean.parseBoolean(System.getenv().getOrDefault(REPORT_CHILD_ERRORS,"false"));}
		catch (Exception e){}
	}

	@Override
	public List<Rule> initializeRules() {
		// Two classes get two rules each (init plus the run or invoke method), so onMethodBegin
		// and onMethodEnd also check methodName for those classes.
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(ruleForClassAndMethod(SVC_INTERCEPT_CLASS, SVC_CALL_METHOD));
		rules.add(ruleForClassAndMethod(CBREAKER_INTERCEPT_CLASS, CBREAKER_INIT_METHOD));
		rules.add(ruleForClassAndMethod(CBREAKER_INTERCEPT_CLASS, CBREAKER_RUN_METHOD));
		rules.add(ruleForClassAndMethod(THREAD_INTERCEPT_CLASS, THREAD_INIT_METHOD));
		rules.add(ruleForClassAndMethod(THREAD_INTERCEPT_CLASS, THREAD_RUN_METHOD));
		rules.add(ruleForClassAndMethod(NATIVE_TRIGGER_INTERCEPT_CLASS, NATIVE_TRIGGER_INTERCEPT_METHOD));	
		rules.add(ruleForClassAndMethod(JMS_TRIGGER_INTERCEPT_CLASS, JMS_TRIGGER_INTERCEPT_METHOD));	
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_INTERCEPT_METHOD));	

		return rules;
	}

	@Override
	public Object onMethodBegin(Object object, String className, String methodName, Object[] params) {		
		Transaction t = null;
		// A class name outside the rule list falls through, and null is returned as the state.
		switch(className){
			case SVC_INTERCEPT_CLASS:
				t = processServiceBegin(params);
				break;
			case CBREAKER_INTERCEPT_CLASS:
				// The circuit-breaker init only returns the current transaction, with no handoff,
				// and onMethodEnd ignores init for this class.
				if (methodName.equals(CBREAKER_INIT_METHOD))
					t = AppdynamicsAgent.getTransaction();
				else
					t = processAsyncServiceBegin(object);
				break;
			case THREAD_INTERCEPT_CLASS:
				if (methodName.equals(THREAD_INIT_METHOD))
					t = handOffTransaction(null, params);
				else
					t = processAsyncServiceBegin(object);
				break;
			case NATIVE_TRIGGER_INTERCEPT_CLASS:
				t = processTriggerBegin(params);
				break;	
			case JMS_TRIGGER_INTERCEPT_CLASS:
				t = processJMSTriggerBegin(params);
				break;	
			case HTTP_INTERCEPT_CLASS:
				t = processHttpRequestBegin(object);
				break;	
		}
		return t;
	}

	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params, Throwable throwable, Object result) {
		switch(className){
			case SVC_INTERCEPT_CLASS:
				processServiceEnd((Transaction)state, params);
				break;
			case CBREAKER_INTERCEPT_CLASS:
				if (methodName.equals(CBREAKER_RUN_METHOD))
					processAsyncServiceEnd((Transaction)state, params);
				break;
			case THREAD_INTERCEPT_CLASS:
				if (methodName.equals(THREAD_RUN_METHOD))
					processAsyncServiceEnd((Transaction)state, params);
				break;
			case NATIVE_TRIGGER_INTERCEPT_CLASS:
				processTriggerEnd((Transaction)state, params);
				break;	
			case JMS_TRIGGER_INTERCEPT_CLASS:
				processJMSTriggerEnd((Transaction)state, params);
				break;	
			case HTTP_INTERCEPT_CLASS:
				processHttpRequestEnd((Transaction)state, object);
				break;	
		}
	}

	/** Manage service call **/
	
	private Transaction processServiceBegin(Object[] allArguments){
		
		// allArguments[2] is taken as the pipeline here and below, so a call with fewer than three
		// arguments would fail on those reads.
		String serviceName = extractor.getServiceName(allArguments);
		Transaction t = AppdynamicsAgent.getTransaction();
		
		// A top-level call owns a transaction. A nested call only matters when it is one of the
		// four callout services handled below.
		if(extractor.isTopLevelService(allArguments)){
			
			getLogger().debug("**JC** - BEGIN service " + serviceName + ", current id " + t.getUniqueIdentifier() + " in thread " +  Thread.currentThread().getId());
			
			String packageName = extractor.getPackageName(allArguments);				
			String contextId = extractor.getContextId();
			String customContextId = extractor.getCustomContextId();
			String stageId = extractor.getStageId();
			String tenantId = extractor.getTenantId();
			String briefName = omitPath(serviceName);
			// When the bizDoc carries a correlation id, it continues the upstream transaction.
			// Otherwise fetch() supplies the value, and a value handed to stash() in
			// processHttpRequestBegin is one possible source.
			String correlationId = new BizDocWrapper(idataExtractor.getAttribute(allArguments[2],"bizDoc"),this).getCorrelationId();
			
			if (t == null || t instanceof NoOpTransaction) {
				t = AppdynamicsAgent.startTransaction(serviceName,correlationId == null ? fetch() : correlationId,"POJO",false);
				getLogger().debug("**JC** - Started new transaction for " + serviceName + ", " + t.getUniqueIdentifier() + ", in thread " +  Thread.currentThread().getId());
			} else {
				getLogger().debug("**JC** - Have existing transaction for " + serviceName + ", " + t.getUniqueIdentifier() + ", in thread " +  Thread.currentThread().getId());
				// When a transaction already exists, for example the SERVLET one started in
				// processHttpRequestBegin, it is renamed to the service name instead of a second
				// one being started.
				if (_useSetTransactionName) {
					t = AppdynamicsAgent.setCurrentTransactionName(serviceName);
					getLogger().debug("**JC** - transaction id after setTransactionName to " + serviceName + " = " + t.getUniqueIdentifier() + " / "+ AppdynamicsAgent.getTransaction().getUniqueIdentifier() + " in thread " +  Thread.currentThread().getId());
				}
			}
			populateTransactionData(t, briefName, serviceName, contextId, customContextId, packageName, stageId, tenantId);
			
		} else {
			
			// this is only relevant when certain callouts occur
			if (t == null || t instanceof NoOpTransaction)
				return t;
			
			// headers is created and put into the pipeline when absent, so the singularityheader
			// can always be added for the HTTP client to send.
			if(serviceName.equals("pub.client:http")){
				String url = (String)idataExtractor.getAttribute(allArguments[2], "url");
				Object headers = idataExtractor.getAttribute(allArguments[2], "headers");
				if (headers == null){
					headers = idataExtractor.create();
					idataExtractor.putAttribute(allArguments[2], "headers",headers);
				}
				ExitCall exitCall =  startExitCall(serviceName,url);
				idataExtractor.putAttribute(headers,"singularityheader",exitCall.getCorrelationHeader());

			} else if (serviceName.equals("pub.publish:publish") || serviceName.equals("pub.publish:publishAndWait")) { 
				String docType = (String) idataExtractor.getAttribute(allArguments[2], "documentTypeName");
				Object doc = idataExtractor.getAttribute(allArguments[2], "document");
				HashMap<String,String> props = new HashMap<String,String>();
				props.put("topic",docType);
				// The document type is used both as the topic property and as the exit-call
				// target. The correlation header is written into the published document so
				// processTriggerBegin can read it back on the receiving side.
				ExitCall exitCall =  startExitCall(serviceName,props,docType);
				TriggerTools.updatePublishDocWithCorrelationId(idataExtractor,doc,exitCall.getCorrelationHeader());
				
			} else if (serviceName.equals("pub.jms:send") || serviceName.equals("pub.jms:sendAndWait")){
				String conn = (String)idataExtractor.getAttribute(allArguments[2], "connectionAliasName");
				Object message = idataExtractor.getAttribute(allArguments[2], "JMSMessage");
				String destination = (String)idataExtractor.getAttribute(allArguments[2], "destinationName");
				HashMap<String,String> props = new HashMap<String,String>();
				props.put("alias", conn);
				props.put("destinationName", destination);

				// The JMS connection alias is used as the exit-call target, and the correlation
				// header travels inside the JMSMessage.
				ExitCall exitCall =  startExitCall(serviceName,props,conn);
				TriggerTools.updateJMSPublishDocWithCorrelationId(idataExtractor,message,exitCall.getCorrelationHeader());
				
			} else if (serviceName.equals("wm.tn.route:routeBizdoc")) {
				BizDocWrapper bdoc = new BizDocWrapper(idataExtractor.getAttribute(allArguments[2], "bizDoc"),this);
				// The bizDoc itself stores the correlation header, which the top-level branch
				// above reads back through getCorrelationId.
				ExitCall exitCall =  startExitCall(serviceName, bdoc.getBizDocAttributes(null), bdoc.getBizDocType());
				bdoc.setCorrelationId(exitCall.getCorrelationHeader());
			} 			
		}
		
		return t;
	}
	
	private void populateTransactionData(Transaction t, String briefName, String serviceName, String contextId, String customContextId, String packageName, String stageId, String tenantId){
		String[] keys = {"displayName", "serviceName", "contextId", "customContextId", "packageName", "stageId", "tenant"};
		String[] values = {briefName, serviceName, contextId, customContextId, packageName, stageId, tenantId};
		// Null values are skipped, so only known fields are collected. For example, a null
		// tenantId means no "tenant" entry.
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null)
				t.collectData(keys[i], values[i], dataScopes);
		}
	}
	
	private void processServiceEnd(Transaction t, Object[] allArguments){
		
		String serviceName = extractor.getServiceName(allArguments);

		// The end handler must make the same top-level decision as processServiceBegin, so that
		// the transaction started there is the one ended here.
		if(extractor.isTopLevelService(allArguments)){
	
			getLogger().debug("**JC** - END service " + serviceName +", current id " + AppdynamicsAgent.getTransaction().getUniqueIdentifier() + " in thread " +  Thread.currentThread().getId());
		
			if (t == null || t instanceof NoOpTransaction)
				return;

			String customContextId = extractor.getCustomContextId();
			if (customContextId != null){
				t.collectData("customTransactionId",customContextId,dataScopes);				
			}
			
			int status = extractor.getStatus(allArguments);
			
			getLogger().debug("**JC** - response status " + status);

			// A status of -1 is treated as failure. The error is recorded only when an exception
			// can be found, but the transaction is ended either way.
			if (status == -1) {
				Throwable e = extractor.getThrownException(allArguments);
				if (e != null){
					t.markAsError(e.getMessage());
					// Each stack frame is appended followed by a newline. For example, two frames
					// give "a.B.c(B.java:1)\nd.E.f(E.java:2)\n".
					String stackTrace = "";
					for (StackTraceElement s: e.getStackTrace() )
						stackTrace+= s.toString() + "\n";
					t.collectData("errorMessage",e.getMessage(),dataScopes);
					t.collectData("errorStackTrace",stackTrace,dataScopes);
				}
			} 
			t.end();
			getLogger().debug("**JC** - ended transaction for service " + serviceName + ", " + t.getUniqueIdentifier() + ", in thread " +  Thread.currentThread().getId());
		
		} else {
			// This list must match the four callout branches in processServiceBegin. Otherwise an
			// exit call would be started but never ended, or the wrong call would be looked up.
			if(serviceName.equals("pub.client:http") || 
					serviceName.equals("pub.publish:publish") || serviceName.equals("pub.publish:publishAndWait") ||
					serviceName.equals("pub.jms:send") || serviceName.equals("pub.jms:sendAndWait") || serviceName.equals("wm.tn.route:routeBizdoc")){
				// The exit call is looked up by service name rather than passed as state, because
				// for nested calls the state is the enclosing transaction.
				ExitCall exitCall =  ExitCallStasher.defaultStasher.fetch(serviceName);
				if (exitCall == null || exitCall instanceof NoOpExitCall)
					return;
				
				int status = extractor.getStatus(allArguments);
				getLogger().debug("**JC** - END exit call for transaction " + status + " -  " + t.getUniqueIdentifier() + ", " +  Thread.currentThread().getId());

				exitCall.end();
			} else if (_reportChildErrors){
				int status = extractor.getStatus(allArguments);
				if (status == -1) {
					Throwable e = extractor.getThrownException(allArguments);
					// When no exception is found, the message stays "", so the transaction is
					// still marked with an empty message. It is skipped only when getMessage()
					// returns null.
					String message = "";
					if (e != null) message = e.getMessage();					
					if (message != null && t != null &&  !(t instanceof NoOpTransaction)){
						t.markAsError(message);
						getLogger().debug("**JC** -reporting child exception " + serviceName + ", current id " + t.getUniqueIdentifier() + "status: " + status + " (" + message + ") " + ", " +  Thread.currentThread().getId());				
					}
				}
			}
				
		}
	}
	
	/** Handle Triggers **/
	
	private Transaction processTriggerBegin(Object[] allArguments){
		// The trigger's own first argument names the service, and the second is the pipeline that
		// carries the correlation id written at publish time.
		String serviceName = extractor.getServiceNameForTrigger(allArguments[0]);
		String correlationId = TriggerTools.getCorrelationIdFromPipeline(idataExtractor, allArguments[1]);
		getLogger().debug("**JC** - correlation id is " +  correlationId);
		// A new transaction is always started here, whether or not one is already on the thread.
		// processServiceBegin will then find it and rename it rather than start another.
		Transaction t = AppdynamicsAgent.startTransaction(serviceName,correlationId,"POJO",false);
		getLogger().debug("**JC** - Started new transaction for trigger to " + serviceName + ", " + t.getUniqueIdentifier() + ", in thread " +  Thread.currentThread().getId());
		return t;

	}
	
	private void processTriggerEnd(Transaction t, Object[] allArguments){
		if (t != null && ! (t instanceof NoOpTransaction)){
			t.end();
			getLogger().debug("**JC** - ended trigger for " + t.getUniqueIdentifier() + ", in thread " +  Thread.currentThread().getId());
		}
	}
	
	/** Handle JMS Triggers **/

	private Transaction processJMSTriggerBegin(Object[] allArguments){
		// JMS triggers take their name from getFullName, not from the native-trigger lookup, but
		// read the correlation id from the pipeline in the same way.
		String serviceName = extractor.getFullName(allArguments[0]);
		String correlationId = TriggerTools.getCorrelationIdFromPipeline(idataExtractor, allArguments[1]);
		Transaction t = AppdynamicsAgent.startTransaction(serviceName,correlationId,"POJO",false);
		getLogger().debug("**JC** - Started new transaction for trigger to " + serviceName + ", " + t.getUniqueIdentifier() + ", in thread " +  Thread.currentThread().getId());
		return t;
	}
	
	private void processJMSTriggerEnd(Transaction t, Object[] allArguments){
		if (t != null && ! (t instanceof NoOpTransaction)){
			t.end();
			getLogger().debug("**JC** - ended trigger for " + t.getUniqueIdentifier() + ", in thread " +  Thread.currentThread().getId());
		}
	}
	
	/** Handle Incoming Http call **/

	private Transaction processHttpRequestBegin(Object httpDispatch){
		String url = extractor.getRequestUrl(httpDispatch);
		Map<String,String> reqHeaders = extractor.getRequestHeaders(httpDispatch);
		// This is the header name that processServiceBegin writes on outgoing pub.client:http
		// calls, so server-to-server HTTP calls link up.
		String correlationId = reqHeaders.get("singularityheader");

		if (correlationId != null) {
			// With the option off, no transaction is started here and null is returned, so
			// processHttpRequestEnd does nothing. The id is handed to stash() instead.
			if (!_useSetTransactionName) stash(correlationId);
			getLogger().debug("**JC** - found correlation in http header " + correlationId);
		}
		
		Transaction t = null;
		if (_useSetTransactionName) {
			// The URL becomes the transaction name until a top-level service renames it through
			// setCurrentTransactionName.
			t = AppdynamicsAgent.startTransaction(url,correlationId,"SERVLET",false);
			if (correlationId != null)
				getLogger().debug("**JC** - BEGIN continuing transaction for AP for http to " + url + ", " + t.getUniqueIdentifier() + ", in thread " +  Thread.currentThread().getId());
			else
				getLogger().debug("**JC** - BEGIN new transaction for http to " + url + ", " + t.getUniqueIdentifier() + ", in thread " +  Thread.currentThread().getId());
		}
		
		return t;

	}
	
	private void processHttpRequestEnd(Transaction t,Object httpDispatch){
		String url = extractor.getRequestUrl(httpDispatch);
		if (t != null && ! (t instanceof NoOpTransaction)){
			t.end();
			getLogger().debug("**JC** - END transaction for http to " + url + ", " + t.getUniqueIdentifier() + ", in thread " +  Thread.currentThread().getId());
		}

	}
	
	/** Handle ServiceThreads and Circuit breaker thread **/
	
	private Transaction handOffTransaction(Thread thread, Object[]allArguments){
		Transaction t = AppdynamicsAgent.getTransaction();
		if (t != null && ! (t instanceof NoOpTransaction)){
			Object session = null;
			// With two or more arguments, the second is used as the session. Otherwise the first
			// is used, and an empty array would throw.
			if (allArguments.length > 1){
				session = allArguments[1];
			} else {
				session = allArguments[0];
			}
			getLogger().debug("**JC** - handing of transaction " + t.getUniqueIdentifier() + " / "+ session.hashCode() + ", in thread " +  Thread.currentThread().getId());
			t.markHandoff(session);
		}
		return t;
	}
		
	/**
	 * Used for both CircuitBreakerThread.invokeService and ServiceThread.run, and the thread
	 * object is passed in both cases. startSegment returns the transaction that the matching
	 * handoff marked.
	 */
	private Transaction processAsyncServiceBegin(Object circuitBreakThread){
		Object session = extractor.getSessionFromCircuitBreakerThread(circuitBreakThread);
		Transaction t = AppdynamicsAgent.startSegment(session);
		getLogger().debug("**JC** - BEGIN segment for transaction " + t.getUniqueIdentifier() + " / "+ session.hashCode()+ ", in thread " +  Thread.currentThread().getId());
		return t;
	}
	
	private void processAsyncServiceEnd(Transaction t,Object[] allArguments){
		if (t != null && ! (t instanceof NoOpTransaction)){
			// Only the segment on this thread is closed. The transaction itself is still ended by
			// the thread that started it.
			t.endSegment();
			getLogger().debug("**JC** - END segment for transaction " + t.getUniqueIdentifier());
		}
	}
	
}
