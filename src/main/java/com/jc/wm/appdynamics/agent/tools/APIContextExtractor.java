/*
 * Reads API metadata from Microgateway request objects through reflectors cached for the
 * interceptor passed in. The base step is getAPIService: it reads the client.request.url-parts
 * property from the message context and passes it, with the HTTP method name for the request type,
 * to the handler's getService. From the service come the API name or, via getGatewayAPI and
 * getApiDefinition, the definition that gives the backend URI and tags. Each reflection failure is
 * logged through the interceptor and becomes a null result, which the chained methods pass along.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.net.URI;
import java.util.List;
import java.util.Map;

public class APIContextExtractor {

	private static String REST_MESSAGE_CONTEXT_CLASS = "com.softwareag.pg.rest.RestMessageContext";
	private static String CONTEXT_GET_PROPERTY = "getProperty";
	private static String MEDIATOR_HTTP_HANDLER_GET_SERVICE = "getService";
	private static String REST_MESSAGE_GET_HEADERS = "getRequestHeaders";
	private static String SERVICE_GET_APIGATEWAY = "getGatewayAPI";
	private static String SERVICE_GET_APINAME = "getApiName";
	private static String APIGATEWAY_GET_DEFINITION = "getApiDefinition";
	private static String API_GET_URI = "getUri";
	private static String API_GET_TAGS = "getApiTags";
	private static String GET_MESSAGE_ID = "getMessageID";

	private static String JAVA_STRING = "java.lang.String";
	/**
	 * Parameter type of getService's first argument, given by name so it is resolved when the
	 * reflector runs.
	 */
	private static String SERVICE_FINDER_MATCH = "com.softwareag.pg.dispatch.ServiceFinderMatch";
	/**
	 * Context property whose value becomes getService's first argument.
	 */
	private static String PROPERTY_CLIENT_REQUEST_PARTS = "client.request.url-parts";

	
	private IReflector _getPropertyReflector;
	private IReflector _getServiceReflector;
	private IReflector _getRequestHeadersReflector;
	private IReflector _getAPIName;
	private IReflector _getAPIGateway;
	private IReflector _getApiDefinitionReflector;
	private IReflector _getApiUri;
	private IReflector _getApiTags;
	private IReflector _getMessageID;
	
	// HTTP method names, indexed by request type
	private static final String reqStrType[] = {
		"GET", "PUT", "POST", "HEAD", "CONNECT", "OPTIONS", "DELETE", "TRACE", "PATCH"
	};
	
	/**
	 * Used for its logger on every failure path.
	 */
	private AGenericInterceptor _caller;
	
	/**
	 * Create a reflection cache for the given interceptor
	 */
	public APIContextExtractor(AGenericInterceptor template) {
		super();
		
		// Cache reflectors
		_getPropertyReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(CONTEXT_GET_PROPERTY, true, JAVA_STRING )
				.build();
		
		// Reflect the getService method, seen on the mediator
		_getServiceReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(MEDIATOR_HTTP_HANDLER_GET_SERVICE, true, SERVICE_FINDER_MATCH, JAVA_STRING )
				.build();

		// Reflect the getRequestHeaders method, seen on the message context
		_getRequestHeadersReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(REST_MESSAGE_GET_HEADERS, true )
				.build();
		
		// These take no arguments: getApiName and getGatewayAPI act on the service,
		// getApiDefinition on the gateway API, getUri and getApiTags on the definition, and
		// getMessageID on the context.
		_getAPIName = template.getNewReflectionBuilder()
				.invokeInstanceMethod(SERVICE_GET_APINAME, true )
				.build();
		
		_getAPIGateway = template.getNewReflectionBuilder()
				.invokeInstanceMethod(SERVICE_GET_APIGATEWAY, true )
				.build();
		
		_getApiDefinitionReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(APIGATEWAY_GET_DEFINITION, true )
				.build();
		
		_getApiUri = template.getNewReflectionBuilder()
				.invokeInstanceMethod(API_GET_URI, true )
				.build();

		_getApiTags = template.getNewReflectionBuilder()
				.invokeInstanceMethod(API_GET_TAGS, true )
				.build();
		
		_getMessageID = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_MESSAGE_ID, true )
				.build();
		
		_caller = template;
	}
	
	/**
	 * get Request Headers for a context
	 */
	public Map<String,String> getRequestHeaders(Object context) {
		try {		
			// Unchecked cast of whatever getRequestHeaders returns; null if reflection fails.
			return (Map<String,String>) _getRequestHeadersReflector.execute(
				Thread.currentThread().getContextClassLoader(), context, new Object[0][] );
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - getRequestHeaders failed " + e.getLocalizedMessage());
		}		
		return null;
	}	
	
	public String getApiName(int requestType, Object mediatorHttpHandler, Object context) {
		// Looks up the service first, so a failed lookup passes null into the single-argument
		// form.
		return getApiName(getAPIService(requestType, mediatorHttpHandler, context));
	}
	
	public String getApiName(Object service) {
		try {		
			// The service is normally the result of getAPIService.
			return (String)_getAPIName.execute(Thread.currentThread().getContextClassLoader(), service, new Object[0][] );
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - getApiName failed " + e.getLocalizedMessage());
		}		
		return null;
	}	
	
	/**
	 * Get a unique message ID correlation from a message context
	 */
	public String getMessageId(Object context) {
		try {		
			// Read directly from the message context, with no service lookup.
			return (String)_getMessageID.execute(Thread.currentThread().getContextClassLoader(), context, new Object[0][] );
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - getMessageId failed " + e.getLocalizedMessage());
		}		
		return null;
	}

	/**
	 * get the native HTTP URL for the backend
	 */
	public URI getNativeUrlFromContext(int requestType, Object mediatorHttpHandler, Object context)
	{
		// Each call repeats the whole chain of property read, getService, getGatewayAPI and
		// getApiDefinition, so asking for both URI and tags does it twice.
		Object apiDef = getAPIDefinition(requestType, mediatorHttpHandler, context);

		URI url = null;
		try {		
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			
			// Reflect getUri()			
			url = (URI)_getApiUri.execute(cl, apiDef, new Object[0][] );
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - getNativeUrlFromContext failed " + e.getLocalizedMessage());
		}
		// Null when getUri fails.
		return url;
	}

	/**
	 * get the API tags
	 */

	public List<String> tags(int requestType, Object mediatorHttpHandler, Object context)
	{
		// Same lookup chain as getNativeUrlFromContext, ending in getApiTags instead of getUri.
		Object apiDef = getAPIDefinition(requestType, mediatorHttpHandler, context);

		List<String> tags = null;
		try {		
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			
			// Reflect API tags			
			tags = (List<String>)_getApiTags.execute(cl, apiDef, new Object[0][] );
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - tags failed " + e.getLocalizedMessage());
		}
		// Null when getApiTags fails.
		return tags;
	}
	
	/**
	 * get the raw MGW APIDefinition
	 */
	public Object getAPIDefinition(int requestType, Object mediatorHttpHandler, Object context) {
		Object apiDef = null;
		// Both reflective calls share one catch, so a failure in either step leaves apiDef null.
		try {		
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			// Reflect the parent gateway API
			Object apiGateway = _getAPIGateway.execute(cl, getAPIService(requestType, mediatorHttpHandler, context), new Object[0][] );
			
			// Reflect API getDefinition 
			apiDef = _getApiDefinitionReflector.execute(cl, apiGateway, new Object[0][] );
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - getAPIDefinition failed " + e.getLocalizedMessage());
		}
		return apiDef;
		
	}
	
	/**
	 * Get the raw result of the Microgateway getService() call
	 */
	public Object getAPIService(int requestType, Object mediatorHttpHandler, Object context) {
		// Reflect the RestMessageContext
		Object service;
		try {		
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Object[] pparams = new Object[1];
			pparams[0] = PROPERTY_CLIENT_REQUEST_PARTS;
			// Reads client.request.url-parts from the context; that value becomes getService's
			// first argument.
			Object finderMatch = _getPropertyReflector.execute(cl, context, new Object[][]{ pparams });
		
			_caller.getLogger().debug("**JC** - finder is " + finderMatch);
	
			
			// getService takes (ServiceFinderMatch, String), so both arguments go in one inner
			// array of the outer argument array.
			Object[] fparams = new Object[2];
			fparams[0] = finderMatch;
			// requestType indexes reqStrType and must be 0 to 8: 2 gives "POST" and 8 gives
			// "PATCH". Any other value throws ArrayIndexOutOfBoundsException, which this catch
			// does not handle.
			fparams[1] = reqStrType[requestType];
			service = _getServiceReflector.execute(cl, mediatorHttpHandler, new Object[][] { fparams } );
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - getService failed " + e.getLocalizedMessage());
			// Returns null at once, which getApiName and getAPIDefinition pass on.
			return null;
		}	
		
		return service;
	}
	
}
