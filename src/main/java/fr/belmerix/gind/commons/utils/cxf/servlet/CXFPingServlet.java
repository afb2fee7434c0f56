/*
 * Answers liveness pings on a Jetty endpoint and forwards other requests to the CXF handler
 * registered under the request's target. A ping is a target ending in PING with no query string: a
 * non-empty body gets a SOAP-wrapped alive response, and an empty one gets a small HTML page
 * naming url. Other targets are matched against the names of JettyHTTPHandler instances inside the
 * engine's ContextHandlerCollection. Failures produce Error.html with the escaped message, and the
 * response buffer is flushed on every path.
 */
package fr.belmerix.gind.commons.utils.cxf.servlet;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.transport.http_jetty.JettyHTTPDestination;
import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.w3c.dom.Document;

public class CXFPingServlet extends JettyHTTPHandler {

    private URL url = null;

    private JettyHTTPDestination jhd = null;

    private JettyHTTPServerEngine engine = null;

    /**
     * The attribute key is prefixed with the class name to keep it apart from other attributes on
     * the same request.
     */
    private static final String SEEN = CXFPingServlet.class.getName() + ".seen";

    public CXFPingServlet(final JettyHTTPDestination jhd, final boolean cmExact, URL welcomeURL, JettyHTTPServerEngine engine) {
	super(jhd, cmExact);
	url = welcomeURL;
	this.jhd = jhd;
	this.engine = engine;
    }

    public URL getUrl() {
	return url;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	try {
	    // A request that this servlet has already seen is not treated as a ping but dispatched
	    // straight to the handler named by the target. Jetty reuses its Request objects, so the
	    // mark is an attribute of the request, not the object itself.
	    if (request.getAttribute(SEEN) == null) {
		// For example, /svc/PING is treated as a ping, while /svc/PING?wsdl has a query string and
		// is forwarded like any other target.
		if (target.endsWith("PING") && baseRequest != null && baseRequest.getQueryString() == null) {
		    String requestString = null;
		    if (request.getInputStream() != null) {
			// The body is read in full as UTF-8, but only whether it is blank decides between the
			// SOAP and the HTML answer; its content is not parsed.
			requestString = IOUtils.toString(request.getInputStream(), "UTF-8");
		    }
		    String msg = null;
		    if (requestString != null && !requestString.trim().isEmpty()) {
			msg = "<gind:pingReponse xmlns:gind='http://www.emac.gind.fr/ping' >I am alive!!!</gind:pingReponse>";

			Document soapResponse = SOAPSender.createSOAPMessageRequest(DOMUtil.getInstance().parse(new ByteArrayInputStream(msg.getBytes())), null);
			msg = XMLCompactPrinter.print(soapResponse);
			response.setContentType("application/soap+xml; charset=utf-8");
		    } else {
			msg = "<html>" + "<head>" + "  <title>Ping service at : " + url + "</title>" + "</head>" + "<body>" + "  <h1>Ping server at : "
				+ url + "</h1>" + "  <div> " + "    </br>" + "     <p>I'm alive!!!!</p>" + "  </div>" + "</body>" + "</html>";
		    }
		    response.getWriter().write(msg);
		} else {
		    // Casts the server's root handler to ContextHandlerCollection; only the first handler
		    // whose name equals the target exactly is called, and when none matches this branch
		    // writes nothing.
		    ContextHandlerCollection chc = (ContextHandlerCollection) engine.getServer().getHandler();
		    for (Handler h : chc.getHandlers()) {
			if (h instanceof ContextHandler) {
			    ContextHandler ch = (ContextHandler) h;
			    if (ch.getHandler() instanceof JettyHTTPHandler) {
				JettyHTTPHandler jhh = (JettyHTTPHandler) ch.getHandler();
				if (jhh.getName().equals(target)) {
				    jhh.handle(target, baseRequest, request, response);
				    break;
				}
			    }
			}
		    }
		}
	    } else {
		ContextHandlerCollection chc = (ContextHandlerCollection) engine.getServer().getHandler();
		for (Handler h : chc.getHandlers()) {
		    if (h instanceof ContextHandler) {
			ContextHandler ch = (ContextHandler) h;
			if (ch.getHandler() instanceof JettyHTTPHandler) {
			    JettyHTTPHandler jhh = (JettyHTTPHandler) ch.getHandler();
			    if (jhh.getName().equals(target)) {
				jhh.handle(target, baseRequest, request, response);
				break;
			    }
			}
		    }
		}
	    }
	    // Marked so that a re-entrant call for this request skips ping handling.
	    request.setAttribute(SEEN, Boolean.TRUE);
	} catch (Exception e) {
	    e.printStackTrace();
	    // Returning from the catch still runs the finally block, so the error page is flushed as
	    // well.
	    response.getWriter().println(FileUtil.getContents(Thread.currentThread().getContextClassLoader().getResource("Error.html").openStream()).replace("${exception}",
		    "\"" + escapeHtml(e.getMessage()) + "\""));
	    return;
	} finally {
	    response.flushBuffer();
	}
    }

    private static String escapeHtml(String text) {
	// Same six-character escaping as in CXFEditOperationServlet; for example, a>b becomes a&gt;b.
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
