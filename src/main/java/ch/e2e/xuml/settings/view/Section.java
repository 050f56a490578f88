/*
 * Builds a section from the direct child elements of its DOM element, turning Override elements
 * into setting rows and Group elements into groups. Rows are read back flattened across groups and
 * sorted by label, and getSettings returns their settings in that same order.
 */
package ch.e2e.xuml.settings.view;

import ch.e2e.xuml.settings.model.Setting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Section extends Container<Node>
{
	public Section(Element element, Map<String, ? extends Setting> settings)
	{
		super(element);
		NodeList children = element.getChildNodes();
		int nNodes = children.getLength();
		for (int i = 0; i < nNodes; i++)
		{
			org.w3c.dom.Node child = children.item(i);
			// Text, comment and other non-element nodes between the children are skipped.
			if (child instanceof Element)
			{
				String name = ((Element) child).getTagName();
				if (ViewConstants.TAG_OVERRIDE.equals(name))
				{
					SettingRow settingRow = new SettingRow((Element) child, settings);
					addChild(settingRow);
				}
				else if (ViewConstants.TAG_GROUP.equals(name))
				{
					Group group = new Group((Element) child, settings);
					addChild(group);
				}
				else
				{
					// Any other tag as a direct child stops construction with an exception.
					throw new IllegalStateException();
				}
			}
		}
	}

	public Collection<SettingRow> getSettingRows()
	{
		List<SettingRow> settingRows = new ArrayList<SettingRow>();
		for (Node node : getChildren().values())
		{
			if (node instanceof Group)
			{
				// A group adds all of its rows, and because groups hold only rows, flattening one
				// level reaches every row.
				settingRows.addAll(((Group) node).getChildren().values());
			}
			else if (node instanceof SettingRow)
			{
				settingRows.add((SettingRow) node);
			}
		}
		// Rows from groups and direct rows end up in one order, e.g. group rows "Port" and "Host"
		// with direct row "Name" give Host, Name, Port.
		Collections.sort(settingRows, new SettingRowsSorter());
		return Collections.unmodifiableCollection(settingRows);
	}

	public Collection<Setting> getSettings()
	{
		Collection<Setting> settings = new ArrayList<Setting>();
		for (SettingRow settingRow : getSettingRows())
		{
			Setting setting = settingRow.getSetting();
			settings.add(setting);
		}
		return Collections.unmodifiableCollection(settings);
	}

	@Override
	public String toString()
	{
		return getLabel();
	}

	private static class SettingRowsSorter implements Comparator<SettingRow>
	{
		@Override
		public int compare(SettingRow o1, SettingRow o2)
		{
			return o1.getLabel().compareTo(o2.getLabel());
		}
	}
}
