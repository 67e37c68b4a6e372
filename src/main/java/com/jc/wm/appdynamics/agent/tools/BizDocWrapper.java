/*
 * Reads a bizdoc's type name, identifying values and correlation header, and writes that header
 * into its Attributes document, all through an IDataExtractor built from the interceptor given.
 * getBizDocAttributes gathers the type name and the identifying values into one map.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and marks a Trading Networks bizdoc, carried as an IData in the pipeline
 */
public class BizDocWrapper {

	private static String DOC_TYPE = "DocType";
	private static String TYPE_NAME = "TypeName";
	private static String ATTRIBUTES = "Attributes";
	private static String CORRELATION_ATTRIBUTE = "singularityheader";
	private static String[] IDENTIFYING_KEYS = { "SenderID", "ReceiverID", "DocumentID", "ConversationID" };

	private Object _bizDoc;
	private IDataExtractor _idataExtractor;

	public BizDocWrapper(Object bizDoc, AGenericInterceptor template) {
		_bizDoc = bizDoc;
		_idataExtractor = new IDataExtractor(template);
	}

	public String getCorrelationId() {
		// Reads the Attributes document and then the singularityheader within it; the matching
		// setter reaches Attributes through getDocument instead.
		return (String) _idataExtractor.getAttribute(_idataExtractor.getAttribute(_bizDoc, ATTRIBUTES), CORRELATION_ATTRIBUTE);
	}

	public void setCorrelationId(String correlationId) {
		_idataExtractor.putAttribute(_idataExtractor.getDocument(_bizDoc, ATTRIBUTES), CORRELATION_ATTRIBUTE, correlationId);
	}

	public String getBizDocType() {
		return (String) _idataExtractor.getAttribute(_idataExtractor.getAttribute(_bizDoc, DOC_TYPE), TYPE_NAME);
	}

	/**
	 * Adds the bizdoc's identifying values to the map given, or to a new one when null
	 */
	public Map<String,String> getBizDocAttributes(Map<String,String> attributes) {
		// A map passed in is filled and returned rather than copied, and entries already under the
		// same keys are overwritten.
		if (attributes == null)
			attributes = new HashMap<String,String>();
		String docType = getBizDocType();
		if (docType != null)
			attributes.put(DOC_TYPE, docType);
		for (String key : IDENTIFYING_KEYS) {
			Object value = _idataExtractor.getAttribute(_bizDoc, key);
			// Only non-null values are added, each as its toString, so an absent key leaves the
			// map without that entry.
			if (value != null)
				attributes.put(key, value.toString());
		}
		return attributes;
	}
}
