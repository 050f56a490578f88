/*
 * Builds a category from a DOM element by wrapping each Section element beneath it, and each
 * section resolves its rows from the shared settings map. The sections are stored in the
 * container's sorted map under their keys, and both listing and lookup by name read from that map.
 */
package ch.e2e.xuml.settings.view;

import ch.e2e.xuml.settings.model.Setting;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Category extends Container<Section>
{
	private static final String GLOBAL_SETTINGS = "global";

	public Category(Element element, Map<String, ? extends Setting> settings)
	{
		super(element);
		// getElementsByTagName searches all descendants, not only direct children.
		NodeList elements = element.getElementsByTagName(ViewConstants.TAG_SECTION);
		int nSections = elements.getLength();
		for (int i = 0; i < nSections; i++)
		{
			Section section = new Section((Element) elements.item(i), settings);
			addChild(section);
		}
	}

	public Collection<Section> getSections()
	{
		return Collections.unmodifiableCollection(getChildren().values());
	}

	public Section getSection(String sectionName)
	{
		return getChildren().get(sectionName);
	}

	public boolean isGlobalSetting()
	{
		// The match ignores case, so a label such as "Global Settings" marks the category as
		// global.
		return getLabel().toLowerCase().startsWith(GLOBAL_SETTINGS);
	}
}
