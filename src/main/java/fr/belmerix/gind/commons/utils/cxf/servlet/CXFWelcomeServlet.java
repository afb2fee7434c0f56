/*
 * Routes each request to one of four behaviours, chosen by its target: an HTML admin page listing
 * the registered endpoints and their operations, an operation editor that loads one registered
 * WSDL, a JSON-to-SOAP bridge that loads every registered WSDL the first time it is called, and a
 * fallback that forwards to the Jetty handler whose name equals the target. addService fills the
 * endpoint-to-WSDL map that all branches read. The shared JSON2SOAPServlet keeps its WSDL managers
 * across requests. Any exception is shown through the Error.html template.
 */
package fr.belmerix.gind.commons.utils.cxf.servlet;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.servlet.json2soap.JSON2SOAPServlet;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.transport.http_jetty.JettyHTTPDestination;
import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;

public class CXFWelcomeServlet extends JettyHTTPHandler {

  private URL url = null;
  /**
   * Maps each endpoint to the WSDL location it was registered with; several endpoints may share
   * one location, so values can repeat.
   */
  private Map<EndpointInfo, String> endpoints = new HashMap<EndpointInfo, String>();
  private JSON2SOAPServlet json2soap = null;
  private JettyHTTPDestination jhd = null;
  private JettyHTTPServerEngine engine = null;
  /**
   * Set after the first _json2soap request has loaded every WSDL known at that moment; services
   * added later reach json2soap only through an /editOperation request.
   */
  private boolean allWsdlLoaded = false;

  public CXFWelcomeServlet(JettyHTTPDestination jhd, boolean cmExact, URL welcomeURL, JettyHTTPServerEngine engine) throws Exception {
    super(jhd, cmExact);
    this.url = welcomeURL;
    this.jhd = jhd;
    json2soap = new JSON2SOAPServlet();
    this.engine = engine;
  }

  public URL getUrl() {
    return url;
  }

