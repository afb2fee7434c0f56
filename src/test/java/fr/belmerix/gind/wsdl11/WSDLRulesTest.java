/*
 * Loads rules.wsdl from the test classpath and checks how it is read. WSDLDefinitionsManager must
 * find both of its messages, and XSDSchemaManager must give order's children in schema order with
 * their namespaces. XSD2HTML must then print the form fields in that same order, with address's
 * city nested in the data-path.
 */
package fr.belmerix.gind.wsdl11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.utils.xsd2html.XSD2HTML;
import fr.belmerix.gind.xsd.XSDSchemaManager;

import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * How a WSDL's messages and its schema's elements are read, beyond what a code-first service shows:
 * several messages, a type that extends another, an inline type, a ref and a qualified schema.
 */
public class WSDLRulesTest {

	@Test
	public void messagesAndElementsFollowTheSchema() throws Exception {
		GJaxbTDefinitions def = XMLJAXBContext.getInstance().unmarshallDocument(getClass().getResource("/rules.wsdl"), GJaxbTDefinitions.class);
		WSDLDefinitionsManager wsdl = new WSDLDefinitionsManager(new GJaxbTDefinitions[] { def });
		assertNotNull(wsdl.getMessage(new QName("urn:rules", "first")));
		assertNotNull(wsdl.getMessage(new QName("urn:rules", "second")));

		XSDSchemaManager xsd = wsdl.getXSDSchemaManager();
		GJaxbElement order = xsd.getElement(new QName("urn:rules", "order"));
		List<GJaxbElement> children = xsd.getChildElements(order);
		// city is not among order's three children; it is reached through address below.
		assertEquals(3, children.size());
		assertEquals(new QName("urn:rules", "id"), XSDSchemaManager.getQName(children.get(0)));
		assertEquals(new QName("urn:rules", "address"), XSDSchemaManager.getQName(children.get(1)));
		assertEquals(new QName("urn:rules", "note"), XSDSchemaManager.getQName(children.get(2)));
		GJaxbElement city = xsd.getChildElements(children.get(1)).get(0);
		// Unlike order's children, city carries the empty namespace.
		assertEquals(new QName("", "city"), XSDSchemaManager.getQName(city));

		String form = XSD2HTML.getInstance().printHtml(order, "http://localhost/send", Collections.emptyMap(), null);
		int id = form.indexOf("data-path='order/id'"), cityField = form.indexOf("data-path='order/address/city'"), note = form.indexOf("data-path='order/note'");
		// indexOf gives -1 for a missing path, so this chain needs all three fields present and in
		// schema order.
		assertTrue(form, 0 < id && id < cityField && cityField < note);
	}
}
