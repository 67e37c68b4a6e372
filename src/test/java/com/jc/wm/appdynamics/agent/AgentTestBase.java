/*
 * Shared JUnit setup: one agent loaded from target/classes for the whole run, and before each test
 * a cleared recording plus a fixed webMethods InvokeState. It also gives the scenarios indexed
 * access to the recorded transactions.
 */
package com.jc.wm.appdynamics.agent;

import com.singularity.ee.agent.appagent.api.Agent;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.RecordedExitCall;
import com.singularity.ee.agent.appagent.api.RecordedTransaction;
import com.wm.app.b2b.server.InvokeState;

import example.Example;

import java.io.File;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;

/** The agent stand-in with the plug-in's interceptors loaded, as the example starts it; scenarios use the example's helpers. */
public abstract class AgentTestBase {

	@BeforeClass
	public static void loadPlugin() throws Exception {
		// Example.agent is static, so every test class after the first reuses the agent already
		// loaded.
		if (Example.agent == null)
			Example.agent = new Agent(new File("target/classes"));
	}

	@Before
	public void reset() {
		ApiBootstrapFacade.reset();
		// These four values show up in transaction data as tenant, stageId, customTransactionId
		// and contextId in ServiceInterceptorTest.
		InvokeState.setCurrentState(new InvokeState("tenant-1", "stage-1", "custom-1", "context-1"));
	}

	static RecordedTransaction transaction(int index) {
		return ApiBootstrapFacade.TRANSACTIONS.get(index);
	}

	static RecordedExitCall onlyExitCall() {
		RecordedTransaction t = transaction(0);
		Assert.assertEquals(1, t.exitCalls.size());
		return t.exitCalls.get(0);
	}
}
