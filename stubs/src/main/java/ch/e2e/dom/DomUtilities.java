/*
 * Stand-in for the maker's DOM library, which no registry serves: only the members this project
 * calls, with JAXP doing the work.
 */
package ch.e2e.dom;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class DomUtilities {

	private DomUtilities() {
	}

	public static Document parse(InputStream in, boolean validating, boolean ignoringComments, boolean namespaceAware)
			throws IOException, SAXException, ParserConfigurationException {
		return newDocumentBuilder(validating, ignoringComments, namespaceAware).parse(in);
	}

	public static Document parse(File file, boolean validating, boolean ignoringComments, boolean namespaceAware)
			throws IOException, SAXException, ParserConfigurationException {
		return newDocumentBuilder(validating, ignoringComments, namespaceAware).parse(file);
	}

	public static Document parse(Reader reader, boolean validating, boolean ignoringComments, boolean namespaceAware)
			throws IOException, SAXException, ParserConfigurationException {
		return newDocumentBuilder(validating, ignoringComments, namespaceAware).parse(new InputSource(reader));
	}

	public static Document newDocument() {
		try {
			return newDocumentBuilder(false, false, false).newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document newDocument(String rootElementName) {
		Document document = newDocument();
		document.appendChild(document.createElement(rootElementName));
		return document;
	}

	/**
	 * Looks the factory up with the given class loader as the context class loader.
	 */
	public static TransformerFactory getTransformerFactory(ClassLoader classLoader) {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(classLoader);
		try {
			return TransformerFactory.newInstance();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	public static void serialize(OutputStream out, Document document, boolean indent) throws TransformerException {
		serialize(new StreamResult(out), document, indent);
	}

	public static void serialize(Writer writer, Document document, boolean indent) throws TransformerException {
		serialize(new StreamResult(writer), document, indent);
	}

	/**
	 * With close set, the stream is closed afterwards: a cipher stream is complete only then.
	 */
	public static void serialize(OutputStream out, Document document, boolean indent, boolean close)
			throws TransformerException, IOException {
		serialize(out, document, indent);
		if (close) {
			out.close();
		}
	}

	private static void serialize(Result result, Document document, boolean indent) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		transformer.transform(new DOMSource(document), result);
	}

	private static DocumentBuilder newDocumentBuilder(boolean validating, boolean ignoringComments, boolean namespaceAware)
			throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(validating);
		factory.setIgnoringComments(ignoringComments);
		factory.setNamespaceAware(namespaceAware);
		return factory.newDocumentBuilder();
	}
}
