/*
 * One row of the view: the label from its DOM element joined to the setting named by the element's
 * variable attribute. Most accessors pass straight through to that setting, and the row's key in a
 * container is the setting's id.
 */
package ch.e2e.xuml.settings.view;

import ch.e2e.xuml.settings.Settings;
import ch.e2e.xuml.settings.model.Setting;

import java.util.Map;

import org.w3c.dom.Element;

public class SettingRow extends Node
{
	private final Setting setting;

	public SettingRow(Element element, Map<String, ? extends Setting> settings)
	{
		super(element);
		// If the map has no entry for the variable, setting is null and getKey and the other
		// pass-through calls throw NullPointerException.
		setting = settings.get(element.getAttribute(ViewConstants.ATTR_VARIABLE));
	}

	@Override
	public String getKey()
	{
		return getId();
	}

	public String getId()
	{
		return setting.getId();
	}

	public String getType()
	{
		return setting.getType();
	}

	public String getValue()
	{
		return setting.getValue();
	}

	public String getReplacedValue()
	{
		return setting.getReplacedValue();
	}

	public String getModelValue()
	{
		return setting.getModelValue();
	}

	public boolean isModified()
	{
		return setting.isModified();
	}

	public Setting getSetting()
	{
		return setting;
	}

	public String toCsv(char separator)
	{
		// The escaped label comes first, then the separator, then the setting's own CSV fields.
		return Settings.escapeCsv(getLabel(), separator) + separator + getSetting().toCsv(separator);
	}

	@Override
	public String toString()
	{
		return "SettingRow{" + "label=" + getLabel() + ", setting=" + setting + '}';
	}
}
