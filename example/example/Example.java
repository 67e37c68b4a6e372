/*
 * Drives the plug-in's interceptors through scripted webMethods calls and prints what the agent
 * recorded. main builds the shared Agent over target/classes and runs each scenario named on the
 * command line. Each scenario is a public static method of this class found by reflection. Before
 * each scenario main resets ApiBootstrapFacade and sets a fresh InvokeState, and after it main
 * prints ApiBootstrapFacade.TRANSACTIONS with their exit calls. Scenarios nest agent.call
 * invocations through the Callable bodies they pass, and service and inAnotherThread are the
 * helpers most of them share.
 */
package example;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.singularity.ee.agent.appagent.api.Agent;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.RecordedExitCall;
import com.singularity.ee.agent.appagent.api.RecordedTransaction;
import com.softwareag.is.circuitbreaker.CircuitBreakerThread;
import com.softwareag.pg.rest.Endpoint;
import com.softwareag.pg.rest.GatewayService;
import com.softwareag.pg.rest.RestMessageContext;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.HTTPRevInvokeDispatch;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.dispatcher.trigger.SimpleCondition;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpContext;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The README's example, doing the host's part on the stand-ins in stubs/: the agent loads the plug-in from
 * target/classes, each scenario named (by default http) makes its webMethods calls, and the transactions and
 * exit calls the agent recorded are printed.
 * http: one HTTP request carrying a singularityheader runs a top-level service that calls pub.client:http.
 * messaging: a service publishes, sends to JMS and routes a bizdoc; a trigger, a JMS trigger and a service take them up.
 * threads: a service hands its transaction to a service thread and to a circuit breaker thread.
 * gateway: API Gateway, reverse invoke, outbound HTTP and Microgateway calls.
 */
public class Example {
	/**
	 * Class name that service passes to agent.call, so every service run goes through its process
	 * method.
	 */
	public static final String AUDIT = "com.wm.app.b2b.server.AuditLogManager";
	/**
	 * Body for calls that do no inner work; it returns null.
	 */
	public static final Callable<Object> NOTHING = () -> null;
	/**
	 * Set once in main; the scenarios and helpers all use it, so calling them before main fails
	 * with a NullPointerException.
	 */
	public static Agent agent;

	public static void main(String[] args) throws Exception {
		agent = new Agent(new File("target/classes"));
		for (AGenericInterceptor interceptor : agent.getInterceptors())
			System.out.println("loaded " + interceptor.getClass().getName());
		// With no arguments only http runs. An argument naming no public no-argument method makes
		// getMethod throw, and main then stops without running the scenarios after it.
		for (String scenario : args.length > 0 ? args : new String[] { "http" }) {
			ApiBootstrapFacade.reset();
			InvokeState.setCurrentState(new InvokeState("default", "stage-1", "order-42", "ctx-0001"));
			System.out.println("\n== " + scenario);
			// Invoked with a null target because scenarios are static; an exception inside a
			// scenario comes out wrapped in InvocationTargetException.
			Example.class.getMethod(scenario).invoke(null);
			System.out.println();
			// The transactions are printed one per line, each followed by its exit calls indented
			// by four spaces.
			for (RecordedTransaction t : ApiBootstrapFacade.TRANSACTIONS) {
				System.out.println(t);
				for (RecordedExitCall exitCall : t.exitCalls)
					System.out.println("    " + exitCall);
			}
		}
	}

	public static void http() throws Exception {
		HTTPDispatch request = new HTTPDispatch("/invoke/acme.orders:submitOrder?id=42");
		// The request carries a singularityheader, so the printed transaction's "continuing" part
		// shows which header it picked up.
		request.gState.getReqHdr().setField("singularityheader", "appId=7*btid=upstream*exitguid=1");
		// Held in a variable so the innermost body can print what the headers key holds once the
		// calls around it have run.
		IData httpPipeline = idata("url", "http://localhost:8080/inventory");
		// Three levels: handleRequest on the request, inside it the top-level submitOrder, inside
		// that the non-top-level pub.client:http.
		agent.call("com.wm.app.b2b.server.HTTPDispatch", "handleRequest", request, new Object[0], () ->
			service("acme.orders:submitOrder", idata(), true, null, () ->
				service("pub.client:http", httpPipeline, false, null, () -> {
					System.out.println("pub.client:http sends headers " + get(httpPipeline, "headers"));
					return null;
				})));
	}

	public static void messaging() throws Exception {
		IData order = idata("orderId", "42");
		IData message = idata("body", "order 42");
		IData bizDoc = idata("DocType", idata("TypeName", "PurchaseOrder"), "SenderID", "acme", "ReceiverID", "globex", "DocumentID", "po-42", "ConversationID", "conv-42");
		// One top-level service makes all three outbound calls, so all three exit calls belong to
		// one transaction; the body returns the routeBizdoc result.
		service("acme.orders:submitOrder", idata(), true, null, () -> {
			service("pub.publish:publish", idata("documentTypeName", "acme.docs:Order", "document", order), false, null, NOTHING);
			service("pub.jms:send", idata("connectionAliasName", "DEFAULT_IS_JMS", "destinationName", "orders", "JMSMessage", message), false, null, NOTHING);
			return service("wm.tn.route:routeBizdoc", idata("bizDoc", bizDoc), false, null, NOTHING);
		});
		// Printed after the service returns, so each document shows whatever was added to it
		// during the calls.
		System.out.println("published " + order + "\nsent " + message + "\nrouted " + bizDoc);
		// The pipeline holds the order under the key acme.docs:Order, with a colon, which is how a
		// received document sits under its type name; the target is null.
		agent.call("com.wm.app.b2b.server.dispatcher.trigger.Trigger", "invokeService", null,
				new Object[] { new SimpleCondition("acme.orders:onOrder"), idata("acme.docs:Order", order) }, NOTHING);
		// The same message object that pub.jms:send carried is handed to the JMS trigger under
		// JMSMessage.
		agent.call("com.wm.app.b2b.server.jms.consumer.JMSTrigger", "invokeService", null,
				new Object[] { new NSName("acme.orders:onMessage"), idata("JMSMessage", message) }, NOTHING);
		// Takes up the same bizDoc object that was routed, as a new top-level service.
		service("acme.orders:processPurchaseOrder", idata("bizDoc", bizDoc), true, null, NOTHING);
	}

