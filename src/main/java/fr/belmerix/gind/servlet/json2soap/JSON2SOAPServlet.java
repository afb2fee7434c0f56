/*
 * Takes a posted JSON body and finds the registered WSDL whose schemas declare the requested
 * top-level element. It builds that element as a DOM payload by walking the schema's child
 * elements alongside the JSON, then sends it as a SOAP request. The JSON supplies
 * elementRequestQName, endpointAddress, an optional soapAction, and the element's content under
 * its local name. The answer's payload is written back as compact XML. Any failure, including an
 * element that no WSDL declares, becomes a ServletException.
 */
package fr.belmerix.gind.servlet.json2soap;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;
import fr.belmerix.gind.xsd.XSDSchemaManager;

import gind.org.w3._2001.xmlschema.GJaxbElement;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns the JSON that a form of XSD2HTML posts into the SOAP request that it stands for, sends it,
 * and answers with the payload of the service's response.
 */
public class JSON2SOAPServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by targetNamespace, so adding a second manager for the same namespace replaces the
	 * first.
	 */
	private final Map<String, WSDLDefinitionsManager> wsdlManagerMap = Collections.synchronizedMap(new HashMap<String, WSDLDefinitionsManager>());

	public void addWSDLDefinitionsManager(String targetNamespace, WSDLDefinitionsManager wsdlManager) {
		wsdlManagerMap.put(targetNamespace, wsdlManager);
	}

	public Map<String, WSDLDefinitionsManager> getWsdlManagerMap() {
		return wsdlManagerMap;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			JSONObject json = new JSONObject(FileUtil.getContents(request.getInputStream()));
			// QName.valueOf reads the {namespace}local form, so {urn:a}Order gives local part
			// Order in urn:a, while a bare Order has no namespace.
			QName elementQName = QName.valueOf(json.getString("elementRequestQName"));
			// Managers are tried in the map's iteration order, and the first whose schemas declare
			// the element wins. Its schemas are then used for the whole build.
			for (WSDLDefinitionsManager wsdlManager : wsdlManagerMap.values()) {
				XSDSchemaManager schemas = wsdlManager.getXSDSchemaManager();
				GJaxbElement element = schemas.getElement(elementQName);
				if (element != null) {
					Document payload = DOMUtil.getInstance().newDocumentBuilder().newDocument();
					// The root's content comes from the JSON key equal to the element's local
					// part. When that key is absent, opt gives null and the root is built empty.
					payload.appendChild(createElement(payload, schemas, element, json.opt(elementQName.getLocalPart())));
					// A sender with no interceptors. When the JSON has no soapAction, optString
					// gives an empty string, which is sent as the action.
					Document answer = new SOAPSender(new SOAPInterceptor[] {}).sendSoapRequest(payload, json.getString("endpointAddress"),
							json.optString("soapAction"));
					response.setContentType("text/xml; charset=UTF-8");
					response.getWriter().write(XMLCompactPrinter.print(answer));
					return;
				}
			}
			throw new Exception("No known WSDL declares the element " + elementQName);
		} catch (Exception e) {
			throw new ServletException(e.getMessage(), e);
		}
	}

	/**
	 * The element with its children in the schema's order; a child that the JSON leaves out is left
	 * out too.
	 */
	private Element createElement(Document doc, XSDSchemaManager schemas, GJaxbElement element, Object value) {
		QName name = XSDSchemaManager.getQName(element);
		// A namespaced name gets the fixed prefix tns. An unqualified name is created with no
		// namespace, as the local elements of an unqualified schema are.
		Element res = name.getNamespaceURI().isEmpty() ? doc.createElementNS(null, name.getLocalPart())
				: doc.createElementNS(name.getNamespaceURI(), "tns:" + name.getLocalPart());
		List<GJaxbElement> children = schemas.getChildElements(element);
		if (children.isEmpty()) {
			// A leaf takes the text of its JSON value, so the number 3 becomes the text 3.
			if (value != null) {
				res.setTextContent(value.toString());
			}
			return res;
		}
		// A complex element whose value is not an object, such as a plain string, is treated as
		// empty, so none of its children are built. Children are appended in schema order,
		// whatever order the JSON keys come in.
		JSONObject content = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
		for (GJaxbElement child : children) {
			if (content.has(child.getName())) {
				res.appendChild(createElement(doc, schemas, child, content.get(child.getName())));
			}
		}
		return res;
	}
}
