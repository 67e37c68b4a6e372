package example;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.singularity.ee.agent.appagent.api.Agent;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.RecordedExitCall;
import com.singularity.ee.agent.appagent.api.RecordedTransaction;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;

/**
 * The README's example, doing the host's part on the stand-ins in stubs/: the agent loads the plug-in, one
 * HTTP request carrying a singularityheader runs a top-level service that calls pub.client:http, and the
 * transactions and exit calls the agent recorded are printed.
 */
public class Example {
	private static final String AUDIT = "com.wm.app.b2b.server.AuditLogManager";

	public static void main(String[] args) throws Exception {
		Agent agent = new Agent(new File(args.length > 0 ? args[0] : "target/classes"));
		for (AGenericInterceptor interceptor : agent.getInterceptors())
			System.out.println("loaded " + interceptor.getClass().getName());

		HTTPDispatch request = new HTTPDispatch("/invoke/acme.orders:submitOrder?id=42");
		request.gState.getReqHdr().setField("singularityheader", "appId=7*btid=upstream*exitguid=1");
		InvokeState.setCurrentState(new InvokeState("default", "stage-1", "order-42", "ctx-0001"));
		final IData pipeline = IDataFactory.create();
		final IData httpPipeline = IDataFactory.create();
		IDataUtil.put(httpPipeline.getCursor(), "url", "http://localhost:8080/inventory");

		agent.call("com.wm.app.b2b.server.HTTPDispatch", "handleRequest", request, new Object[0], () ->
			agent.call(AUDIT, "process", null, new Object[] { null, new BaseService("acme.orders:submitOrder", "AcmeOrders"), pipeline, new ServiceStatus(true, 0, null) }, () ->
				agent.call(AUDIT, "process", null, new Object[] { null, new BaseService("pub.client:http", "WmPublic"), httpPipeline, new ServiceStatus(false, 0, null) }, () -> {
					System.out.println("pub.client:http sends headers " + IDataUtil.get(httpPipeline.getCursor(), "headers"));
					return null;
				})));

		System.out.println();
		for (RecordedTransaction t : ApiBootstrapFacade.TRANSACTIONS) {
			System.out.println(t);
			for (RecordedExitCall exitCall : t.exitCalls)
				System.out.println("    " + exitCall);
		}
	}
}