	public static void threads() throws Exception {
		// Each handoff gets its own session object, passed first to ServiceThread.init and then to
		// the thread object built on it.
		Object session = new Object();
		Object breakerSession = new Object();
		service("acme.orders:submitOrder", idata(), true, null, () -> {
			agent.call("com.wm.app.b2b.server.ServiceThread", "init", null, new Object[] { new NSName("acme.orders:async"), session, idata() }, NOTHING);
			// init runs on the service's thread and run on another, so the transaction has to
			// cross threads through the session.
			inAnotherThread(() -> agent.call("com.wm.app.b2b.server.ServiceThread", "run", new ServiceThread(session), new Object[0], NOTHING));
			agent.call("com.wm.app.b2b.server.ServiceThread", "init", null, new Object[] { new NSName("acme.orders:guarded"), breakerSession, idata() }, NOTHING);
			// inAnotherThread blocks until the body ends, so submitOrder is still running while
			// both other threads work.
			return inAnotherThread(() -> agent.call("com.softwareag.is.circuitbreaker.CircuitBreakerThread", "invokeService", new CircuitBreakerThread(breakerSession), new Object[0], NOTHING));
		});
	}

	public static void gateway() throws Exception {
		RestMessageContext context = new RestMessageContext("msg-1", "http://localhost:8080/pets");
		context.getRequestHeaders().put("singularityheader", "appId=7*btid=upstream*exitguid=2");
		// The three outbound calls run inside mediate and all share the one context that carries
		// the incoming header.
		agent.call("com.softwareag.pg.http.MediatorHttpHandler", "mediate", null, new Object[] { new GatewayService("Petstore"), context }, () -> {
			agent.call("com.softwareag.apigateway.is.managers.ISServerManager", "send", null, new Object[] { context, new Endpoint("http://localhost:5555/rest/pets") }, NOTHING);
			agent.call("com.softwareag.pg.axis2.PGAxisOperationClient", "sendRequestToNative", null, new Object[] { context }, NOTHING);
			return agent.call("com.softwareag.microgateway.server.http.NativeServiceCaller", "invoke", null, new Object[] { context }, NOTHING);
		});
		// Printed after mediation so it shows the transport headers left in the context by the
		// calls above.
		System.out.println("gateway sends headers " + context.getProperty("TRANSPORT_HEADERS"));
		HTTPRevInvokeDispatch relay = new HTTPRevInvokeDispatch("/invoke/acme.orders:status?id=42");
		// processSpecialHeaders runs inside handleRequest on the same relay; its internal request
		// headers are printed afterwards.
		agent.call("com.wm.app.b2b.server.HTTPRevInvokeDispatch", "handleRequest", relay, new Object[0], () ->
			agent.call("com.wm.app.b2b.server.HTTPRevInvokeDispatch", "processSpecialHeaders", relay, new Object[0], NOTHING));
		System.out.println("reverse invoke sends headers " + relay.internalRequestHeader.getFieldsMap());
		HttpContext client = new HttpContext(new URL("http://localhost:8080/stock"));
		// HttpContext.get runs inside a top-level service, so the call has a transaction to attach
		// to.
		service("acme.orders:checkStock", idata(), true, null, () -> agent.call("com.wm.net.HttpContext", "get", client, new Object[0], NOTHING));
		System.out.println("HttpContext sends headers " + client.getRequestHeader().getFieldsMap());
	}

	/**
	 * Arguments alternate key and value, for example idata("a", 1, "b", 2) puts two entries. An
	 * odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
	 * ClassCastException.
	 */
	public static IData idata(Object... keysAndValues) {
		IData data = IDataFactory.create();
		for (int i = 0; i < keysAndValues.length; i += 2)
			IDataUtil.put(data.getCursor(), (String) keysAndValues[i], keysAndValues[i + 1]);
		return data;
	}

	/**
	 * The argument must be an IData, or the cast throws ClassCastException.
	 */
	public static Object get(Object idata, String key) {
		return IDataUtil.get(((IData) idata).getCursor(), key);
	}

	/** a service run through AuditLogManager.process, failing with thrown when not null */
	public static Object service(String name, IData pipeline, boolean topLevel, Throwable thrown, Callable<?> body) throws Exception {
		// A null thrown gives status 0 and a non-null one gives -1; the first argument to process
		// is null and the service's package is Acme.
		ServiceStatus status = new ServiceStatus(topLevel, thrown == null ? 0 : -1, thrown);
		return agent.call(AUDIT, "process", null, new Object[] { null, new BaseService(name, "Acme"), pipeline, status }, body);
	}

	public static Object inAnotherThread(Callable<?> body) throws Exception {
		// A new single-thread executor per call, so the body always runs on a thread other than
		// the caller's.
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			// get blocks until the body ends and rethrows its failure wrapped in an
			// ExecutionException.
			return other.submit(body).get();
		} finally {
			// Shut down in finally because the executor's worker thread is not a daemon and would
			// keep the JVM from exiting.
			other.shutdown();
		}
	}
}
