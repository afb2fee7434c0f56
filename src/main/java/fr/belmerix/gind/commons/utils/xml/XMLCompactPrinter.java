/*
 * Serialises a DOM node to a string through an identity Transformer, with no XML declaration and
 * no indentation.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XMLCompactPrinter {

	/**
	 * The node as XML on one line, with no declaration and no added indentation.
	 */
	public static String print(Node node) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		StringWriter out = new StringWriter();
		// The source may be a whole Document, a single element or any other node. The output
		// collects in memory, so the full text is held at once.
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}
}
