/*
 * Publishes a test SOAP service in namespace NS. Its sleep operation blocks the calling thread for
 * the given milliseconds and echoes them back, and its readHeader operation returns, as a String,
 * a SOAP header of the current request chosen by its local name.
 */
package fr.belmerix.gind.commons.utils.cxf;

import java.util.List;

import javax.annotation.Resource;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceContext;

import org.apache.cxf.headers.Header;

/**
 * A service for the tests: waits, and answers the text of a SOAP header of its request.
 */
@WebService(targetNamespace = Tools.NS)
public interface Tools {

	String NS = "http://tools.gind.belmerix.fr/";

	int sleep(@WebParam(name = "millis") int millis);

	String readHeader(@WebParam(name = "header") String header);

	@WebService(endpointInterface = "fr.belmerix.gind.commons.utils.cxf.Tools", serviceName = "ToolsService", targetNamespace = NS)
	class Impl implements Tools {

		@Resource
		WebServiceContext context;

		@Override
		public int sleep(int millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the requested millis are still returned even when
				// woken early.
				Thread.currentThread().interrupt();
			}
			return millis;
		}

		@Override
		@SuppressWarnings("unchecked")
		public String readHeader(String header) {
			// The JAX-WS runtime injects context through @Resource, and the current request's
			// header list is stored under Header.HEADER_LIST.
			List<Header> headers = (List<Header>) context.getMessageContext().get(Header.HEADER_LIST);
			return CXFServerHelper.findElementInHeader(headers, new QName(NS, header), String.class);
		}
	}
}
