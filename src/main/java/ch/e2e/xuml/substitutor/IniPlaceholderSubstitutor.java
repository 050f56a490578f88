/*
 * Loads an INI-style document into an ini4j Ini, runs every value of every section through
 * StringTools.replaceProperties, and stores the result to the writer. A value that is empty after
 * trimming, or that still begins with the placeholder prefix, is set to null rather than kept.
 */
package ch.e2e.xuml.substitutor;

import ch.e2e.util.StringTools;
import ch.e2e.xuml.utils.E2eIni;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * Implementation for INI-style configuration files (cfg, ini, properties).
 */
public class IniPlaceholderSubstitutor implements PlaceholderSubstitutor {

	private static final String PLACEHOLDER_PREFIX = "${";

	/**
	 * One Ini per substitutor, and each call loads into and stores from this same instance.
	 */
	private final Ini ini;

	public IniPlaceholderSubstitutor(final Ini ini) {
		this.ini = ini;
	}

	public IniPlaceholderSubstitutor() {
		this.ini = new E2eIni();
	}

	@Override
	public boolean canProcess(final String filePath) {
		return (filePath.endsWith(".cfg") || filePath.endsWith(".ini") || filePath.endsWith(".properties"));
	}

	@Override
	public void applySubstitutions(final Reader reader, final Writer writer, final Map<String, String> substitutions)
			throws PlaceholderSubstitutorException {
		try {

			ini.load(reader);

			applySubstitions(ini.values(), substitutions);

			ini.store(writer);

		} catch (final IOException e) {
			// Only the IOException's message is passed on; its cause is not attached.
			throw new PlaceholderSubstitutorException(e.getMessage());
		}
	}

	private void applySubstitions(final Collection<Profile.Section> sections, final Map<String, String> substitutions) {
		for (final Profile.Section section : sections) {
			applySubstitutions(section, substitutions);
		}
	}

	private void applySubstitutions(final Profile.Section section, final Map<String, String> substitutions) {
		for (final Map.Entry<String, String> entry : section.entrySet()) {
			// Trimming turns a value made only of spaces into an empty string, so that value is
			// nulled below.
			final String newValue = StringTools.replaceProperties(entry.getValue(), substitutions).trim();

			entry.setValue(isRemoveProperty(newValue) ? null : newValue);
		}
	}

	private boolean isRemoveProperty(final String value) {
		return (value.isEmpty() || value.startsWith(PLACEHOLDER_PREFIX));
	}

}
