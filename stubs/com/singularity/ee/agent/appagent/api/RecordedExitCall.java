package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.ExitCall;

import java.util.Map;

/**
 * Stand-in for an exit call of the AppDynamics Java agent: records its identifying properties, name and
 * type, carries a correlation header unique to it that names its transaction, and records its end.
 */
public class RecordedExitCall implements ExitCall {
	private static int _count = 0;

	public final Map<String, String> properties;
	public final String name;
	public final String type;
	public final String correlationHeader;
	public boolean ended = false;

	RecordedExitCall(RecordedTransaction t, Map<String, String> properties, String name, String type) {
		synchronized (RecordedExitCall.class) {
			this.correlationHeader = "btid=" + t.id + "*exitguid=" + (++_count);
		}
		this.properties = properties;
		this.name = name;
		this.type = type;
	}

	public String getCorrelationHeader() {
		return correlationHeader;
	}

	public void end() {
		ended = true;
	}

	/**
	 * This stub throws here; AppDynamics' ExitCall stores the call under the key.
	 */
	public void stash(Object key) {
		throw new UnsupportedOperationException("not used by the plug-in");
	}

	@Override
	public String toString() {
		return type + " exit call '" + name + "' " + properties + " header " + correlationHeader + (ended ? ", ended" : ", running");
	}
}
