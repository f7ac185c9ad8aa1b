package com.brilabex.common.utils;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers. Every parser made here loads no external DTD or entity: external entities are
 * off, and any entity still asked for resolves to empty text through GenericEntityResolver.
 */
@BrilabexExtensionApiClass(since = { 6, 6 })
public final class XMLUtilities {

	private static final DocumentBuilderFactory FACTORY = createFactory();

	private XMLUtilities() {
	}

	private static DocumentBuilderFactory createFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("XML parser does not support secure processing", e);
		}
		factory.setXIncludeAware(false);
		return factory;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilder builder;
		// DocumentBuilderFactory is not guaranteed to be thread-safe.
		synchronized (FACTORY) {
			builder = FACTORY.newDocumentBuilder();
		}
		builder.setEntityResolver(new GenericEntityResolver());
		return builder;
	}

	/** A new empty document. */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static Document createDocument() {
		try {
			return createDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Parses the text; null or blank text gives an empty document (as outputXMLDoc writes one). */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static Document createDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
		if (xml == null || xml.trim().isEmpty()) {
			return createDocument();
		}
		return getDocument(new StringReader(xml));
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static Document getDocument(Reader reader) throws ParserConfigurationException, SAXException, IOException {
		return createDocumentBuilder().parse(new InputSource(reader));
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static Document getDocument(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
		return createDocumentBuilder().parse(stream);
	}

	private static String serialize(Node node, boolean declaration) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	/** The document as text with its XML declaration; "" for a document without a root element. */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static String outputXMLDoc(Document doc) {
		if (doc.getDocumentElement() == null) {
			return "";
		}
		try {
			return serialize(doc, true);
		} catch (TransformerException e) {
			throw new IllegalStateException("Unable to write XML document", e);
		}
	}

	/** The node and its content as text, without an XML declaration; null for null. */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static String outerXML(Node node) throws TransformerException {
		return node == null ? null : serialize(node, false);
	}

	/** The text (and CDATA) directly inside the element; "" when it has none, null for null. */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static String getNodeValue(Element element) {
		if (element == null) {
			return null;
		}
		StringBuilder value = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Text) {
				value.append(((Text) child).getData());
			}
		}
		return value.toString();
	}

	/** The first direct child element with this tag name, or null. */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static Element getChildElementByTagName(Element element, String tagName) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(tagName)) {
				return (Element) child;
			}
		}
		return null;
	}

	/** The direct child elements with this tag name, in document order. */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static ArrayList<Element> getChildElementsByTagName(Element element, String tagName) {
		ArrayList<Element> elements = new ArrayList<Element>();
		for (Element child : getChildElements(element)) {
			if (child.getNodeName().equals(tagName)) {
				elements.add(child);
			}
		}
		return elements;
	}

	/** All direct child elements, in document order. */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static List<Element> getChildElements(Element element) {
		List<Element> elements = new ArrayList<Element>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				elements.add((Element) child);
			}
		}
		return elements;
	}

	/** The text of the first direct child element with this tag name, or null when there is none. */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static String getElementValueByTagName(Element element, String tagName) {
		return getNodeValue(getChildElementByTagName(element, tagName));
	}

	/** The keys in ascending order. */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static Iterator<String> getSortedKeysIterator(Set<String> keys) {
		return new TreeSet<String>(keys).iterator();
	}
}
