package com.jc.wm.appdynamics.agent;

import com.singularity.ee.agent.appagent.api.Agent;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.RecordedExitCall;
import com.singularity.ee.agent.appagent.api.RecordedTransaction;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;

/** The agent stand-in with the plug-in's interceptors loaded, and scenario helpers. */
public abstract class AgentTestBase {
	static final String AUDIT = "com.wm.app.b2b.server.AuditLogManager";
	static final Callable<Object> NOTHING = () -> null;
	static Agent agent;

	@BeforeClass
	public static void loadPlugin() throws Exception {
		if (agent == null)
			agent = new Agent(new File("target/classes"));
	}

	@Before
	public void reset() {
		ApiBootstrapFacade.reset();
		InvokeState.setCurrentState(new InvokeState("tenant-1", "stage-1", "custom-1", "context-1"));
	}

	static IData idata(Object... keysAndValues) {
		IData data = IDataFactory.create();
		for (int i = 0; i < keysAndValues.length; i += 2)
			IDataUtil.put(data.getCursor(), (String) keysAndValues[i], keysAndValues[i + 1]);
		return data;
	}

	static Object get(Object idata, String key) {
		return IDataUtil.get(((IData) idata).getCursor(), key);
	}

	/** a service run through AuditLogManager.process */
	static Object service(String name, IData pipeline, boolean topLevel, Throwable thrown, Callable<?> body) throws Exception {
		ServiceStatus status = new ServiceStatus(topLevel, thrown == null ? 0 : -1, thrown);
		return agent.call(AUDIT, "process", null, new Object[] { null, new BaseService(name, "Pkg"), pipeline, status }, body);
	}

	static RecordedTransaction transaction(int index) {
		return ApiBootstrapFacade.TRANSACTIONS.get(index);
	}

	static RecordedExitCall onlyExitCall() {
		RecordedTransaction t = transaction(0);
		org.junit.Assert.assertEquals(1, t.exitCalls.size());
		return t.exitCalls.get(0);
	}
}
