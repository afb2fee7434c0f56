package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

import org.w3c.dom.Document;

/**
 * Sees, and may change, the SOAP envelopes that a SOAPSender sends and receives.
 */
public interface SOAPInterceptor {

	/**
	 * An exception from either method stops the send and reaches the caller.
	 */
	void handleRequest(Document envelope) throws Exception;

	void handleResponse(Document envelope) throws Exception;
}
