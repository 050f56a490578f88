/*
 * Container for the rows of one group element: each Override element beneath it becomes a row,
 * bound to its setting from the shared map and stored under the row's key.
 */
package ch.e2e.xuml.settings.view;

import ch.e2e.xuml.settings.model.Setting;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Group extends Container<SettingRow>
{
	public Group(Element element, Map<String, ? extends Setting> settings)
	{
		super(element);
		NodeList overrideElements = element.getElementsByTagName(ViewConstants.TAG_OVERRIDE);
		int nOverrides = overrideElements.getLength();
		for (int i = 0; i < nOverrides; i++)
		{
			SettingRow settingRow = new SettingRow((Element) overrideElements.item(i), settings);
			addChild(settingRow);
		}
	}
}
