package fr.belmerix.gind.xsd;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;

import gind.org.w3._2001.xmlschema.GJaxbComplexType;
import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.w3._2001.xmlschema.GJaxbExplicitGroup;
import gind.org.w3._2001.xmlschema.GJaxbExtensionType;
import gind.org.w3._2001.xmlschema.GJaxbFormChoice;
import gind.org.w3._2001.xmlschema.GJaxbGroup;
import gind.org.w3._2001.xmlschema.GJaxbSchema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * Looks up the global components of a set of XML schemas, and the content of their elements.
 */
public class XSDSchemaManager {

	private final List<GJaxbSchema> schemas;

	public XSDSchemaManager(List<GJaxbSchema> schemas) {
		this.schemas = schemas;
	}

	/**
	 * The top-level element of that name, null when no schema declares it.
	 */
	public GJaxbElement getElement(QName name) {
		return find(name, GJaxbElement.class);
	}

	/**
	 * The top-level complex type of that name, null when none (a simple or built-in type).
	 */
	public GJaxbComplexType getComplexType(QName name) {
		return find(name, GJaxbComplexType.class);
	}

	private <T> T find(QName name, Class<T> kind) {
		for (GJaxbSchema schema : schemas) {
			// A schema without a targetNamespace holds its components in the empty namespace.
			if (name.getNamespaceURI().equals(schema.getTargetNamespace() == null ? "" : schema.getTargetNamespace())) {
				// Only top-level components are searched.
				for (Object component : schema.getSimpleTypeOrComplexTypeOrGroup()) {
					if (kind.isInstance(component) && name.getLocalPart().equals(nameOf(component))) {
						return kind.cast(component);
					}
				}
			}
		}
		return null;
	}

	private static String nameOf(Object component) {
		if (component instanceof GJaxbElement) {
			return ((GJaxbElement) component).getName();
		}
		// Other kinds of component have no name here, so they never match.
		return component instanceof GJaxbComplexType ? ((GJaxbComplexType) component).getName() : null;
	}

	/**
	 * The element itself, or the top-level element that it refers to.
	 */
	private GJaxbElement resolve(GJaxbElement element) {
		// A ref names a top-level element; null when no schema declares it.
		return element.getRef() != null ? getElement(element.getRef()) : element;
	}

	/**
	 * The elements of the element's content, in the schema's order, following its inline or named
	 * complex type and the base that it extends; empty for a simple content.
	 */
	public List<GJaxbElement> getChildElements(GJaxbElement element) {
		List<GJaxbElement> res = new ArrayList<GJaxbElement>();
		element = resolve(element);
		GJaxbComplexType type = element.getComplexType();
		// An inline complex type wins over the type attribute; a type naming a simple or built-in
		// type finds no complex type, so there are no children.
		if (type == null && element.getType() != null) {
			type = getComplexType(element.getType());
		}
		addElementsOfType(type, res);
		return res;
	}

	private void addElementsOfType(GJaxbComplexType type, List<GJaxbElement> res) {
		if (type == null) {
			return;
		}
		// The base's elements come first, then the extension's own, the order an extended content
		// takes. A built-in base finds no complex type and adds nothing.
		if (type.getComplexContent() != null && type.getComplexContent().getExtension() != null) {
			GJaxbExtensionType ext = type.getComplexContent().getExtension();
			addElementsOfType(getComplexType(ext.getBase()), res);
			addElementsOfGroup(ext.getSequence(), res);
			addElementsOfGroup(ext.getChoice(), res);
			addElementsOfGroup(ext.getAll(), res);
		}
		// Every alternative of a choice is listed, as if all were present.
		addElementsOfGroup(type.getSequence(), res);
		addElementsOfGroup(type.getChoice(), res);
		addElementsOfGroup(type.getAll(), res);
	}

	private void addElementsOfGroup(GJaxbGroup group, List<GJaxbElement> res) {
		if (group == null) {
			return;
		}
		for (Object particle : group.getParticle()) {
			Object value = particle instanceof JAXBElement ? ((JAXBElement<?>) particle).getValue() : particle;
			if (value instanceof GJaxbElement) {
				// Refs are resolved, so the list holds the referenced top-level elements.
				res.add(resolve((GJaxbElement) value));
			} else if (value instanceof GJaxbExplicitGroup) {
				// Nested groups are flattened in place, keeping the schema's order.
				addElementsOfGroup((GJaxbExplicitGroup) value, res);
			}
		}
	}

	/**
	 * The name that the element takes in a document: in its schema's targetNamespace when it is
	 * top-level or qualified (by its form, else by its schema's elementFormDefault), else in none.
	 */
	public static QName getQName(GJaxbElement element) {
		Object parent = element.getParent();
		// Climbs to the schema; a local element sits under a type or group.
		while (parent instanceof AbstractJaxbObject && !(parent instanceof GJaxbSchema)) {
			parent = ((AbstractJaxbObject) parent).getParent();
		}
		GJaxbSchema schema = (GJaxbSchema) parent;
		// Top-level only when its direct parent is the schema itself.
		boolean topLevel = element.getParent() == schema;
		// The element's own form wins over elementFormDefault; e.g. with neither set, a local
		// element comes out unqualified, in no namespace.
		GJaxbFormChoice form = element.getForm() != null ? element.getForm() : schema.getElementFormDefault();
		if (topLevel || form == GJaxbFormChoice.QUALIFIED) {
			return new QName(schema.getTargetNamespace() == null ? "" : schema.getTargetNamespace(), element.getName());
		}
		return new QName("", element.getName());
	}
}
