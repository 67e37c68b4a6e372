/*
 * Pulls values out of host-server objects for an AppDynamics interceptor by reflection. Each
 * accessor is built once in the constructor from the template's reflection builder and reused on
 * every call. Methods take either the intercepted call's argument array (index 1 holds the service
 * object, index 3 the status object) or one target object. Where a value sits two or three objects
 * deep, they chain several accessors. The tenant, stage and audit-id methods start from a static
 * call on a class loaded by name, so they read state reachable from the calling thread. Every
 * ReflectorException is caught, logged with its message and turned into a fallback value (false,
 * 1, -1 or null).
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.util.Map;

public class ServiceDataExtractor {

	/**
	 * Used with accessFieldValue, so this name is read as a field and not called as a method.
	 */
	private static String IS_TOP_SERVICE="_topLevelService";
	private static String GET_STATUS			  = "getStatus" ;
	private static String GET_THROWN_EXCEPTION	  = "getThrownException";
	private static String GET_NS_NAME             = "getNSName";
	private static String GET_FULL_NAME           = "getFullName";
	private static String GET_INVOKE_STATE        = "getCurrentState" ;
	private static String GET_CUSTOM_AUDIT_ID     = "getCustomAuditContextID";
	/**
	 * Despite the GET_ prefix, this name is read as a field, as are GET_GSTATE and GET_REQ_URL;
	 * the other GET_ names are invoked as no-argument methods.
	 */
	private static String GET_PACKAGE_NAME        = "gPackageName";
	private static String GET_STAGE_ID		      = "getStageID";
	private static String GET_TENANT_ID			  = "getTenantID";
	private static String GET_GSTATE			  = "gState";
	private static String GET_REQ_HEADERS         = "getReqHdr";
	private static String GET_REQ_URL             = "gReqUrl";
	private static String GET_HTTP_HEADERS        = "getFieldsMap";
	private static String GET_RESPONSE_CODE       = "getResponseCode";
	private static String GET_RESPONSE_MESSAGE    = "getResponseMessage";
	private static String GET_SERVICE_NAME 		  = "getServiceName";
	/**
	 * Fully qualified name handed to loadClass so the static current-state method can be called
	 * without a compile-time reference to the class.
	 */
	private static String INVOKE_STATE 			  = "com.wm.app.b2b.server.InvokeState";
	private static String GET_AUDIT_RUNTIME 	  = "getAuditRuntime";
	private static String GET_CONTEXT_STACK 	  = "getContextStack";

	private static String SESSION_ATTRIBUTE 	  = "session";

	/**
	 * Each reflector is immutable after construction and can be reused across calls; each call
	 * resolves against the current thread's context class loader.
	 */
	private IReflector _isTopLevelReflector;
	private IReflector _getStatusReflector;
	private IReflector _getThrownExceptionReflector;

	/**
	 * Calls getNSName, and _nsNameReflector calls getFullName; getServiceName chains them in that
	 * order.
	 */
	private IReflector _baseServiceReflector;
	private IReflector _nsNameReflector;

	private IReflector _invokeStateReflector;
	private IReflector _auditRuntimeReflector;
	private IReflector _contextStackReflector ;
	private IReflector _customAuditIdReflector;
	private IReflector _packageNameReflector;
	private IReflector _stageIdReflector  ;
	private IReflector _tenantIdReflector ;
	private IReflector _gStateReflector ;

	private IReflector _getResponseCodeReflector;
	private IReflector _getResponseMessageReflector;
	private IReflector _reqHeadersReflector ;
	private IReflector _httpHeadersReflector ;
	private IReflector _requestUrlReflector;

	/**
	 * Calls getServiceName on a trigger condition; its result is passed on to _fullNameReflector.
	 */
	private IReflector _simpleNameReflector;
	private IReflector _fullNameReflector;

	private IReflector _circuitBreakerSessionReflector;

	private AGenericInterceptor _interceptor;

	public ServiceDataExtractor(AGenericInterceptor template) {

		_isTopLevelReflector = template.getNewReflectionBuilder().accessFieldValue(IS_TOP_SERVICE, true).build();

		_getStatusReflector = template.getNewReflectionBuilder()
							.invokeInstanceMethod(GET_STATUS, true, new String [] {}).build();

		_getThrownExceptionReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_THROWN_EXCEPTION, true, new String [] {}).build();

		_baseServiceReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_NS_NAME, true, new String [] {}).build();
		_nsNameReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_FULL_NAME, true, new String [] {}).build();
		// Static call on the loaded class, so every execute of this reflector passes null as the
		// target object.
		_invokeStateReflector = template.getNewReflectionBuilder().loadClass(INVOKE_STATE).invokeStaticMethod(GET_INVOKE_STATE, true, new String [] {}).build();
		_auditRuntimeReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_AUDIT_RUNTIME, true, new String [] {}).build();
		_contextStackReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_CONTEXT_STACK, true, new String [] {}).build();
		_customAuditIdReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_CUSTOM_AUDIT_ID, true, new String [] {}).build();
		_packageNameReflector = template.getNewReflectionBuilder().accessFieldValue(GET_PACKAGE_NAME, true).build();
		_stageIdReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_STAGE_ID, true, new String [] {}).build();
		_tenantIdReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_TENANT_ID, true, new String [] {}).build();
		_gStateReflector = template.getNewReflectionBuilder().accessFieldValue(GET_GSTATE, true).build();
		_reqHeadersReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_REQ_HEADERS, true, new String [] {}).build();
		_requestUrlReflector = template.getNewReflectionBuilder().accessFieldValue(GET_REQ_URL, true).build();
		_httpHeadersReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_HTTP_HEADERS, true, new String [] {}).build();

		_simpleNameReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_SERVICE_NAME, true, new String [] {}).build();
		// Invokes the same method name as _nsNameReflector but is a separate instance, used by
		// getFullName and the trigger lookup.
		_fullNameReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_FULL_NAME, true, new String [] {}).build();

		// Reads the field named "session" from whatever object is passed in; no type check is made
		// before the read.
		_circuitBreakerSessionReflector = template.getNewReflectionBuilder().accessFieldValue(SESSION_ATTRIBUTE, true).build();

		_getResponseCodeReflector   = template.getNewReflectionBuilder().invokeInstanceMethod(GET_RESPONSE_CODE, true, new String [] {}).build();
		_getResponseMessageReflector  = template.getNewReflectionBuilder().invokeInstanceMethod(GET_RESPONSE_MESSAGE, true, new String [] {}).build();



		// Kept only to reach the logger when a reflective call fails.
		_interceptor = template;
	}

	public boolean isTopLevelService(Object[] allArguments) {
		try {
			// Reads the field on allArguments[3]; the array must have at least four elements, as
			// this method has no length check.
			return (Boolean)_isTopLevelReflector.execute(Thread.currentThread().getContextClassLoader(),allArguments[3], new Object[][] {});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get is top level service ")
					.append(e.getMessage()).toString());
		}
		// Reached only after a logged reflection failure, so a failure looks the same as a service
		// that is not top level.
		return false;
	}

	public int getStatus (Object[] allArguments) {

		try {
			return (Integer)_getStatusReflector.execute(Thread.currentThread().getContextClassLoader(),allArguments[3], new Object[][] {});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get status ")
					.append(e.getMessage()).toString());
		}
		// Fallback on failure is 1; a caller cannot tell it from a real status of 1.
		return 1;
	}

	public Throwable getThrownException(Object[] allArguments) {
		try {
			// Guards the index below, e.g. an array of length 3 has no element 3 and yields null
			// without any reflection.
			if (allArguments.length <= 3) {
				return null;
			}
			// Matches the exact class name string, so a subclass of this type takes the else
			// branch and yields null.
			if (allArguments[3].getClass().getName().
					equals("com.wm.app.b2b.server.invoke.ServiceStatus")) {
				Throwable e = (Throwable)_getThrownExceptionReflector.execute(Thread.currentThread().getContextClassLoader(),allArguments[3], new Object[][] {});
				// A null exception is returned as is; only a non-null one is logged at debug
				// level.
				if (e != null)
					_interceptor.getLogger().debug(new StringBuilder().append("**JC** - Flagging error ")
							.append(e.getMessage()).toString());
				return e;
			} else {
				_interceptor.getLogger().debug(new StringBuilder().append("**JC** - response is not ServiceStatus: ")
						.append(allArguments[3].getClass().getName()).toString());
				return null;
			}

		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot extract exception ")
					.append(e.getMessage()).toString());
		}
		return null;
	}

	public String getServiceName(Object[] allArguments) {
		try {
			// First hop calls getNSName on the service object in allArguments[1]; the second calls
			// getFullName on that result to produce the string.
			Object nsName = _baseServiceReflector.execute(Thread.currentThread().getContextClassLoader(),allArguments[1], new Object[][] {});
			return (String)_nsNameReflector.execute(Thread.currentThread().getContextClassLoader(),nsName, new Object[][] {});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get service name ")
					.append(e.getMessage()).toString());
		}
		return null;
	}

	public String getPackageName(Object[] allArguments) {
		try {
			// Reads the package field directly from the service object in allArguments[1].
			return (String)_packageNameReflector.execute(Thread.currentThread().getContextClassLoader(),allArguments[1], new Object[][] {});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get package name ")
					.append(e.getMessage()).toString());
		}
		return null;
	}

	public String getTenantId() {
		try {
			// Fetches the current state on each call instead of caching it, so the result reflects
			// the thread making this call.
			Object invokeState = _invokeStateReflector.execute(Thread.currentThread().getContextClassLoader(),null, new Object[][] {});
			return (String)_tenantIdReflector.execute(Thread.currentThread().getContextClassLoader(),invokeState, new Object[][] {});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get tenant id ")
					.append(e.getMessage()).toString());
		}
		return null;
	}

	public String getStageId() {
		try {
			// Same static lookup as getTenantId, followed by the stage method on the returned
			// state.
			Object invokeState = _invokeStateReflector.execute(Thread.currentThread().getContextClassLoader(),null, new Object[][] {});
			return (String)_stageIdReflector.execute(Thread.currentThread().getContextClassLoader(),invokeState, new Object[][] {});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get stage id ")
					.append(e.getMessage()).toString());
		}
		return null;
	}

	public String getCorrelationId() {

		try {
			// Three hops: current state, then its audit runtime, then the context stack as a
			// string array.
			Object invokeState = _invokeStateReflector.execute(Thread.currentThread().getContextClassLoader(),null, new Object[][] {});
			Object auditRuntime = _auditRuntimeReflector.execute(Thread.currentThread().getContextClassLoader(),invokeState, new Object[][] {});
			String[] ids = (String[])_contextStackReflector.execute(Thread.currentThread().getContextClassLoader(),auditRuntime, new Object[][] {});

			// A null or empty stack gives null; otherwise the first entry is used, e.g. ["a","b"]
			// returns "a".
			if (ids != null && ids.length > 0) {
				return ids[0];
			}
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get context id ")
					.append(e.getMessage()).toString());
		}
		return null;
	}

	public String getContextId() {

		try {
			// Same chain and same choice of entry as getCorrelationId, so both methods return the
			// same value.
			Object invokeState = _invokeStateReflector.execute(Thread.currentThread().getContextClassLoader(),null, new Object[][] {});
			Object auditRuntime = _auditRuntimeReflector.execute(Thread.currentThread().getContextClassLoader(),invokeState, new Object[][] {});
			String[] ids = (String[])_contextStackReflector.execute(Thread.currentThread().getContextClassLoader(),auditRuntime, new Object[][] {});

			if (ids != null && ids.length > 0) {
				return ids[0];
			}
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get context id ")
					.append(e.getMessage()).toString());
		}
		return null;

	}

	public String getCustomContextId() {
		try {
			Object invokeState = _invokeStateReflector.execute(Thread.currentThread().getContextClassLoader(),null, new Object[][] {});
			// Single hop from the current state to the custom audit id method; its result is cast
			// to String.
			return (String)_customAuditIdReflector.execute(Thread.currentThread().getContextClassLoader(),invokeState, new Object[][] {});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get custom context id ")
					.append(e.getMessage()).toString());
		}

		return null;
	}

	public String getRequestUrl(Object httpDispatch) {
		try {
			// Reads the gState field from the dispatch object, then the gReqUrl field from that
			// state.
			Object gState = _gStateReflector.execute(Thread.currentThread().getContextClassLoader(),httpDispatch, new Object[][] {});
			return (String)_requestUrlReflector.execute(Thread.currentThread().getContextClassLoader(),gState, new Object[][] {});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get request url ")
					.append(e.getMessage()).toString());
		}

		return null;
	}

	public Map<String,String> getRequestHeaders(Object httpDispatch) {

		try {
			// Three hops: gState field, then getReqHdr on it, then getFieldsMap on the headers
			// object, which is returned as the map.
			Object gState = _gStateReflector.execute(Thread.currentThread().getContextClassLoader(),httpDispatch, new Object[][] {});
			Object reqHeaders = _reqHeadersReflector.execute(Thread.currentThread().getContextClassLoader(),gState, new Object[][] {});
			return (Map)_httpHeadersReflector.execute(Thread.currentThread().getContextClassLoader(),reqHeaders, new Object[][] {});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get request headers ")
					.append(e.getMessage()).toString());
		}

		return null;


	}

	public int getResponseCode(Object httpDispatch) {
		try {
			// Same gState read as the other dispatch methods, with getResponseCode invoked on the
			// state; its Integer result is unboxed.
			Object gState = _gStateReflector.execute(Thread.currentThread().getContextClassLoader(),httpDispatch, new Object[][] {});
			return (Integer)_getResponseCodeReflector.execute(Thread.currentThread().getContextClassLoader(),gState, new Object[][] {});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get response code ")
					.append(e.getMessage()).toString());
		}
		// Fallback of -1 lies outside the range of real HTTP status codes, so callers can tell a
		// failure from a real response code.
		return -1;
	}

	public String getResponseMessage(Object httpDispatch) {
		try {
			Object gState = _gStateReflector.execute(Thread.currentThread().getContextClassLoader(),httpDispatch, new Object[][] {});
			// Reads gState, then invokes getResponseMessage on it and casts the result to String.
			return (String)_getResponseMessageReflector.execute(Thread.currentThread().getContextClassLoader(),gState, new Object[][] {});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get response message ")
					.append(e.getMessage()).toString());
		}

		return null;

	}

	public String getServiceNameForTrigger(Object simpleCondition) {

		try {
			// Only a failure of this first hop is caught here; getFullName catches and logs its
			// own failure and returns null.
			Object nsName = _simpleNameReflector.execute(Thread.currentThread().getContextClassLoader(),simpleCondition, new Object[][] {});
			return getFullName(nsName);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get service name for trigger ")
					.append(e.getMessage()).toString());
		}
		return null;

	}

	public String getFullName(Object nsName) {
		try {
			// Shared by the trigger lookup and outside callers; the argument is passed straight to
			// the reflector, so a null name goes to the reflection layer unchanged.
			return (String)_fullNameReflector.execute(Thread.currentThread().getContextClassLoader(),nsName, new Object[][] {});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get full name ")
					.append(e.getMessage()).toString());
		}

		return null;

	}

	public Object getSessionFromCircuitBreakerThread(Object circuitBreakerThread) {
		try {
			// Returns the field value as a plain Object with no cast, leaving its type to the
			// caller.
			return _circuitBreakerSessionReflector.execute(Thread.currentThread().getContextClassLoader(),circuitBreakerThread, new Object[][] {});
		} catch (ReflectorException e) {
			_interceptor.getLogger().error(new StringBuilder().append("**JC** - cannot get session from circuit breaker ")
					.append(e.getMessage()).toString());
		}

		return null;
	}

}
