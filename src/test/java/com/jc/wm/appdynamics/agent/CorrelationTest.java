/*
 * Checks that the correlation header written by an outbound exit call reaches the transaction
 * started by the receiver: a native trigger, a JMS trigger or a service processing a routed
 * bizdoc. The sending side is recorded as transaction 0 and the receiving side is read as
 * transaction 1. The hand-off tests check that a transaction passed through ServiceThread.init
 * continues as one segment in another thread.
 */
package com.jc.wm.appdynamics.agent;

import static example.Example.*;
import static org.junit.Assert.*;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.singularity.ee.agent.appagent.api.RecordedExitCall;
import com.singularity.ee.agent.appagent.api.RecordedTransaction;
import com.softwareag.is.circuitbreaker.CircuitBreakerThread;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.dispatcher.trigger.SimpleCondition;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.concurrent.Callable;

import org.junit.Test;

public class CorrelationTest extends AgentTestBase {
	static final String TRIGGER = "com.wm.app.b2b.server.dispatcher.trigger.Trigger";

	/** a top-level service calling one child service, whose exit call is running while the child runs */
	static RecordedExitCall childOfTopLevel(String name, IData pipeline) throws Exception {
		// The assertion runs inside the child's body while both services are open, which proves
		// the exit call spans the child service and does not end early.
		service("a.b:svc", idata(), true, null, () -> service(name, pipeline, false, null, () -> {
			assertFalse(onlyExitCall().ended);
			return null;
		}));
		return onlyExitCall();
	}

	@Test
	public void publishCarriesHeaderToNativeTrigger() throws Exception {
		IData document = idata("orderId", "42");
		// The pipeline carries the document type name, which becomes the exit call's name and
		// topic, and the document that receives the header.
		RecordedExitCall exitCall = childOfTopLevel("pub.publish:publish", idata("documentTypeName", "acme.docs:Order", "document", document));
		assertEquals("CUSTOM", exitCall.type);
		assertEquals("acme.docs:Order", exitCall.name);
		assertEquals("acme.docs:Order", exitCall.properties.get("topic"));
		assertEquals(exitCall.correlationHeader, get(get(document, "_env"), "singularityheader"));
		assertTrue(exitCall.ended);

		// The pipeline has two keys: "x" has no colon and is skipped, while "acme.docs:Order" has
		// one, so that document's _env supplies the header.
		agent.call(TRIGGER, "invokeService", null, new Object[] { new SimpleCondition("a.b:onOrder"), idata("x", "y", "acme.docs:Order", document) }, () -> {
			assertFalse(transaction(1).ended);
			return null;
		});
		RecordedTransaction t = transaction(1);
		assertEquals("a.b:onOrder", t.name);
		assertEquals("POJO", t.entryType);
		assertEquals(exitCall.correlationHeader, t.correlationHeader);
		assertTrue(t.ended);

		// Here the document under the type name is empty, so it has no _env and the search finds
		// no header.
		agent.call(TRIGGER, "invokeService", null, new Object[] { new SimpleCondition("a.b:onOrder"), idata("acme.docs:Order", idata()) }, NOTHING);
		assertNull("no header: a new transaction", transaction(2).correlationHeader);
	}

	@Test
	public void jmsSendCarriesHeaderToJmsTrigger() throws Exception {
		IData message = idata("body", "hello");
		RecordedExitCall exitCall = childOfTopLevel("pub.jms:send", idata("connectionAliasName", "DEFAULT_IS_JMS", "destinationName", "orders", "JMSMessage", message));
		assertEquals("DEFAULT_IS_JMS", exitCall.name);
		assertEquals("DEFAULT_IS_JMS", exitCall.properties.get("alias"));
		assertEquals("orders", exitCall.properties.get("destinationName"));
		assertEquals(exitCall.correlationHeader, get(get(message, "properties"), "singularityheader"));
		assertTrue(exitCall.ended);

		// The JMSMessage key is checked before any colon key, and the header is read from its
		// properties document.
		agent.call("com.wm.app.b2b.server.jms.consumer.JMSTrigger", "invokeService", null, new Object[] { new NSName("a.b:onJms"), idata("JMSMessage", message) }, NOTHING);
		RecordedTransaction t = transaction(1);
		assertEquals("a.b:onJms", t.name);
		assertEquals(exitCall.correlationHeader, t.correlationHeader);
		assertTrue(t.ended);
	}

	@Test
	public void routedBizdocCarriesHeaderToTheServiceProcessingIt() throws Exception {
		IData bizDoc = idata("DocType", idata("TypeName", "Invoice"), "SenderID", "s1", "ReceiverID", "r1", "DocumentID", "d1", "ConversationID", "c1");
		service("a.b:svc", idata(), true, null, () -> service("wm.tn.route:routeBizdoc", idata("bizDoc", bizDoc), false, null, NOTHING));
		RecordedExitCall exitCall = onlyExitCall();
		assertEquals("Invoice", exitCall.name);
		// Copying into a TreeMap sorts the keys, so the string comparison does not depend on the
		// order of the recorded map.
		assertEquals("{ConversationID=c1, DocType=Invoice, DocumentID=d1, ReceiverID=r1, SenderID=s1}", new java.util.TreeMap<String, String>(exitCall.properties).toString());
		assertEquals(exitCall.correlationHeader, get(get(bizDoc, "Attributes"), "singularityheader"));
		assertTrue(exitCall.ended);

		// The same bizDoc object is passed on, so the header written under its Attributes is what
		// this top-level service finds.
		service("a.b:processInvoice", idata("bizDoc", bizDoc), true, null, NOTHING);
		assertEquals(exitCall.correlationHeader, transaction(1).correlationHeader);
	}

	/** hands the current transaction off with ServiceThread.init, then runs body in another thread */
	static RecordedTransaction handOffAndRunElsewhere(Object session, Callable<Object> body) throws Exception {
		service("a.b:svc", idata(), true, null, () -> {
			// init runs inside a.b:svc's transaction, and the same session object is later given
			// to the object whose method runs on the other thread.
			agent.call("com.wm.app.b2b.server.ServiceThread", "init", null, new Object[] { new NSName("a.b:async"), session, idata() }, NOTHING);
			return inAnotherThread(body);
		});
		return transaction(0);
	}

	static Callable<Object> continues(String txnId) {
		return () -> {
			// The identifier is compared with transaction 0's id, so a new transaction started on
			// the other thread would fail this check.
			assertEquals(txnId, AppdynamicsAgent.getTransaction().getUniqueIdentifier());
			return null;
		};
	}

	@Test
	public void serviceThreadRunContinuesHandedOffTransaction() throws Exception {
		Object session = new Object();
		RecordedTransaction t = handOffAndRunElsewhere(session, () ->
			agent.call("com.wm.app.b2b.server.ServiceThread", "run", new ServiceThread(session), new Object[0], continues(transaction(0).id)));
		// One segment on the other thread, both started and ended, shows the hand-off was picked
		// up exactly once.
		assertEquals(1, t.segments);
		assertEquals(1, t.segmentsEnded);
	}

	@Test
	public void circuitBreakerContinuesHandedOffTransaction() throws Exception {
		Object session = new Object();
		RecordedTransaction t = handOffAndRunElsewhere(session, () ->
			agent.call("com.softwareag.is.circuitbreaker.CircuitBreakerThread", "invokeService", new CircuitBreakerThread(session), new Object[0], continues(transaction(0).id)));
		assertEquals(1, t.segments);
		assertEquals(1, t.segmentsEnded);
	}
}
