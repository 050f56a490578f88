/*
 * Parses the reader into a DOM document, walks the tree below the document element, passes
 * attribute values and non-blank text through StringTools.replaceProperties, and serializes the
 * changed document to the writer. Text, including CDATA sections since they are Text nodes, is
 * replaced in place, while comments and processing instructions are left as they are.
 */
package ch.e2e.xuml.substitutor;

import ch.e2e.dom.DomUtilities;
import ch.e2e.util.StringTools;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Implementation to replace eligible values in an XML configuration file (tab
 * file).
 */
public class XmlPlaceholderSubstitutor implements PlaceholderSubstitutor {

	private static final String TAB_SUFFIX = ".tab";

	/**
	 * Passed on to DomUtilities.parse; the no-argument constructor, which the factory uses, sets
	 * it to false.
	 */
	private final boolean namespaceAware;

	public XmlPlaceholderSubstitutor() {
		this(false);
	}

	public XmlPlaceholderSubstitutor(final boolean namespaceAware) {
		this.namespaceAware = namespaceAware;
	}

	@Override
	public boolean canProcess(final String filePath) {
		// The check is case-sensitive, so a path ending in ".TAB" is not matched.
		return filePath.endsWith(TAB_SUFFIX);
	}

	@Override
	public void applySubstitutions(final Reader reader, final Writer writer, final Map<String, String> substitutions)
			throws PlaceholderSubstitutorException {
		try {

			final Document document = DomUtilities.parse(reader, false, false, namespaceAware);

			applySubstitutions(document.getDocumentElement(), substitutions);

			DomUtilities.serialize(writer, document, false);

		} catch (final ParserConfigurationException e) {
			// All four checked failures are wrapped with their cause.
			throw new PlaceholderSubstitutorException(e);
		} catch (final SAXException e) {
			throw new PlaceholderSubstitutorException(e);
		} catch (final IOException e) {
			throw new PlaceholderSubstitutorException(e);
		} catch (final TransformerException e) {
			throw new PlaceholderSubstitutorException(e);
		}
	}

	private void applySubstitutions(final Node node, final Map<String, String> substitutions) {
		if (isTextNode(node)) {
			applySubstitutionsToNodeValue(node, substitutions);
		} else {
			// Element attributes are replaced first, then each child is visited recursively, so
			// the call depth grows with element nesting.
			applySubstitutions(node.getAttributes(), substitutions);
			applySubstitutions(node.getChildNodes(), substitutions);
		}
	}

	private static boolean isTextNode(final Node node) {
		return (node instanceof Text);
	}

	private void applySubstitutionsToNodeValue(final Node node, final Map<String, String> substitutions) {
		// Whitespace-only text, such as indentation between elements, is left untouched. Other
		// values are passed untrimmed, so surrounding spaces are kept.
		if (!node.getNodeValue().trim().isEmpty()) {

			final String newValue = applySubstitutions(node.getNodeValue(), substitutions);

			node.setNodeValue(newValue);
		}
	}

	private String applySubstitutions(final String value, final Map<String, String> substitutions) {
		return StringTools.replaceProperties(value, substitutions);
	}

	private void applySubstitutions(final NamedNodeMap nodes, final Map<String, String> substitutions) {
		// Comments and processing instructions have no attributes, so nodes is null for them.
		final int nNodes = nodes == null ? 0 : nodes.getLength();

		for (int i = 0; i < nNodes; i++) {
			// Attribute nodes are not Text, so they go straight to value replacement instead of
			// through the recursive walk.
			applySubstitutionsToNodeValue(nodes.item(i), substitutions);
		}
	}

	private void applySubstitutions(final NodeList nodes, final Map<String, String> substitutions) {
		final int nNodes = nodes.getLength();

		for (int i = 0; i < nNodes; i++) {
			applySubstitutions(nodes.item(i), substitutions);
		}
	}
}
