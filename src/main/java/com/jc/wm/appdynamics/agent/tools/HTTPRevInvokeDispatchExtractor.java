/*
 * Adds a header to an outbound internal HTTP request held by an intercepted object. It reads the
 * object's internalRequestHeader field, then calls setField(String, String) on that field's value
 * with the given key and value. Reflection failures are printed and logged, and the header is not
 * added.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

public class HTTPRevInvokeDispatchExtractor {
	/**
	 * Reads the field value directly, not through a getter.
	 */
	private IReflector _requestHeadersReflector;
	private IReflector _setHeaderReflector;
	private static String INTERNAL_REQUEST_HEADERS = "internalRequestHeader";
	private static String SET_FIELD_METHOD = "setField";
	private static String STRING_CLASS = "java.lang.String";
	
	private AGenericInterceptor _interceptor;

	public HTTPRevInvokeDispatchExtractor(AGenericInterceptor template) {
		// Reflect the internal request header field
		_requestHeadersReflector = template.getNewReflectionBuilder()
				.accessFieldValue(INTERNAL_REQUEST_HEADERS, true)
				.build();

		// Matches setField by its two String parameters, key then value.
		_setHeaderReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(SET_FIELD_METHOD, true, STRING_CLASS, STRING_CLASS )
				.build();
		
		_interceptor = template;

	}
	
	public void addHeaderFieldToInternalHttpRequest(Object classInstance, String key, String value) {
		try {
			Object param[] = new Object[2];
			param[0] = key;
			param[1] = value;
			Object headers = _requestHeadersReflector.execute(
					Thread.currentThread().getContextClassLoader(), classInstance, new Object[0][] );

			// setField is called on the header object taken from the field, not on classInstance
			// itself.
			_setHeaderReflector.execute(
					Thread.currentThread().getContextClassLoader(), headers, new Object[][] { param } );
			
		} catch (ReflectorException e) {
			e.printStackTrace();
			_interceptor.getLogger().error("**JC** - failed to update outbound http header in HTTPRevInvokeDispatch: " + e.getMessage());
		}
	}
}
