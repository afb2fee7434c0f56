/*
 * Serves an HTML form for calling one WSDL operation. It reads the binding, operation, endpoint
 * address and service from request parameters, then walks the WSDL held by wsdlManager from
 * binding to port type, operation, and input and output messages, and has XSD2HTML render the
 * input element as a form. The form posts to json2soapServletURL and carries the endpoint, SOAP
 * action, service, and request and response element QNames as fixed properties. Any failure is
 * written out as the Error.html page with the escaped message, and with no wsdlManager the
 * response stays empty.
 */
package fr.belmerix.gind.commons.utils.cxf.servlet;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.transport.protocol.soap.binding.SOAPBindingHelper;
import fr.belmerix.gind.utils.xsd2html.PropertyTag;
import fr.belmerix.gind.utils.xsd2html.XSD2HTML;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;

import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTBindingOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTMessage;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTParam;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPortType;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.cxf.transport.http_jetty.JettyHTTPDestination;
import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.eclipse.jetty.server.Request;

public class CXFEditOperationServlet extends JettyHTTPHandler {

	private WSDLDefinitionsManager wsdlManager = null;

	private URL json2soapServletURL = null;

	public CXFEditOperationServlet(final JettyHTTPDestination jhd, final boolean cmExact, WSDLDefinitionsManager wsdlManager,
			URL json2soapServletURL) throws Exception {
		super(jhd, cmExact);
		this.wsdlManager = wsdlManager;
		this.json2soapServletURL = json2soapServletURL;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		PrintWriter out = response.getWriter();
		try {

			// Each parameter is read from its first value; a missing parameter makes the array
			// lookup or QName.valueOf throw, and the catch below turns that into the error page.
			QName bindingQName = QName.valueOf(request.getParameterMap().get("bindingQName")[0]);

			if (bindingQName == null) {
				throw new Exception("bindingQName cannot be null");
			}

			String operation = request.getParameterMap().get("operation")[0];

			if (operation == null) {
				throw new Exception("operation cannot be null");
			}

			String endpointAddress = request.getParameterMap().get("endpointAddress")[0];

			if (endpointAddress == null) {
				throw new Exception("endpointAddress cannot be null");
			}

			QName serviceQName = QName.valueOf(request.getParameterMap().get("serviceQName")[0]);

			if (serviceQName == null) {
				throw new Exception("serviceQName cannot be null");
			}

			// get binding for wsdl:bindingQName
			// get operation node in binding that match name operationName
			if (wsdlManager != null) {
				GJaxbTBindingOperation bindingOp = wsdlManager.getOperationOfBinding(operation, bindingQName);
				String soapAction = SOAPBindingHelper.getSOAPAction(bindingOp);

				GJaxbTPortType itf = wsdlManager.getInterfaceOfBinding(bindingQName);
				// The operation is looked up again on the binding's port type, keyed by that port
				// type's own namespace and name, because the input and output message references
				// belong to the interface operation, not the binding operation.
				GJaxbTOperation op = wsdlManager.getOperationOfInterface(operation, new QName(itf.findTargetNamespace(), itf.getName()));

				GJaxbTParam input = wsdlManager.getInputOfOperation(op);

				GJaxbTMessage inputMsg = wsdlManager.getMessage(input.getMessage());

				// Document/literal style means each message must have exactly one part, so a
				// message with zero parts or with two or more parts is rejected here, and the same
				// check is applied to the output message below.
				if (inputMsg.getPart().size() > 1 || inputMsg.getPart().size() == 0) {
					throw new Exception("Only wsdl in document/litteral mode are supported!!!");
				}
				GJaxbElement inputElmt = wsdlManager.getXSDSchemaManager().getElement(inputMsg.getPart().get(0).getElement());

				GJaxbTParam output = wsdlManager.getOutputOfOperation(op);
				GJaxbTMessage outputMsg = wsdlManager.getMessage(output.getMessage());

				if (outputMsg.getPart().size() > 1 || outputMsg.getPart().size() == 0) {
					throw new Exception("Only wsdl in document/litteral mode are supported!!!");
				}
				wsdlManager.getXSDSchemaManager().getElement(outputMsg.getPart().get(0).getElement());
				
				// Each of the five properties is created with the same true flag next to its
				// value; the request and response element QNames come from the single part of each
				// message checked above.
				String editForm = XSD2HTML.getInstance().printHtml(inputElmt, json2soapServletURL.toString(),
						PropertyTag.createMap(new PropertyTag[] {
											  new PropertyTag(new QName("http://www.emac.gind.fr/", "endpointAddress"), true, endpointAddress),
											  new PropertyTag(new QName("http://www.emac.gind.fr/", "soapAction"), true, soapAction),
											  new PropertyTag(new QName("http://www.emac.gind.fr/", "serviceQName"), true, serviceQName.toString()),
											  new PropertyTag(new QName("http://www.emac.gind.fr/", "elementRequestQName"), true, inputMsg.getPart().get(0).getElement().toString()),
											  new PropertyTag(new QName("http://www.emac.gind.fr/", "elementResponseQName"), true, outputMsg.getPart().get(0).getElement().toString())
						}),
						null);
				out.write(editForm);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// Error.html is loaded from the context class loader and its ${exception}
				// placeholder is replaced by the quoted, escaped message; a URI conversion failure
				// is rethrown as a ServletException.
				out.println(FileUtil.getContents(
						new File(Thread.currentThread().getContextClassLoader().getResource("Error.html").toURI())).replace("${exception}", "\"" + escapeHtml(e.getMessage()) + "\""));
			} catch (URISyntaxException e1) {
				throw new ServletException(e1);
			}
		}
	}

	/**
	 * Escapes HTML-sensitive characters; e.g. a<b becomes a&lt;b. Null passes through as null.
	 */
	static String escapeHtml(String text) {
		// Each of the six characters & < > " ' and backslash becomes an entity; for example 'x' &
		// y turns into &#39;x&#39; &amp; y.
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case '\\': sb.append("&#92;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
