/*
 * Converter that applies the flatten_overrides.xsl stylesheet, loaded from this package's
 * resources.
 */
package ch.e2e.xuml.settings.utils;

public class OverridesConverter extends Converter
{
	private static final String XSL_RESOURCE = "flatten_overrides.xsl";

	@Override
	protected String getXslResourceName()
	{
		return XSL_RESOURCE;
	}
}
