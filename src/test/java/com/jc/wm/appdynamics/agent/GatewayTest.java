/*
 * Checks the API gateway and HTTP client interceptors. Gateway mediation and reverse invoke start
 * transactions that carry an incoming header. Outbound calls through HttpContext, the IS server
 * manager, the native Axis client and the microgateway each start one HTTP exit call and write its
 * header into the outgoing request. Nested calls of the same method must leave a single exit call
 * owned by the outer call, and no outbound hook may act when no transaction is running.
 */
package com.jc.wm.appdynamics.agent;

import static example.Example.*;
import static org.junit.Assert.*;

import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.RecordedExitCall;
import com.singularity.ee.agent.appagent.api.RecordedTransaction;
import com.softwareag.pg.rest.Endpoint;
import com.softwareag.pg.rest.GatewayService;
import com.softwareag.pg.rest.RestMessageContext;
import com.wm.app.b2b.server.HTTPRevInvokeDispatch;
import com.wm.net.HttpContext;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.junit.Test;

public class GatewayTest extends AgentTestBase {
	static final String MEDIATOR = "com.softwareag.pg.http.MediatorHttpHandler";
	static final String REV_INVOKE = "com.wm.app.b2b.server.HTTPRevInvokeDispatch";
	static final String IS_SERVER_MANAGER = "com.softwareag.apigateway.is.managers.ISServerManager";
	static final String PG_AXIS = "com.softwareag.pg.axis2.PGAxisOperationClient";
	static final String NATIVE_CALLER = "com.softwareag.microgateway.server.http.NativeServiceCaller";

	@Test
	public void apiCallStartsServletTransactionUnlessOneIsRunning() throws Exception {
		RestMessageContext context = new RestMessageContext("msg-1", "http://native/pets");
		context.getRequestHeaders().put("singularityheader", "upstream");
		Object[] args = { new GatewayService("Petstore"), context };
		// The transaction is named after the GatewayService, takes its header from the request
		// headers and records the message id as CorrelationId.
		agent.call(MEDIATOR, "mediate", null, args, () -> {
			assertFalse(transaction(0).ended);
			return null;
		});
		RecordedTransaction t = transaction(0);
		assertEquals("Petstore", t.name);
		assertEquals("SERVLET", t.entryType);
		assertEquals("upstream", t.correlationHeader);
		assertEquals("Petstore", t.data.get("displayName"));
		assertEquals("msg-1", t.data.get("CorrelationId"));
		assertTrue(t.ended);

		// The recording is cleared so the second half sees only the service's transaction.
		reset();
		service("a.b:svc", idata(), true, null, () -> {
			agent.call(MEDIATOR, "mediate", null, args, NOTHING);
			// Still one transaction: mediate inside a.b:svc starts none of its own and leaves the
			// outer one open.
			assertEquals(1, ApiBootstrapFacade.TRANSACTIONS.size());
			assertFalse(transaction(0).ended);
			return null;
		});
	}

	@Test
	public void reverseInvokeStartsTransactionAndEndsItsOutboundExitCall() throws Exception {
		HTTPRevInvokeDispatch dispatch = new HTTPRevInvokeDispatch("/invoke/a.b:svc?x=1");
		dispatch.gState.getReqHdr().setField("singularityheader", "upstream");
		dispatch.gState.responseCode = 503;
		dispatch.gState.responseMessage = "Unavailable";
		// processSpecialHeaders runs inside handleRequest, so the exit call it opens must still be
		// open in the inner body and ended once both calls return.
		agent.call(REV_INVOKE, "handleRequest", dispatch, new Object[0], () -> agent.call(REV_INVOKE, "processSpecialHeaders", dispatch, new Object[0], () -> {
			assertFalse(onlyExitCall().ended);
			return null;
		}));
		RecordedTransaction t = transaction(0);
		assertEquals("a.b:svc", t.name);
		assertEquals("upstream", t.correlationHeader);
		// The exact string also pins the key order; the 503 status and message are recorded as
		// data, yet the errors list stays empty below.
		assertEquals("{displayName=a.b:svc, tenant=tenant-1, CorrelationId=" + t.id + ", transport.http.statusCode=503, "
				+ "transport.http.statusMessage=Unavailable, transport.http.errorMessage=Unavailable}", t.data.toString());
		RecordedExitCall exitCall = onlyExitCall();
		// The transaction name drops the /invoke/ prefix and the query, while the exit call keeps
		// the full path.
		assertEquals("/invoke/a.b:svc?x=1", exitCall.name);
		assertEquals(exitCall.correlationHeader, dispatch.internalRequestHeader.getFieldsMap().get("singularityheader"));
		assertTrue(exitCall.ended);
		assertTrue(t.errors.isEmpty());
		assertTrue(t.ended);
	}

	@Test
	public void reverseInvokeThatThrowsIsMarkedAsError() throws Exception {
		HTTPRevInvokeDispatch dispatch = new HTTPRevInvokeDispatch("/rest/orders?id=1");
		try {
			// The body throws in place of the dispatched request; the IOException must come back
			// out unchanged, or fail() trips.
			agent.call(REV_INVOKE, "handleRequest", dispatch, new Object[0], () -> {
				throw new IOException("connection reset");
			});
			fail();
		} catch (IOException expected) {
		}
		RecordedTransaction t = transaction(0);
		// From "/rest/orders?id=1" the leading slash and the query are dropped, which gives
		// "rest/orders".
		assertEquals("rest/orders", t.name);
		assertNull(t.data.get("transport.http.errorMessage"));
		assertEquals("[connection reset]", t.errors.toString());
		assertTrue(t.ended);
	}

