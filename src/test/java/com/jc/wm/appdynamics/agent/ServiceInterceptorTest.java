/*
 * Checks the service interceptors. An HTTP dispatch starts a SERVLET transaction, and a top-level
 * service starts a POJO transaction with invoke-state data and has its failures recorded on it.
 * pub.client:http inside a transaction gets an HTTP exit call whose header goes into the pipeline.
 * With default settings, a child service's error is not reported.
 */
package com.jc.wm.appdynamics.agent;

import static example.Example.*;
import static org.junit.Assert.*;

import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.RecordedExitCall;
import com.singularity.ee.agent.appagent.api.RecordedTransaction;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;

import org.junit.Test;

public class ServiceInterceptorTest extends AgentTestBase {

	@Test
	public void httpEntryStartsServletTransactionContinuingItsHeader() throws Exception {
		HTTPDispatch request = new HTTPDispatch("/invoke/a.b:svc");
		request.gState.getReqHdr().setField("singularityheader", "upstream");
		agent.call("com.wm.app.b2b.server.HTTPDispatch", "handleRequest", request, new Object[0], () -> {
			assertFalse(transaction(0).ended);
			return null;
		});
		RecordedTransaction t = transaction(0);
		// The transaction is named by the request path and continues the header sent by the
		// caller.
		assertEquals("/invoke/a.b:svc", t.name);
		assertEquals("upstream", t.correlationHeader);
		assertEquals("SERVLET", t.entryType);
		assertTrue(t.ended);
	}

	@Test
	public void topLevelServiceStartsPojoTransactionWithItsData() throws Exception {
		service("a.b:svc", idata(), true, null, () -> {
			assertFalse(transaction(0).ended);
			return null;
		});
		RecordedTransaction t = transaction(0);
		assertEquals("a.b:svc", t.name);
		assertEquals("POJO", t.entryType);
		assertNull(t.correlationHeader);
		// displayName is the service name after its last colon: "a.b:svc" gives "svc".
		assertEquals("svc", t.data.get("displayName"));
		assertEquals("Acme", t.data.get("packageName"));
		assertEquals("tenant-1", t.data.get("tenant"));
		assertEquals("stage-1", t.data.get("stageId"));
		assertEquals("context-1", t.data.get("contextId"));
		assertEquals("custom-1", t.data.get("customTransactionId"));
		assertTrue(t.errors.isEmpty());
		assertTrue(t.ended);
	}

	@Test
	public void failedTopLevelServiceMarksTransactionAsError() throws Exception {
		service("a.b:svc", idata(), true, new IllegalStateException("boom"), NOTHING);
		RecordedTransaction t = transaction(0);
		assertEquals("[boom]", t.errors.toString());
		assertEquals("boom", t.data.get("errorMessage"));
		// The exception is built in this class, so its recorded stack trace names
		// ServiceInterceptorTest.
		assertTrue(t.data.get("errorStackTrace").contains("ServiceInterceptorTest"));
		assertTrue(t.ended);
		// The audit process call with a failed ServiceStatus and no exception must still yield a
		// transaction that ends.
		agent.call(AUDIT, "process", null, new Object[] { null, new BaseService("a.b:quiet", "Acme"), idata(), new ServiceStatus(true, -1, null) }, NOTHING);
		assertTrue("failed with no exception thrown", transaction(1).ended);
	}

	@Test
	public void httpClientInsideRequestServiceCarriesExitCallHeader() throws Exception {
		HTTPDispatch request = new HTTPDispatch("/invoke/a.b:svc");
		IData httpPipeline = idata("url", "http://localhost/x");
		// Three levels are nested: the HTTP entry, the top-level service, then the HTTP client
		// child.
		agent.call("com.wm.app.b2b.server.HTTPDispatch", "handleRequest", request, new Object[0], () ->
			service("a.b:svc", idata(), true, null, () ->
				service("pub.client:http", httpPipeline, false, null, () -> {
					assertFalse(onlyExitCall().ended);
					return null;
				})));
		RecordedTransaction t = transaction(0);
		// The top-level service renames the HTTP entry's transaction instead of starting its own.
		assertEquals("existing transaction renamed", "a.b:svc", t.name);
		RecordedExitCall exitCall = onlyExitCall();
		assertEquals("HTTP", exitCall.type);
		assertEquals("http://localhost/x", exitCall.properties.get("URL"));
		// The header goes into a headers document in the child's pipeline and embeds the
		// transaction's id.
		assertEquals(exitCall.correlationHeader, get(get(httpPipeline, "headers"), "singularityheader"));
		assertTrue(exitCall.correlationHeader.contains(t.id));
		assertTrue(exitCall.ended);
	}

	@Test
	public void childServicesOutsideTransactionOrListStartNoExitCall() throws Exception {
		IData pipeline = idata("url", "http://localhost/x");
		// With no transaction running, nothing is recorded and no headers document is added to the
		// pipeline.
		service("pub.client:http", pipeline, false, null, NOTHING);
		assertTrue(ApiBootstrapFacade.TRANSACTIONS.isEmpty());
		assertNull(get(pipeline, "headers"));
		// pub.flow:debugLog is not a service that starts an exit call, even inside a transaction.
		service("a.b:svc", idata(), true, null, () -> service("pub.flow:debugLog", idata(), false, null, NOTHING));
		assertTrue(transaction(0).exitCalls.isEmpty());
	}

	@Test
	public void childErrorIsNotReportedByDefault() throws Exception {
		// The child throws, yet under default settings the top-level transaction records no error.
		service("a.b:svc", idata(), true, null, () -> service("a.b:child", idata(), false, new RuntimeException("child"), NOTHING));
		assertTrue(transaction(0).errors.isEmpty());
	}
}
