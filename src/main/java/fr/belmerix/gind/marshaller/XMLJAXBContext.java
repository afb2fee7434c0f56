package fr.belmerix.gind.marshaller;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

/**
 * One JAXB context for the WSDL 1.1 and XML Schema classes, so that the schemas inside a WSDL's
 * types come back as objects too.
 */
public class XMLJAXBContext {

	private static XMLJAXBContext INSTANCE = null;

	private final JAXBContext context;

	private XMLJAXBContext() throws JAXBException {
		// Both packages, separated by a colon, in one context, so schemas found as extension
		// content of WSDL types unmarshal as GJaxbSchema objects.
		context = JAXBContext.newInstance("gind.org.xmlsoap.schemas.wsdl:gind.org.w3._2001.xmlschema", XMLJAXBContext.class.getClassLoader());
	}

	public static synchronized XMLJAXBContext getInstance() throws JAXBException {
		if (INSTANCE == null) {
			INSTANCE = new XMLJAXBContext();
		}
		return INSTANCE;
	}

	/**
	 * The document at that address, read as a T.
	 */
	public <T> T unmarshallDocument(URL url, Class<T> clazz) throws JAXBException, IOException {
		try (InputStream in = url.openStream()) {
			// The URL is the system id, so relative references in the document resolve against it.
			StreamSource source = new StreamSource(in, url.toString());
			// A new unmarshaller on each call, since an Unmarshaller is not thread-safe; the
			// JAXBContext is shared.
			Unmarshaller unmarshaller = context.createUnmarshaller();
			// An object held in a JAXBElement is told that element as its parent: give it the
			// element's owner instead.
			unmarshaller.setListener(new Unmarshaller.Listener() {
				@Override
				public void afterUnmarshal(Object target, Object parent) {
					if (target instanceof JAXBElement && ((JAXBElement<?>) target).getValue() instanceof AbstractJaxbObject) {
						((AbstractJaxbObject) ((JAXBElement<?>) target).getValue()).afterUnmarshal(unmarshaller, parent);
					}
				}
			});
			// The declared type, clazz, is used whatever the root element's name is.
			T res = unmarshaller.unmarshal(source, clazz).getValue();
			// The root is told the JAXBElement that wraps it: it has no parent.
			if (res instanceof AbstractJaxbObject) {
				((AbstractJaxbObject) res).afterUnmarshal(unmarshaller, null);
			}
			return res;
		}
	}
}
