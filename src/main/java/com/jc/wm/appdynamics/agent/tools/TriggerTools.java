package com.jc.wm.appdynamics.agent.tools;

/**
 * Carries the correlation header in published documents and JMS messages, and finds it again in a trigger's pipeline
 */
public class TriggerTools {

	private static String CORRELATION_HEADER = "singularityheader";
	private static String ENVELOPE = "_env";
	private static String JMS_MESSAGE = "JMSMessage";
	private static String JMS_PROPERTIES = "properties";

	/**
	 * Put the header in the envelope of a published document
	 */
	public static void updatePublishDocWithCorrelationId(IDataExtractor idataExtractor, Object document, String header) {
		idataExtractor.putAttribute(idataExtractor.getDocument(document, ENVELOPE), CORRELATION_HEADER, header);
	}

	/**
	 * Put the header in the properties of a JMS message
	 */
	public static void updateJMSPublishDocWithCorrelationId(IDataExtractor idataExtractor, Object jmsMessage, String header) {
		idataExtractor.putAttribute(idataExtractor.getDocument(jmsMessage, JMS_PROPERTIES), CORRELATION_HEADER, header);
	}

	/**
	 * The header of the JMS message in the pipeline, else of the received document, which webMethods puts under its document type's name
	 */
	public static String getCorrelationIdFromPipeline(IDataExtractor idataExtractor, Object pipeline) {
		Object message = idataExtractor.getAttribute(pipeline, JMS_MESSAGE);
		if (message != null)
			return (String) idataExtractor.getAttribute(idataExtractor.getAttribute(message, JMS_PROPERTIES), CORRELATION_HEADER);
		for (String key : idataExtractor.getKeys(pipeline)) {
			if (key.indexOf(':') != -1) {
				Object envelope = idataExtractor.getAttribute(idataExtractor.getAttribute(pipeline, key), ENVELOPE);
				if (envelope != null)
					return (String) idataExtractor.getAttribute(envelope, CORRELATION_HEADER);
			}
		}
		return null;
	}
}
