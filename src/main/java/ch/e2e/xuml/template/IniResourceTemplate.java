package ch.e2e.xuml.template;

import ch.e2e.xuml.substitutor.IniPlaceholderSubstitutor;
import ch.e2e.xuml.substitutor.PlaceholderSubstitutor;
import ch.e2e.xuml.utils.E2eIni;

import java.io.File;

import org.ini4j.Ini;

/**
 * A template to be found in the resources that is using a ini file for
 * substitutions.
 *
 */
public class IniResourceTemplate extends ResourceTemplate {

	private final Ini ini;

	/**
	 * @param resourceName the name of the resource to be read from the resources
	 * @param targetFile the file to write the contents into
	 */
	public IniResourceTemplate(final String resourceName, final File targetFile) {
		// A null base ini is replaced by a fresh E2eIni in the full constructor.
		this(null, resourceName, targetFile);
	}

	/**
	 * @param resourceName the name of the resource to be read from the resources
	 * @param targetFile the file to write the contents into
	 * @param classLoader the  {@link ClassLoader} to load the resource from
	 */
	public IniResourceTemplate(final String resourceName, final File targetFile, final ClassLoader classLoader) {
		this(null, resourceName, targetFile, classLoader);
	}

	/**
	 * @param baseIni the predefined ini, if any
	 * @param resourceName the name of the resource to be read from the resources
	 * @param targetFile the file to write the contents into
	 */
	public IniResourceTemplate(final Ini baseIni, final String resourceName, final File targetFile) {
		super(resourceName, targetFile);
		this.ini = getOrDefault(baseIni);
	}

	/**
	 * @param baseIni the predefined ini, if any
	 * @param resourceName the name of the resource to be read from the resources
	 * @param targetFile the file to write the contents into
	 * @param classLoader the  {@link ClassLoader} to load the resource from
	 */
	public IniResourceTemplate(final Ini baseIni, final String resourceName, final File targetFile, final ClassLoader classLoader) {
		super(resourceName, targetFile, classLoader);
		this.ini = getOrDefault(baseIni);
	}

	/**
	 * Null means no predefined ini, so substitutions start from an empty E2eIni rather than
	 * failing later.
	 */
	private static Ini getOrDefault(final Ini ini) {
		return (ini == null) ? new E2eIni() : ini;
	}

	@Override
	public PlaceholderSubstitutor getPlaceholderSubstitutor() {
		// A new substitutor is built on every call, but all of them share the same ini instance
		// held by this template.
		return new IniPlaceholderSubstitutor(ini);
	}

}
