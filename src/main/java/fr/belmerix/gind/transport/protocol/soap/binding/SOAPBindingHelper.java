/*
 * Reads the soapAction attribute from a binding operation's soap:operation extension element.
 */
package fr.belmerix.gind.transport.protocol.soap.binding;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTBindingOperation;

import org.w3c.dom.Element;

public class SOAPBindingHelper {

	/**
	 * The soapAction of the operation's soap:operation (SOAP 1.1 or 1.2 binding), null without one.
	 */
	public static String getSOAPAction(GJaxbTBindingOperation operation) {
		for (Object ext : operation.getAny()) {
			// The namespace prefix test matches both the SOAP 1.1 and SOAP 1.2 binding namespaces.
			// String.valueOf turns a null namespace into the text null, so it never matches. An
			// absent attribute gives an empty string.
			if (ext instanceof Element && "operation".equals(((Element) ext).getLocalName())
					&& String.valueOf(((Element) ext).getNamespaceURI()).startsWith("http://schemas.xmlsoap.org/wsdl/soap")) {
				return ((Element) ext).getAttribute("soapAction");
			}
		}
		return null;
	}
}
