/*
 * Keeps one shared, namespace-aware DocumentBuilderFactory behind a lazily created instance. Each
 * builder is made while holding a lock on that factory, and parse reads a stream with a fresh
 * builder.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DOMUtil {

	private static DOMUtil INSTANCE = null;

	private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	private DOMUtil() {
		factory.setNamespaceAware(true);
	}

	public static synchronized DOMUtil getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DOMUtil();
		}
		return INSTANCE;
	}

	public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		// Every caller of the instance shares the same factory, so builder creation is serialised
		// on it. Each caller then owns the builder it gets back.
		synchronized (factory) {
			return factory.newDocumentBuilder();
		}
	}

	/**
	 * A namespace-aware document read from the stream.
	 */
	public Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		return newDocumentBuilder().parse(in);
	}
}
