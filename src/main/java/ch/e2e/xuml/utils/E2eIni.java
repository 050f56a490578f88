/*
 * Ini document from the ini4j library with one fixed parse setup: escape processing off, options
 * before any section header allowed, repeated section and option names not kept as multiple
 * entries.
 */
package ch.e2e.xuml.utils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import org.ini4j.Config;
import org.ini4j.Ini;

public class E2eIni extends Ini {

	public E2eIni() {
		super();
		configureIni();
	}

	public E2eIni(Reader input) throws IOException {
		// Chains to the no-argument constructor first so the configuration is in place before load
		// parses the input.
		this();
		load(input);
	}

	public E2eIni(File input) throws IOException {
		this();
		setFile(input);
		load();
	}

	private void configureIni() {
		Config config = getConfig();
		config.setEscape(false);
		config.setGlobalSection(true);
		config.setEmptySection(false);
		config.setEmptyOption(false);
		config.setMultiSection(false);
		config.setMultiOption(false);
	}

}
