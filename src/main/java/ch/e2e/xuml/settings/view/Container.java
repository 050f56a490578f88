/*
 * Base for view nodes that hold child nodes in a map sorted by key. Subclasses may supply a key
 * ordering through comparator(). The default null gives the natural string order.
 */
package ch.e2e.xuml.settings.view;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

public abstract class Container<T extends Node> extends Node
{
	private Map<String, T> children = new TreeMap<String, T>(comparator());

	public Container(Element element)
	{
		super(element);
	}

	protected Map<String, T> getChildren()
	{
		return Collections.unmodifiableMap(children);
	}

	public boolean isEmpty()
	{
		return children.isEmpty();
	}

	public void addChild(T child)
	{
		// A child whose key is already present replaces the earlier child.
		children.put(child.getKey(), child);
	}

	protected Comparator<String> comparator()
	{
		return null;
	}

	@Override
	public boolean equals(Object o)
	{
		// Two containers are equal only if Node's own comparison holds and their child maps are
		// equal.
		if (!super.equals(o))
		{
			return false;
		}
		Container<?> container = (Container<?>) o;
		return getChildren().equals(container.getChildren());
	}
}
