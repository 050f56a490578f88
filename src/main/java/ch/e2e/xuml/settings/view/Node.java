package ch.e2e.xuml.settings.view;

import org.w3c.dom.Element;

/**
 * A labelled element of the view. Containers key their children by getKey, which is the label
 * unless a subclass says otherwise.
 */
public abstract class Node
{
	private final String label;

	public Node(Element element)
	{
		// DOM gives an empty string, not null, for an element without the label attribute.
		label = element.getAttribute(ViewConstants.ATTR_LABEL);
	}

	public String getLabel()
	{
		return label;
	}

	public String getKey()
	{
		return getLabel();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// Other classes are rejected here, so subclasses may cast after calling super.equals.
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		Node node = (Node) o;
		// The label is compared as well because a subclass may return a key that differs from the
		// label.
		return getKey().equals(node.getKey()) && getLabel().equals(node.getLabel());
	}

	@Override
	public int hashCode()
	{
		// Only the key is hashed, which stays consistent with equals because equal nodes have
		// equal keys.
		return getKey().hashCode();
	}
}