  /**
   * Branches are tested in order and exactly one runs; a target ending in _ADMIN whose request
   * carries a query string skips the admin page and falls through to the later branches.
   */
  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    try {
      if (target.endsWith("_ADMIN") && baseRequest != null && baseRequest.getQueryString() == null) {
        String msg = "<html><head>" + "  <title>Welcome in jetty server at : " + url + "</title>" + "</head><body>" + "  <h1>Welcome in jetty server at : "
                + url + "</h1>" + "  <div> " + "    </br> " + "    <p>List of exposed endpoints:</p>  " + "    <ol>" + getEndpointsList() + "      </ol>" + "  </div>"
                + "</body></html>";
        response.getWriter().write(msg);
      } else if ("/editOperation".equals(target)) {
        String wsdlLocation = request.getParameter("wsdlLocation");
        if (wsdlLocation == null) {
          throw new Exception("wsdlLocation cannot be null");
        }
        // Only locations already passed to addService are accepted; any other value ends on the
        // error page.
        if (!endpoints.containsValue(wsdlLocation)) {
          throw new Exception("wsdlLocation does not match any exposed endpoint");
        }
        // The location is first looked up as a context class loader resource and is parsed as an
        // absolute URL only when no such resource exists; a malformed value throws and reaches the
        // error page.
        URL wsdl = Thread.currentThread().getContextClassLoader().getResource(wsdlLocation);
        if (wsdl == null) {
          wsdl = new URL(wsdlLocation);
        }
        GJaxbTDefinitions def = XMLJAXBContext.getInstance().unmarshallDocument(wsdl, GJaxbTDefinitions.class);
        WSDLDefinitionsManager wsdlManager = new WSDLDefinitionsManager(new GJaxbTDefinitions[] { def });
        CXFEditOperationServlet editOperation = new CXFEditOperationServlet(jhd, true, wsdlManager, new URL(url.toString() + "_json2soap"));
        editOperation.handle(target, baseRequest, request, response);
        // Runs after the editor has written its response, and registers the manager under the
        // WSDL's target namespace so the bridge can later serve it.
        json2soap.addWSDLDefinitionsManager(def.getTargetNamespace(), wsdlManager);
      } else if (target.endsWith("_json2soap")) {
        if (!allWsdlLoaded) {
          // Tracks the locations parsed in this pass, so a WSDL shared by several endpoints is
          // unmarshalled once.
          List<String> wsdlLocationAlreadyKnown = new ArrayList<String>();
          for (String wsdlLocation : endpoints.values()) {
            if (!wsdlLocationAlreadyKnown.contains(wsdlLocation)) {
              wsdlLocationAlreadyKnown.add(wsdlLocation);
              URL wsdl = Thread.currentThread().getContextClassLoader().getResource(wsdlLocation);
              if (wsdl == null) {
                wsdl = new URL(wsdlLocation);
              }
              GJaxbTDefinitions def = XMLJAXBContext.getInstance().unmarshallDocument(wsdl, GJaxbTDefinitions.class);
              WSDLDefinitionsManager wsdlManager = new WSDLDefinitionsManager(new GJaxbTDefinitions[] { def });
              json2soap.addWSDLDefinitionsManager(def.getTargetNamespace(), wsdlManager);
            }
          }
          allWsdlLoaded = true;
        }
        json2soap.doPost(request, response);
      } else {
        // A top-level handler of another type throws ClassCastException, which the catch below
        // turns into the error page.
        ContextHandlerCollection chc = (ContextHandlerCollection) engine.getServer().getHandler();
        for (Handler h : chc.getHandlers()) {
          if (h instanceof ContextHandler) {
            ContextHandler ch = (ContextHandler) h;
            if (ch.getHandler() instanceof JettyHTTPHandler) {
              JettyHTTPHandler jhh = (JettyHTTPHandler) ch.getHandler();
              // The first context whose JettyHTTPHandler name equals the target handles the
              // request; if none matches, nothing is written and only the buffer is flushed.
              if (jhh.getName().equals(target)) {
                jhh.handle(target, baseRequest, request, response);
                return;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Error.html is read from the class path, and its ${exception} placeholder is replaced by
      // the quoted, HTML-escaped exception message.
      response.getWriter().println(FileUtil.getContents(Thread.currentThread().getContextClassLoader().getResource("Error.html").openStream())
              .replace("${exception}", "\"" + CXFEditOperationServlet.escapeHtml(e.getMessage()) + "\""));
    } finally {
      response.flushBuffer();
    }
  }

  /**
   * Builds the list markup for the admin page: for each endpoint its name, a ?wsdl link on its
   * address, its operation count and one link per binding operation.
   */
  private String getEndpointsList() {
    String res = "";
    for (Map.Entry<EndpointInfo, String> entry : endpoints.entrySet()) {
      res += "\t\t<li><b>Endpoint:</b> " + entry.getKey().getName() + "</li>";
      res += "\t\t\t<ul>";
      res += "\t\t\t<li><b>Description:</b> <a href='" + entry.getKey().getAddress() + "?wsdl' >" + entry.getKey().getAddress() + "?wsdl</a></li>";
      res += "\t\t\t<li><b>Operations (number = " + entry.getKey().getBinding().getOperations().size() + "): </b></li>";
      res += "\t\t\t\t<ol>";
      for (BindingOperationInfo bop : entry.getKey().getBinding().getOperations()) {
        // Each link carries the binding QName, operation local name, endpoint address, service
        // QName and WSDL location; the wsdlLocation value is the one /editOperation later checks
        // against the map.
        res += "\t\t\t\t\t<li><a href='" + url.toString() + "editOperation?bindingQName=" + bop.getBinding().getName() + "&operation=" + bop.getName().getLocalPart()
                + "&endpointAddress=" + entry.getKey().getAddress() + "&serviceQName=" + entry.getKey().getService().getName().toString() + "&wsdlLocation="
                + entry.getValue() + "' >" + bop.getName().getLocalPart() + "</a></li>";
      }
      res += "\t\t\t\t</ol>";
      res += "\t\t\t</ul>";
    }
    return res;
  }

  public void addService(String wsdlLocation, EndpointInfo endpointInfo) {
    // Adding the same EndpointInfo again replaces its WSDL location.
    endpoints.put(endpointInfo, wsdlLocation);
  }
}
