package com.wm.app.b2b.server;

/** Stand-in for webMethods Integration Server's state of the current thread's invocation: tenant, stage, custom audit id and audit context stack. */
public class InvokeState {
	private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<InvokeState>();

	private final String _tenantId;
	private final String _stageId;
	private final String _customAuditContextId;
	private final String[] _contextStack;

	public InvokeState(String tenantId, String stageId, String customAuditContextId, String... contextStack) {
		_tenantId = tenantId;
		_stageId = stageId;
		_customAuditContextId = customAuditContextId;
		_contextStack = contextStack;
	}

	public static InvokeState getCurrentState() {
		return CURRENT.get();
	}

	public static void setCurrentState(InvokeState state) {
		CURRENT.set(state);
	}

	public String getTenantID() {
		return _tenantId;
	}

	public String getStageID() {
		return _stageId;
	}

	public String getCustomAuditContextID() {
		return _customAuditContextId;
	}

	public AuditRuntime getAuditRuntime() {
		return new AuditRuntime();
	}

	public class AuditRuntime {
		public String[] getContextStack() {
			return _contextStack;
		}
	}
}
