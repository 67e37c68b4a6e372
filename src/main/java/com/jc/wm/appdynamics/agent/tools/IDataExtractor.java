/*
 * Reads, writes and lists entries of webMethods IData documents by reflection, using reflectors
 * built once in the constructor for the cursor methods and for IDataUtil.get, IDataUtil.put and
 * IDataFactory.create. Each access opens a cursor on the document, works through it, then destroys
 * it. getDocument combines getAttribute, create and putAttribute to find or add a nested document,
 * and getKeys walks the cursor to list keys. A ReflectorException is logged and becomes null, no
 * effect or a partial list, so callers must accept those results.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes webMethods pipeline documents (IData)
 */
public class IDataExtractor {

	private static String IDATA_UTIL = "com.wm.data.IDataUtil";
	private static String IDATA_FACTORY = "com.wm.data.IDataFactory";
	private static String IDATA_CURSOR = "com.wm.data.IDataCursor";
	private static String JAVA_STRING = "java.lang.String";
	private static String JAVA_OBJECT = "java.lang.Object";
	private static String GET_CURSOR = "getCursor";
	private static String DESTROY = "destroy";
	private static String NEXT = "next";
	private static String GET_KEY = "getKey";
	private static String GET = "get";
	private static String PUT = "put";
	private static String CREATE = "create";

	private IReflector _getCursorReflector;
	private IReflector _destroyReflector;
	private IReflector _nextReflector;
	private IReflector _getKeyReflector;
	private IReflector _getReflector;
	private IReflector _putReflector;
	private IReflector _createReflector;

	private AGenericInterceptor _interceptor;

	public IDataExtractor(AGenericInterceptor template) {
		// Instance reflectors act on whatever target execute is given, so the same ones serve
		// every document and cursor.
		_getCursorReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_CURSOR, true).build();
		_destroyReflector = template.getNewReflectionBuilder().invokeInstanceMethod(DESTROY, true).build();
		_nextReflector = template.getNewReflectionBuilder().invokeInstanceMethod(NEXT, true).build();
		_getKeyReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_KEY, true).build();
		// The static helpers are loaded by class name and matched by parameter types; the target
		// passed to execute is null for them.
		_getReflector = template.getNewReflectionBuilder().loadClass(IDATA_UTIL)
				.invokeStaticMethod(GET, true, IDATA_CURSOR, JAVA_STRING).build();
		_putReflector = template.getNewReflectionBuilder().loadClass(IDATA_UTIL)
				.invokeStaticMethod(PUT, true, IDATA_CURSOR, JAVA_STRING, JAVA_OBJECT).build();
		_createReflector = template.getNewReflectionBuilder().loadClass(IDATA_FACTORY)
				.invokeStaticMethod(CREATE, true).build();

		_interceptor = template;
	}

	public Object getAttribute(Object idata, String key) {
		// A null document reads as an absent key, with no reflection done.
		if (idata == null)
			return null;
		try {
			Object cursor = _getCursorReflector.execute(Thread.currentThread().getContextClassLoader(), idata, new Object[0][]);
			// Cursor and key travel in one argument array, matching the two parameter types given
			// to the get reflector.
			Object value = _getReflector.execute(Thread.currentThread().getContextClassLoader(), null, new Object[][] { { cursor, key } });
			_destroyReflector.execute(Thread.currentThread().getContextClassLoader(), cursor, new Object[0][]);
			return value;
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot get " + key + " from pipeline " + e.getMessage());
		}
		return null;
	}

	public void putAttribute(Object idata, String key, Object value) {
		try {
			Object cursor = _getCursorReflector.execute(Thread.currentThread().getContextClassLoader(), idata, new Object[0][]);
			// The put goes through a cursor on idata, so the caller's document changes in place.
			_putReflector.execute(Thread.currentThread().getContextClassLoader(), null, new Object[][] { { cursor, key, value } });
			_destroyReflector.execute(Thread.currentThread().getContextClassLoader(), cursor, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot put " + key + " in pipeline " + e.getMessage());
		}
	}

	public Object create() {
		try {
			return _createReflector.execute(Thread.currentThread().getContextClassLoader(), null, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot create pipeline document " + e.getMessage());
		}
		return null;
	}

	/**
	 * The document under key, created when absent
	 */
	public Object getDocument(Object idata, String key) {
		// Example: for key "_env" on a document without one, getAttribute gives null, so a new
		// empty document is created, stored under "_env", and that same object is returned for the
		// caller to fill.
		Object document = getAttribute(idata, key);
		if (document == null) {
			document = create();
			putAttribute(idata, key, document);
		}
		return document;
	}

	/**
	 * The keys of a document, in order
	 */
	public List<String> getKeys(Object idata) {
		List<String> keys = new ArrayList<String>();
		try {
			Object cursor = _getCursorReflector.execute(Thread.currentThread().getContextClassLoader(), idata, new Object[0][]);
			// next moves the cursor and reports whether it landed on an entry; getKey then reads
			// that entry's key, so keys come back in cursor order.
			while ((Boolean) _nextReflector.execute(Thread.currentThread().getContextClassLoader(), cursor, new Object[0][]))
				keys.add((String) _getKeyReflector.execute(Thread.currentThread().getContextClassLoader(), cursor, new Object[0][]));
			_destroyReflector.execute(Thread.currentThread().getContextClassLoader(), cursor, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot list pipeline keys " + e.getMessage());
		}
		// If a reflector fails partway through the walk, the keys read before the failure are
		// still returned.
		return keys;
	}
}
