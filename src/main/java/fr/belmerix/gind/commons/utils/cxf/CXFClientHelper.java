package fr.belmerix.gind.commons.utils.cxf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

/**
 * CXF helper to generate client from JAX-WS WebService annotated interface.
 */
public class CXFClientHelper {

	/**
	 * Set the timeout (in millisecond) of a particular web service client.
	 * 
	 * @param timeout the timeout
	 * @param port    the port
	 */
	public static void setTimeout(int timeout, Object port) {

		// set timeout

		Client client = ClientProxy.getClient(port);
		// The cast assumes the client uses an HTTP transport; any other conduit throws
		// ClassCastException here.
		HTTPConduit http = (HTTPConduit) client.getConduit();

		HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();

		// The same value serves as both connect and receive timeout; CXF treats 0 as no timeout.
		httpClientPolicy.setConnectionTimeout(timeout);
		httpClientPolicy.setReceiveTimeout(timeout);

		// A fresh policy replaces any existing one, so other policy settings previously set on
		// this conduit are dropped.
		http.setClient(httpClientPolicy);
	}

	/**
	 * Add interceptors on input stream.
	 * 
	 * @param port         the port
	 * @param interceptors interceptors
	 */
	@SafeVarargs
	public static void addInterceptors(Object port, AbstractPhaseInterceptor<? extends Message>... interceptors) {

		Client client = ClientProxy.getClient(port);
		// Interceptors are appended to the inbound chain only; outbound traffic is unaffected.
		// Adding the same interceptor twice is not prevented.
		client.getInInterceptors().addAll(Arrays.asList(interceptors));

	}

	/**
	 * Check if the web service client contains an interceptor of given class.
	 * 
	 * @param port where check for the interceptor
	 * @param interceptorClass  the interceptor class
	 * @return return true if the interceptor class is present false instead.
	 */
	public static boolean hasInterceptor(Object port, Class<?> interceptorClass) {

		Client client = ClientProxy.getClient(port);

		// look for an input interceptor of given class
		for (Interceptor<? extends Message> interceptor : client.getInInterceptors()) {
			// isInstance also matches subclasses of the given class.
			if (interceptorClass.isInstance(interceptor)) {

				return true;
			}
		}
		return false;
	}

	/**
	 * Remove the different interceptors of given type on the port.
	 * 
	 * @param interceptorsClass
	 *            class of interceptors to remove.
	 */
	@SafeVarargs
	public static void removeInterceptors(Object port, Class<?>... interceptorsClass) {

		Client client = ClientProxy.getClient(port);

		// Matches are collected first and removed afterwards, because removing while iterating the
		// live interceptor list would fail.
		List<Interceptor<? extends Message>> interceptorsFound = new ArrayList<Interceptor<? extends Message>>();

		// get all inputs interceptors and remove all of given class
		for (Class<?> interceptorClass : interceptorsClass) {
			for (Interceptor<? extends Message> interceptor : client.getInInterceptors()) {
				if (interceptorClass.isInstance(interceptor)) {
					interceptorsFound.add(interceptor);
				}
			}
		}

		// remove all interceptors in list
		for (Interceptor<? extends Message> interceptorToRemove : interceptorsFound) {
			// An interceptor matched by several of the given classes is listed more than once;
			// later removals of it are simply no-ops.
			client.getInInterceptors().remove(interceptorToRemove);
		}
	}

	/**
	 * Add some properties into the SOAP Context.
	 * 
	 * @param port the port
	 * @param key the key 
	 * @param value  the value
	 */
	public static void addPropertyInContext(Object port, String key, Object value) {

		Client client = ClientProxy.getClient(port);
		// The value is put in both request and response contexts, so it is visible on either side
		// of the exchange.
		client.getRequestContext().put(key, value);
		client.getResponseContext().put(key, value);

	}

	/**
	 * Active thread local request context on the client.
	 * 
	 * @param port the port
	 * @param active the active flag
	 */
	public static void activeThreadLocal(Object port, boolean active) {

		Client client = ClientProxy.getClient(port);
		// When true, request context changes apply only to the calling thread, so one proxy can be
		// shared across threads with per-thread properties.
		client.setThreadLocalRequestContext(active);

	}

	/**
	 * Get the client of related services.
	 * 
	 * @param fullURL the full url endpoint with /servicename at the end
	 * @param clazz   the service class
	 * @param <T>     the service type
	 * @param context the context to instanciate the client
	 * @return the port
	 */
	public static <T> T getClient(String fullURL, Class<T> clazz, JAXBContext... context) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setAddress(fullURL);
		factory.setServiceClass(clazz);
		JAXBDataBinding dataBinding = null;
		// Only the first context is used; extra ones are ignored, and a null first entry falls
		// back to a default binding.
		if (context.length > 0 && context[0] != null) {
			dataBinding = new JAXBDataBinding(context[0]);
		} else {
			dataBinding = new JAXBDataBinding();
		}
		factory.setDataBinding(dataBinding);
		Object client = factory.create();
		// cast never fails in practice because the factory built the proxy for this same class.
		return clazz.cast(client);
	}
}
