/*
 * Builds CXFServer instances and reads typed values out of SOAP headers.
 */
package fr.belmerix.gind.commons.utils.cxf;

import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import org.apache.cxf.headers.Header;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CXFServerHelper {

	private final Logger LOGGER = LoggerFactory.getLogger(CXFServerHelper.class.getName());

	public static <T> Server getService(String baseURL, Class<T> clazz, Object bean, JAXBContext... jaxbContexts) {
		return new CXFServer(baseURL, clazz, bean, jaxbContexts);
	}

	@SuppressWarnings("unchecked")
	public static <T> T findElementInHeader(List<Header> headers, QName qName, Class<T> clazz) {
		for (Header h : headers) {
			if (h.getName().equals(qName)) {

				if (clazz == String.class) {
					Element elmt = (Element) h.getObject();
					return (T) elmt.getTextContent();
				}
				try {
					JAXBElement<T> elmt = (JAXBElement<T>) new JAXBDataBinding(clazz).getContext().createUnmarshaller()
							.unmarshal((Node) h.getObject());
					return elmt.getValue();
				} catch (JAXBException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
