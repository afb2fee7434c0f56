/*
 * Builds an HTML page for a schema element. It writes one input per property, then nested
 * fieldsets and text inputs that follow the element's child elements as the schema manager
 * resolves them. Each input carries a data-path of slash-joined names, and the embedded script
 * folds those paths into a nested JSON object. The script posts that object to the form's action
 * and shows the reply text in the answer block. When no schema manager is given, one is built from
 * the document that holds the element.
 */
package fr.belmerix.gind.utils.xsd2html;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;
import fr.belmerix.gind.xsd.XSDSchemaManager;

import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.w3._2001.xmlschema.GJaxbSchema;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Writes an HTML form for an element of an XML schema; the form posts its values as JSON: the
 * properties by their local names, and the element as an object of its children by name.
 */
public class XSD2HTML {

	private static final XSD2HTML INSTANCE = new XSD2HTML();

	/**
	 * For each form control with a data-path, the script walks or creates one object per path
	 * segment and sets the last segment to the control's value. Every value is a string, and an
	 * empty field still sends an empty string. For example, paths Order/id and Order/item give
	 * {Order: {id: .., item: ..}}. Returning false stops the browser's own submit.
	 */
	private static final String SCRIPT = "<script>\n"
			+ "function send(form) {\n"
			+ "  var json = {};\n"
			+ "  for (var i = 0; i < form.elements.length; i++) {\n"
			+ "    var path = form.elements[i].getAttribute('data-path');\n"
			+ "    if (!path) continue;\n"
			+ "    var keys = path.split('/'), o = json;\n"
			+ "    for (var k = 0; k < keys.length - 1; k++) o = o[keys[k]] = o[keys[k]] || {};\n"
			+ "    o[keys[keys.length - 1]] = form.elements[i].value;\n"
			+ "  }\n"
			+ "  fetch(form.action, {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(json)})\n"
			+ "    .then(function (r) { return r.text(); })\n"
			+ "    .then(function (t) { document.getElementById('answer').textContent = t; });\n"
			+ "  return false;\n"
			+ "}\n"
			+ "</script>\n";

	public static XSD2HTML getInstance() {
		return INSTANCE;
	}

	/**
	 * The page with the form for the element; schemas is where its types are looked up, null for
	 * the schemas of the document that holds the element.
	 */
	public String printHtml(GJaxbElement element, String actionURL, Map<QName, PropertyTag> properties, XSDSchemaManager schemas) {
		// With null, the schemas come from the WSDL or schema document the element was
		// unmarshalled from.
		if (schemas == null) {
			schemas = schemasAround(element);
		}
		StringBuilder html = new StringBuilder("<html><head><title>").append(escape(element.getName())).append("</title>\n").append(SCRIPT)
				.append("</head><body>\n<h1>").append(escape(element.getName())).append("</h1>\n<form method='post' action='")
				.append(escape(actionURL)).append("' onsubmit='return send(this)'>\n");
		for (PropertyTag property : properties.values()) {
			String name = escape(property.getName().getLocalPart());
			// A property's path is its bare local name, so it lands at the top level of the JSON
			// beside the element's object. Its namespace is dropped.
			String input = "<input type='" + (property.isHidden() ? "hidden" : "text") + "' name='" + name + "' data-path='" + name + "' value='"
					+ escape(property.getValue()) + "'/>";
			html.append(property.isHidden() ? input : "<label>" + name + " " + input + "</label><br/>").append('\n');
		}
		printElement(schemas, element, "", html);
		html.append("<input type='submit' value='Send'/>\n</form>\n<pre id='answer'></pre>\n</body></html>");
		return html.toString();
	}

	private void printElement(XSDSchemaManager schemas, GJaxbElement element, String parentPath, StringBuilder html) {
		String name = escape(element.getName());
		// The root's path is its name alone, and each child adds /name, so a leaf two levels down
		// gets a path such as Order/item/id.
		String path = parentPath + name;
		List<GJaxbElement> children = schemas.getChildElements(element);
		// An element with no child elements becomes a single text input. This covers a simple type
		// and a named type the manager cannot find.
		if (children.isEmpty()) {
			html.append("<label>").append(name).append(" <input type='text' name='").append(path).append("' data-path='").append(path)
					.append("'/></label><br/>\n");
			return;
		}
		html.append("<fieldset><legend>").append(name).append("</legend>\n");
		for (GJaxbElement child : children) {
			printElement(schemas, child, path + "/", html);
		}
		html.append("</fieldset>\n");
	}

	private static XSDSchemaManager schemasAround(GJaxbElement element) {
		// Climbs the parent links set during unmarshalling up to the object at the top, which is
		// the root of the document.
		Object root = element;
		while (root instanceof AbstractJaxbObject && ((AbstractJaxbObject) root).getParent() != null) {
			root = ((AbstractJaxbObject) root).getParent();
		}
		// A WSDL root gives the schemas inside its types, and a schema root gives just that
		// schema. Anything else gives a manager with no schemas, so named types cannot be
		// resolved.
		if (root instanceof GJaxbTDefinitions) {
			return new WSDLDefinitionsManager(new GJaxbTDefinitions[] { (GJaxbTDefinitions) root }).getXSDSchemaManager();
		}
		return new XSDSchemaManager(root instanceof GJaxbSchema ? Collections.singletonList((GJaxbSchema) root) : Collections.<GJaxbSchema> emptyList());
	}

	private static String escape(String text) {
		// The ampersand is replaced first, so the entities added after it are not escaped twice. A
		// null text becomes empty.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}
}
