/*
 * Converter whose stylesheet is the ovr2sub.xsl resource in this package.
 */
package ch.e2e.xuml.settings.utils;

public class OverrideConverter extends Converter
{
	private static final String XSL_RESOURCE = "ovr2sub.xsl";

	@Override
	protected String getXslResourceName()
	{
		return XSL_RESOURCE;
	}
}
