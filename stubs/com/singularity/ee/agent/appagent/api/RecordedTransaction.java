package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for a business transaction of the AppDynamics Java agent: records its name, the correlation
 * header it continues, its entry type, the data collected, the error marks, its exit calls, its segments
 * and its end.
 */
public class RecordedTransaction implements Transaction {
	private static int _count = 0;

	public final String id;
	public String name;
	public final String correlationHeader;
	public final String entryType;
	public final Map<String, String> data = new LinkedHashMap<String, String>();
	public final List<String> errors = new ArrayList<String>();
	public final List<RecordedExitCall> exitCalls = new ArrayList<RecordedExitCall>();
	public int segments = 0;
	public int segmentsEnded = 0;
	public boolean ended = false;

	RecordedTransaction(String name, String correlationHeader, String entryType) {
		synchronized (RecordedTransaction.class) {
			this.id = "txn-" + (++_count);
		}
		this.name = name;
		this.correlationHeader = correlationHeader;
		this.entryType = entryType;
	}

	public void end() {
		ended = true;
		ApiBootstrapFacade.getInstance().leave(this);
	}

	/**
	 * The async flag is ignored here and every exit call is only recorded, whereas the agent
	 * treats an async exit call differently.
	 */
	public ExitCall startExitCall(Map<String, String> properties, String displayName, String exitType, boolean async) {
		RecordedExitCall exitCall = new RecordedExitCall(this, properties, displayName, exitType);
		exitCalls.add(exitCall);
		return exitCall;
	}

	public ExitCall startExitCall(String properties, String displayName, String exitType, boolean async) {
		throw new UnsupportedOperationException("not used by the plug-in");
	}

	public ExitCall startHttpExitCall(Map<String, String> properties, URL url, boolean async) {
		throw new UnsupportedOperationException("not used by the plug-in");
	}

	public void markHandoff(Object handoff) {
		ApiBootstrapFacade.getInstance().markHandoff(handoff, this);
	}

	public void markAsError(String message) {
		errors.add(message);
	}

	public void endSegment() {
		segmentsEnded++;
		ApiBootstrapFacade.getInstance().leave(this);
	}

	public String getUniqueIdentifier() {
		return id;
	}

	public boolean isAsyncTransaction() {
		return false;
	}

	public void close() {
		end();
	}

	/**
	 * Every value is kept here whatever the scopes, whereas the agent collects a value only into
	 * the data scopes given.
	 */
	public void collectData(String key, String value, Set<DataScope> scopes) {
		data.put(key, value);
	}

	public Map<String, String> getEumMetadata() {
		return null;
	}

	@Override
	public String toString() {
		return entryType + " transaction " + id + " '" + name + "' continuing " + correlationHeader + ", data " + data
				+ ", errors " + errors + ", segments " + segments + "/" + segmentsEnded + (ended ? ", ended" : ", running");
	}
}
