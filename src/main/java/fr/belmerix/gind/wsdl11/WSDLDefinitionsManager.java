/*
 * Holds several WSDL definitions and finds bindings, port types, operations and messages in them
 * by qualified name. Each lookup scans the top-level elements of all definitions in array order
 * and returns the first match. A component's namespace is taken from the nearest owner that has a
 * targetNamespace. The schemas in the types sections are gathered once, at construction, into a
 * single XSDSchemaManager handed to every caller.
 */
package fr.belmerix.gind.wsdl11;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.xsd.XSDSchemaManager;

import gind.org.w3._2001.xmlschema.GJaxbSchema;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTBinding;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTBindingOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTMessage;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTParam;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPortType;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * Looks up the components of a set of WSDL 1.1 definitions by their qualified names.
 */
public class WSDLDefinitionsManager {

	private final GJaxbTDefinitions[] definitions;

	private final XSDSchemaManager xsdSchemaManager;

	public WSDLDefinitionsManager(GJaxbTDefinitions[] definitions) {
		// components reads this array, so it must be set before the schemas are gathered.
		this.definitions = definitions;
		List<GJaxbSchema> schemas = new ArrayList<GJaxbSchema>();
		for (GJaxbTTypes types : components(GJaxbTTypes.class)) {
			for (Object any : types.getAny()) {
				// Only the children of types that unmarshalled to schema objects are kept. Any
				// other extension content is ignored.
				if (any instanceof GJaxbSchema) {
					schemas.add((GJaxbSchema) any);
				}
			}
		}
		xsdSchemaManager = new XSDSchemaManager(schemas);
	}

	private <T> List<T> components(Class<T> kind) {
		List<T> res = new ArrayList<T>();
		for (GJaxbTDefinitions def : definitions) {
			for (Object child : def.getTopLevelElements()) {
				// A top-level child may come wrapped in a JAXBElement or bare, so it is unwrapped
				// before the type test.
				Object value = child instanceof JAXBElement ? ((JAXBElement<?>) child).getValue() : child;
				if (kind.isInstance(value)) {
					res.add(kind.cast(value));
				}
			}
		}
		return res;
	}

	private <T> T find(QName name, Class<T> kind, Function<T, String> nameOf) {
		for (T component : components(kind)) {
			// The cast assumes each component extends AbstractJaxbObject. A missing namespace is
			// compared as the empty string, so it matches a QName built without one.
			String tns = ((AbstractJaxbObject) component).findTargetNamespace();
			if (name.getNamespaceURI().equals(tns == null ? "" : tns) && name.getLocalPart().equals(nameOf.apply(component))) {
				return component;
			}
		}
		return null;
	}

	public GJaxbTBindingOperation getOperationOfBinding(String operation, QName bindingQName) {
		GJaxbTBinding binding = find(bindingQName, GJaxbTBinding.class, GJaxbTBinding::getName);
		if (binding != null) {
			for (GJaxbTBindingOperation op : binding.getOperation()) {
				// Operations are matched by local name only, and the first match wins.
				if (op.getName().equals(operation)) {
					return op;
				}
			}
		}
		return null;
	}

	public GJaxbTPortType getInterfaceOfBinding(QName bindingQName) {
		GJaxbTBinding binding = find(bindingQName, GJaxbTBinding.class, GJaxbTBinding::getName);
		// The binding's type attribute names its port type, so a binding leads to its interface in
		// two lookups. The result is null if either lookup fails.
		return binding == null ? null : find(binding.getType(), GJaxbTPortType.class, GJaxbTPortType::getName);
	}

	public GJaxbTOperation getOperationOfInterface(String operation, QName portTypeQName) {
		GJaxbTPortType portType = find(portTypeQName, GJaxbTPortType.class, GJaxbTPortType::getName);
		if (portType != null) {
			for (GJaxbTOperation op : portType.getOperation()) {
				if (op.getName().equals(operation)) {
					return op;
				}
			}
		}
		return null;
	}

	public GJaxbTParam getInputOfOperation(GJaxbTOperation operation) {
		return getParam(operation, "input");
	}

	public GJaxbTParam getOutputOfOperation(GJaxbTOperation operation) {
		return getParam(operation, "output");
	}

	private static GJaxbTParam getParam(GJaxbTOperation operation, String kind) {
		// An operation's input and output come as JAXBElements that differ only by element name.
		// The first one with the requested local name is returned, or null when the operation has
		// none.
		for (JAXBElement<?> child : operation.getRest()) {
			if (child.getName().getLocalPart().equals(kind)) {
				return (GJaxbTParam) child.getValue();
			}
		}
		return null;
	}

	public GJaxbTMessage getMessage(QName messageQName) {
		return find(messageQName, GJaxbTMessage.class, GJaxbTMessage::getName);
	}

	public XSDSchemaManager getXSDSchemaManager() {
		return xsdSchemaManager;
	}
}