	@Test
	public void httpContextCarriesExitCallHeader() throws Exception {
		HttpContext context = new HttpContext(new URL("http://localhost:5555/svc"));
		service("a.b:svc", idata(), true, null, () -> agent.call("com.wm.net.HttpContext", "post", context, new Object[0], () -> {
			// A second post nested in the first must not open another exit call, and onlyExitCall
			// asserts there is exactly one.
			agent.call("com.wm.net.HttpContext", "post", context, new Object[0], NOTHING);
			assertFalse(onlyExitCall().ended);
			return null;
		}));
		RecordedExitCall exitCall = onlyExitCall();
		assertEquals("HTTP", exitCall.type);
		assertEquals("http://localhost:5555/svc", exitCall.properties.get("URL"));
		// The header is read from the object that getRequestHeader returns, the same object
		// HttpContextExtractor.setRequestHeader writes through.
		assertEquals(exitCall.correlationHeader, context.getRequestHeader().getFieldsMap().get("singularityheader"));
		assertTrue(exitCall.ended);
	}

	@Test
	public void httpContextStartsNoExitCallWhenOneIsStashed() throws Exception {
		HttpContext context = new HttpContext(new URL("http://localhost:5555/svc"));
		service("a.b:svc", idata(), true, null, () -> {
			// An exit call already stashed under the transaction id makes the HttpContext call
			// start nothing and leave the request header untouched.
			ExitCallStasher.defaultStasher.stash(new NoOpExitCall(), transaction(0).id);
			return agent.call("com.wm.net.HttpContext", "get", context, new Object[0], NOTHING);
		});
		assertTrue(transaction(0).exitCalls.isEmpty());
		assertTrue(context.getRequestHeader().getFieldsMap().isEmpty());
	}

	/** the exit call to the native endpoint of context, with its header in the TRANSPORT_HEADERS, left to the outer of two nested calls */
	static void assertNativeExitCall(String className, String methodName, RestMessageContext context, Object... args) throws Exception {
		// The same args go to both nested calls, and only the outer call may start the exit call.
		service("a.b:svc", idata(), true, null, () -> agent.call(className, methodName, null, args, () -> {
			agent.call(className, methodName, null, args, NOTHING);
			assertFalse(onlyExitCall().ended);
			return null;
		}));
		RecordedExitCall exitCall = onlyExitCall();
		assertEquals("http://native/pets", exitCall.properties.get("URL"));
		// TRANSPORT_HEADERS is a map-valued property of the message context, and the exit call's
		// header must be stored in it.
		assertEquals(exitCall.correlationHeader, ((Map<?, ?>) context.getProperty("TRANSPORT_HEADERS")).get("singularityheader"));
		assertTrue(exitCall.ended);
	}

	@Test
	public void apiGatewaySendToIsServerCarriesHeader() throws Exception {
		RestMessageContext context = new RestMessageContext("msg-1", null);
		// This context has no URL of its own, so the exit call's URL must come from the Endpoint
		// argument.
		assertNativeExitCall(IS_SERVER_MANAGER, "send", context, context, new Endpoint("http://native/pets"));
	}

	@Test
	public void apiGatewaySendToNativeCarriesHeader() throws Exception {
		RestMessageContext context = new RestMessageContext("msg-1", "http://native/pets");
		assertNativeExitCall(PG_AXIS, "sendRequestToNative", context, context);
	}

	@Test
	public void microgatewayNativeCallCarriesHeader() throws Exception {
		RestMessageContext context = new RestMessageContext("msg-1", "http://native/pets");
		assertNativeExitCall(NATIVE_CALLER, "invoke", context, context);
	}

	@Test
	public void outboundCallsOutsideTransactionChangeNothing() throws Exception {
		RestMessageContext context = new RestMessageContext("msg-1", "http://native/pets");
		HttpContext httpContext = new HttpContext(new URL("http://localhost:5555/svc"));
		HTTPRevInvokeDispatch dispatch = new HTTPRevInvokeDispatch("/invoke/a.b:svc");
		// Each outbound hook is called while no transaction is running.
		agent.call(IS_SERVER_MANAGER, "send", null, new Object[] { context, new Endpoint("http://native/pets") }, NOTHING);
		agent.call(PG_AXIS, "sendRequestToNative", null, new Object[] { context }, NOTHING);
		agent.call(NATIVE_CALLER, "invoke", null, new Object[] { context }, NOTHING);
		agent.call("com.wm.net.HttpContext", "put", httpContext, new Object[0], NOTHING);
		agent.call(REV_INVOKE, "processSpecialHeaders", dispatch, new Object[0], NOTHING);
		// No transaction appears and all three header maps stay empty.
		assertTrue(ApiBootstrapFacade.TRANSACTIONS.isEmpty());
		assertTrue(((Map<?, ?>) context.getProperty("TRANSPORT_HEADERS")).isEmpty());
		assertTrue(httpContext.getRequestHeader().getFieldsMap().isEmpty());
		assertTrue(dispatch.internalRequestHeader.getFieldsMap().isEmpty());
	}
}
