package fr.belmerix.gind.commons.utils.jaxws;

import javax.jws.WebService;

/**
 * Reads the JAX-WS {@link WebService} annotation of a service class.
 */
public class JAXWSHelper {

	/**
	 * The class that carries the web service contract: the endpoint interface named by the
	 * annotation, else the class itself.
	 */
	public static Class<?> getWebServiceClass(Class<?> clazz) {
		WebService ws = clazz.getAnnotation(WebService.class);
		if (ws == null || ws.endpointInterface().isEmpty()) {
			return clazz;
		}
		try {
			// Loaded through the service class's own class loader, so an interface that only that
			// loader can see is still found; the class is also initialized.
			return Class.forName(ws.endpointInterface(), true, clazz.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("endpoint interface not found: " + ws.endpointInterface(), e);
		}
	}

	/**
	 * The serviceName of the annotation, null when unset.
	 */
	public static String getWebServiceName(Class<?> clazz) {
		WebService ws = clazz.getAnnotation(WebService.class);
		return ws == null || ws.serviceName().isEmpty() ? null : ws.serviceName();
	}

	/**
	 * Unlike the other getters, this gives the empty string, not null, both without the annotation
	 * and when no namespace is set.
	 */
	public static String getWebServiceTargetNameSpace(Class<?> clazz) {
		WebService ws = clazz.getAnnotation(WebService.class);
		return ws == null ? "" : ws.targetNamespace();
	}

	/**
	 * The wsdlLocation of the annotation, null when unset.
	 */
	public static String getWebServiceWsdlLocation(Class<?> clazz) {
		WebService ws = clazz.getAnnotation(WebService.class);
		return ws == null || ws.wsdlLocation().isEmpty() ? null : ws.wsdlLocation();
	}
}
