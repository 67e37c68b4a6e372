/*
 * Checks the two settings named in the class comment. The HTTP entry starts no transaction but
 * only hands its incoming header to the next top-level service, and a child service's error is
 * recorded on the transaction.
 */
package com.jc.wm.appdynamics.agent;

import static example.Example.*;
import static org.junit.Assert.*;

import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.RecordedTransaction;
import com.wm.app.b2b.server.HTTPDispatch;

import org.junit.Test;

/** Run with APPDYNAMICS_USE_SET_TRANSACTION_NAME=false and APPDYNAMICS_REPORT_CHILD_ERRORS=true (see pom.xml). */
public class SettingsTest extends AgentTestBase {

	@Test
	public void httpEntryHandsItsHeaderToTheTopLevelService() throws Exception {
		HTTPDispatch request = new HTTPDispatch("/invoke/a.b:svc");
		request.gState.getReqHdr().setField("singularityheader", "upstream");
		agent.call("com.wm.app.b2b.server.HTTPDispatch", "handleRequest", request, new Object[0], () -> {
			// Inside the HTTP entry no transaction exists yet; the first one comes from the
			// service.
			assertTrue(ApiBootstrapFacade.TRANSACTIONS.isEmpty());
			return service("a.b:svc", idata(), true, null, NOTHING);
		});
		assertEquals(1, ApiBootstrapFacade.TRANSACTIONS.size());
		RecordedTransaction t = transaction(0);
		assertEquals("a.b:svc", t.name);
		assertEquals("POJO", t.entryType);
		assertEquals("upstream", t.correlationHeader);
		// This is a later service on the same thread, and a.b:svc already took the header, so
		// a.b:next starts without one.
		service("a.b:next", idata(), true, null, NOTHING);
		assertNull("the header is given once", transaction(1).correlationHeader);
	}

	@Test
	public void childErrorMarksTheTransaction() throws Exception {
		// The child's exception message is recorded on the top-level transaction.
		service("a.b:svc", idata(), true, null, () -> service("a.b:child", idata(), false, new RuntimeException("child failed"), NOTHING));
		assertEquals("[child failed]", transaction(0).errors.toString());
	}
}
