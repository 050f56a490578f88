/*
 * Turns one XML document into another by running it through an XSLT stylesheet that each subclass
 * names as a classpath resource. File and stream inputs are parsed into a DOM first and then go
 * through convert(Document). That method gets a transformer from newTransformer(), which by
 * default compiles the stylesheet anew on every call, and writes the result into a new empty
 * document that it returns.
 */
package ch.e2e.xuml.settings.utils;

import ch.e2e.dom.DomUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class Converter
{
	/**
	 * One factory shared by all subclasses, obtained with the class loader that loaded
	 * DomUtilities.
	 */
	private static TransformerFactory FACTORY = DomUtilities.getTransformerFactory(DomUtilities.class.getClassLoader());

	public Document convert(File source) throws IOException, SAXException, ParserConfigurationException, TransformerException
	{
		Document doc = DomUtilities.parse(source, false, false, false);
		return convert(doc);
	}

	public Document convert(InputStream source) throws IOException, SAXException, ParserConfigurationException, TransformerException
	{
		Document doc = DomUtilities.parse(source, false, false, false);
		return convert(doc);
	}

	public Document convert(Document source) throws TransformerException
	{
		Document target = DomUtilities.newDocument();
		newTransformer().transform(new DOMSource(source), new DOMResult(target));
		return target;
	}

	protected Transformer newTransformer() throws TransformerConfigurationException
	{
		return FACTORY.newTransformer(getXsltDocument());
	}

	private Source getXsltDocument()
	{
		// The name is resolved against the runtime subclass's package, because getClass() returns
		// the concrete class.
		InputStream xsltResource = getClass().getResourceAsStream(getXslResourceName());
		return new StreamSource(xsltResource);
	}

	protected abstract String getXslResourceName();
}
