package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.ExitTypes;
import com.appdynamics.apm.appagent.api.DataScope;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of the webMethods interceptors: rules, exit calls and the correlation id handed from the HTTP entry
 */
public abstract class WmInterceptor extends AGenericInterceptor {

	private static final ThreadLocal<String> stashedCorrelationId = new ThreadLocal<String>();

	protected Set<DataScope> dataScopes = new HashSet<DataScope>(Arrays.asList(DataScope.SNAPSHOTS, DataScope.ANALYTICS));

	protected Rule ruleForClassAndMethod(String className, String methodName) {
		return new Rule.Builder(className).methodMatchString(methodName).build();
	}

	/**
	 * Start an HTTP exit call on the current transaction and stash it under label
	 */
	protected ExitCall startExitCall(String label, String url) {
		Map<String,String> props = new HashMap<String,String>();
		props.put("URL", url);
		return startExitCall(label, props, url, ExitTypes.HTTP);
	}

	/**
	 * Start a custom exit call on the current transaction and stash it under label
	 */
	protected ExitCall startExitCall(String label, Map<String,String> props, String name) {
		return startExitCall(label, props, name, ExitTypes.CUSTOM);
	}

	private ExitCall startExitCall(String label, Map<String,String> props, String name, String exitType) {
		ExitCall exitCall = AppdynamicsAgent.getTransaction().startExitCall(props, name, exitType, false);
		ExitCallStasher.defaultStasher.stash(exitCall, label);
		getLogger().debug("**JC** - started " + exitType + " exit call " + name + " stashed as " + label + " in thread " + Thread.currentThread().getId());
		return exitCall;
	}

	/**
	 * The service name without its folder path
	 */
	protected String omitPath(String serviceName) {
		return serviceName.substring(serviceName.lastIndexOf(':') + 1);
	}

	/**
	 * Keep a correlation id for the transaction started later on this thread
	 */
	protected void stash(String correlationId) {
		stashedCorrelationId.set(correlationId);
	}

	/**
	 * Give the stashed correlation id once
	 */
	protected String fetch() {
		String correlationId = stashedCorrelationId.get();
		stashedCorrelationId.remove();
		return correlationId;
	}
}
