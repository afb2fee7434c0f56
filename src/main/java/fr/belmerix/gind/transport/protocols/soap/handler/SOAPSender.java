/*
 * Wraps a DOM payload in a SOAP 1.1 envelope, lets each interceptor see the envelope, and posts it
 * over HTTP. It then parses the reply and lets the interceptors see it in the same order. The
 * Body's first element is returned as a document of its own, or turned into an exception when it
 * is a Fault. DOMUtil supplies the builders and the parser, and XMLCompactPrinter the bytes that
 * are sent.
 */
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends a payload in a SOAP 1.1 envelope over HTTP and gives back the payload of the answer.
 */
public class SOAPSender {

	public static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * Run in array order on both the request and the response. An empty array sends the envelope
	 * exactly as built.
	 */
	private final SOAPInterceptor[] interceptors;

	public SOAPSender(SOAPInterceptor[] interceptors) {
		this.interceptors = interceptors;
	}

	/**
	 * Posts the payload to the address with that SOAPAction; a SOAP fault in the answer becomes an
	 * exception carrying the fault's text.
	 */
	public Document sendSoapRequest(Document payload, String address, String soapAction) throws Exception {
		// No headers are passed, so the envelope has no Header element unless an interceptor adds
		// one.
		Document request = createSOAPMessageRequest(payload, null);
		for (SOAPInterceptor interceptor : interceptors) {
			interceptor.handleRequest(request);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		// The value is always quoted. A null action is sent as two quotes, that is, an empty
		// action.
		connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(XMLCompactPrinter.print(request).getBytes(StandardCharsets.UTF_8));
		}
		Document response;
		// A SOAP fault comes with an HTTP error status, and its envelope in the error stream.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			// getErrorStream can return null when the server sent no body, so the status is
			// reported instead of parsing nothing.
			if (in == null) {
				throw new Exception("HTTP " + connection.getResponseCode() + " from " + address);
			}
			response = DOMUtil.getInstance().parse(in);
		}
		for (SOAPInterceptor interceptor : interceptors) {
			interceptor.handleResponse(response);
		}
		// This finds the first Body in the SOAP 1.1 envelope namespace anywhere below the root. A
		// reply in another envelope namespace has no Body here and fails.
		Element body = (Element) response.getDocumentElement().getElementsByTagNameNS(SOAP_ENV_NS, "Body").item(0);
		if (body == null) {
			throw new Exception("No SOAP body in the answer of " + address);
		}
		// Whitespace and comments between Body and its content are skipped. A Body with no element
		// child gives null, and the result is an empty document.
		Element content = firstChildElement(body);
		if (content != null && SOAP_ENV_NS.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
			// faultstring is looked up by plain tag name, since SOAP 1.1 puts it in no namespace.
			// Without it, the whole fault's text, codes included, becomes the message.
			Node faultString = content.getElementsByTagName("faultstring").item(0);
			throw new Exception(faultString != null ? faultString.getTextContent() : content.getTextContent());
		}
		Document res = DOMUtil.getInstance().newDocumentBuilder().newDocument();
		if (content != null) {
			// A deep import copies the payload into a new document, detached from the reply
			// envelope.
			res.appendChild(res.importNode(content, true));
		}
		return res;
	}

	/**
	 * A SOAP 1.1 envelope with the payload in its Body, and the headers, when given, in its Header.
	 */
	public static Document createSOAPMessageRequest(Document payload, List<Element> headers) throws ParserConfigurationException {
		Document envelope = DOMUtil.getInstance().newDocumentBuilder().newDocument();
		Element root = envelope.createElementNS(SOAP_ENV_NS, "soapenv:Envelope");
		envelope.appendChild(root);
		// A null list means no Header at all, but an empty list still gives an empty Header.
		if (headers != null) {
			Element header = envelope.createElementNS(SOAP_ENV_NS, "soapenv:Header");
			root.appendChild(header);
			for (Element h : headers) {
				header.appendChild(envelope.importNode(h, true));
			}
		}
		Element body = envelope.createElementNS(SOAP_ENV_NS, "soapenv:Body");
		root.appendChild(body);
		// Only the payload's root element is copied, with all its descendants. The payload
		// document itself is left unchanged.
		body.appendChild(envelope.importNode(payload.getDocumentElement(), true));
		return envelope;
	}

	private static Element firstChildElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}
}
