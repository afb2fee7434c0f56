/*
 * Wraps a CXF JAX-WS server factory for one service bean. The constructor works out the service
 * QName, WSDL location and address from the class's web service annotations through JAXWSHelper,
 * but the endpoint itself is only built in start. A JAXB context, given at construction or through
 * setJaxbContext, must be set before start, which reads it once to pick the data binding. Until
 * start runs, getAddress returns null, isStopped returns false and stop does nothing.
 */
package fr.belmerix.gind.commons.utils.cxf;

import fr.belmerix.gind.commons.utils.jaxws.JAXWSHelper;

import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.namespace.QName;

import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CXFServer implements Server {

    private static final Logger LOG = LoggerFactory.getLogger(CXFServer.class.getName());

    private org.apache.cxf.endpoint.Server server = null;

    private JaxWsServerFactoryBean sf = null;

    private QName serviceQName = null;

    private String wsdlLocation = null;

    private JAXBContext jaxContext = null;

    public CXFServer(String address, Class<?> clazz, Object bean, JAXBContext... jaxbContexts) {
	Class<?> wsClass = JAXWSHelper.getWebServiceClass(clazz);
	String serviceName = JAXWSHelper.getWebServiceName(clazz);
	// Falls back to the class's simple name when no service name is found, so the QName always
	// gets a non-null local part.
	if (serviceName == null) {
	    serviceName = clazz.getSimpleName();
	}
	String targetNamespace = JAXWSHelper.getWebServiceTargetNameSpace(wsClass);
	serviceQName = new QName(targetNamespace, serviceName);
	sf = new JaxWsServerFactoryBean();
	if (jaxbContexts != null && jaxbContexts.length > 0 && jaxbContexts[0] != null) {
	    jaxContext = jaxbContexts[0];
	}
	sf.setServiceBean(bean);
	String wsdlPath = JAXWSHelper.getWebServiceWsdlLocation(clazz);
	if (wsdlPath != null) {
	    // A path such as classpath:wsdl/a.wsdl is looked up as wsdl/a.wsdl on the context class
	    // loader; if it is found, the resolved URL string is kept, otherwise the path is kept
	    // exactly as given.
	    URL wsdlUrl = Thread.currentThread().getContextClassLoader().getResource(wsdlPath.replace("classpath:", ""));
	    wsdlLocation = wsdlPath;
	    if (wsdlUrl != null) {
		wsdlLocation = wsdlUrl.toString();
	    }
	}
	sf.setAddress(address);
	sf.setServiceClass(wsClass);
    }

    @Override
    public void stop() {
	if (server != null) {
	    server.stop();
	}
    }

    public void setJaxbContext(JAXBContext jaxContext) {
	this.jaxContext = jaxContext;
    }

    @Override
    public void start(ClassLoader... cl) {

	// Only the first class loader is used, and it is registered on the bus before create so it is
	// in place when the endpoint is built.
	if (cl.length > 0 && cl[0] != null) {
	    sf.getBus().setExtension(cl[0], ClassLoader.class);
	}
	if (jaxContext != null) {
	    sf.setDataBinding(new JAXBDataBinding(jaxContext));
	} else {
	    sf.setDataBinding(new JAXBDataBinding());
	}
	server = sf.create();

	LOG.debug("web service created!!!");
    }

    @Override
    public QName getServiceQName() {
	return serviceQName;
    }

    @Override
    public String getAddress() {
	if (server != null) {
	    return server.getEndpoint().getEndpointInfo().getAddress();
	}
	return null;
    }

    @Override
    public boolean isStopped() {
	return server != null && !server.isStarted();
    }

    @Override
    public String getWsdlLocation() {
	return wsdlLocation;
    }

    /**
     * Needs start to have run first, since server stays null until then.
     */
    public Endpoint getEndpoint() {
	return server.getEndpoint();
    }

    public org.apache.cxf.endpoint.Server getServer() {
	return server;
    }

}
