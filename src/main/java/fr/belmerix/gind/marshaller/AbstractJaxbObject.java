package fr.belmerix.gind.marshaller;

import java.lang.reflect.Method;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Superclass of every class generated from the WSDL and XML Schema schemas: remembers the object
 * that holds it when JAXB unmarshals it.
 */
@XmlTransient
public abstract class AbstractJaxbObject {

	@XmlTransient
	private Object parent = null;

	/**
	 * JAXB calls this itself after filling the object, matching it by name and signature;
	 * XMLJAXBContext also calls it to set the parent again.
	 */
	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		this.parent = parent;
	}

	/**
	 * The object that held this one in the unmarshalled document, null for its root.
	 */
	public Object getParent() {
		return parent;
	}

	/**
	 * The targetNamespace of the nearest owner that has one, this object included.
	 */
	public String findTargetNamespace() {
		Object current = this;
		while (current != null) {
			try {
				// Looked up by reflection, since only some generated classes have
				// getTargetNamespace.
				Method getter = current.getClass().getMethod("getTargetNamespace");
				String tns = (String) getter.invoke(current);
				if (tns != null) {
					return tns;
				}
			} catch (NoSuchMethodException e) {
				// this owner holds no targetNamespace: look further up
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// An owner that is not an AbstractJaxbObject, such as a JAXBElement, ends the walk.
			current = current instanceof AbstractJaxbObject ? ((AbstractJaxbObject) current).getParent() : null;
		}
		return null;
	}
}
