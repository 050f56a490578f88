package ch.e2e.xuml.settings.utils;

/**
 * One global variable, a name and its value as kept in setting.properties.
 */
public class Variable
{
	/**
	 * Name and value are kept exactly as given, without any check.
	 */
	private final String name;
	private final String value;

	public Variable(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
