/*
 * Calls getURL and getRequestHeader().setField(name, value) on a webMethods HttpContext through
 * reflectors built once in the constructor, so this class needs no compile-time link to
 * HttpContext. Both reflectors resolve against the calling thread's context class loader. Any
 * ReflectorException is logged and swallowed: getUrl then gives null and setRequestHeader has no
 * effect.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

/**
 * Reads the URL of a com.wm.net.HttpContext and sets its request headers
 */
public class HttpContextExtractor {
	private static String GET_URL = "getURL";
	private static String GET_REQUEST_HEADER = "getRequestHeader";
	private static String SET_FIELD_METHOD = "setField";
	private static String STRING_CLASS = "java.lang.String";

	private IReflector _getUrlReflector;
	private IReflector _setHeaderReflector;

	private AGenericInterceptor _interceptor;

	public HttpContextExtractor(AGenericInterceptor template) {
		_getUrlReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_URL, true)
				.build();

		// Two chained steps: setField is called on the object that getRequestHeader returns, and
		// is matched by its two String parameters.
		_setHeaderReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_REQUEST_HEADER, true)
				.invokeInstanceMethod(SET_FIELD_METHOD, true, STRING_CLASS, STRING_CLASS)
				.build();

		_interceptor = template;
	}

	public String getUrl(Object httpContext) {
		try {
			Object url = _getUrlReflector.execute(Thread.currentThread().getContextClassLoader(), httpContext, new Object[0][]);
			// The null check keeps toString from being called on a missing URL.
			return url == null ? null : url.toString();
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot get url from HttpContext " + e.getMessage());
		}
		return null;
	}

	public void setRequestHeader(Object httpContext, String name, String value) {
		try {
			// One argument array per chained call: an empty one for getRequestHeader, then name
			// and value for setField.
			_setHeaderReflector.execute(Thread.currentThread().getContextClassLoader(), httpContext,
					new Object[0], new Object[] { name, value });
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - failed to set request header on HttpContext: " + e.getMessage());
		}
	}
}
