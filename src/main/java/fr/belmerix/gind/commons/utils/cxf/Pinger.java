/*
 * Sends a ping element as a SOAP request to the given address, with the ping SOAP action and no
 * interceptors, and returns all the text under the response's root element; any send or parse
 * failure reaches the caller.
 */
package fr.belmerix.gind.commons.utils.cxf;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;

public class Pinger {

    public static String ping(String address) throws Exception {
	SOAPSender sender = new SOAPSender(new SOAPInterceptor[] {});
	String msg = "<gind:ping xmlns:gind='http://www.emac.gind.fr/ping' />";
	Document response = sender.sendSoapRequest(DOMUtil.getInstance().parse(new ByteArrayInputStream(msg.getBytes())), address,
		"http://www.emac.gind.fr/ping");
	return response.getDocumentElement().getTextContent();
    }

}
