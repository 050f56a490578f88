/*
 * Checks that Settings still loads from older repository layouts: an archive with only an
 * override.xml, an archive that carries its own changedSettings.xml, and an encrypted
 * overrides.xml left in a service home. The archive writer, the substitutions fixture and the
 * empty globals map are borrowed from SettingsTest. Each test works in a fresh temporary folder,
 * so no file from one test is seen by another.
 */
package ch.e2e.xuml.settings;

import static ch.e2e.xuml.settings.SettingsTest.NO_GLOBALS;
import static ch.e2e.xuml.settings.SettingsTest.SUBSTITUTIONS;
import static ch.e2e.xuml.settings.SettingsTest.labels;
import static ch.e2e.xuml.settings.SettingsTest.repository;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.crypto.CryptographyFactory;
import ch.e2e.xuml.settings.model.SettingChange;
import ch.e2e.xuml.template.RepositoryTemplate;
import ch.e2e.xuml.template.TemplateProcessor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacySettingsTest {

	/**
	 * Each Override here carries its own type, default, template, target and placeholder name,
	 * since the archive holds no substitutions.xml to supply them; MODE sits inside a Group, yet
	 * it is expected among the Connection rows.
	 */
	private static final String OVERRIDE = "<Overrides><Category label='Database'><Section label='Connection'>"
			+ "<Override variable='DB_HOST' label='Host' type='string' default='localhost'"
			+ " template='templates/db.tab' target='tabfiles/db.tab' as='dbHost'/>"
			+ "<Group label='Mode'><Override variable='MODE' label='Mode' type='enum' default='a'>"
			+ "<EnumValue label='A' value='a'/></Override></Group>"
			+ "</Section></Category></Overrides>";

	@TempDir
	File dir;

	@Test
	void loadsRepositoryWithOnlyOverrideXml() throws Exception {
		// Entry names alternate with contents; the template uses ${dbHost}, the override's as
		// name, not the variable name DB_HOST.
		File jar = repository(new File(dir, "repository.jar"), "override.xml", OVERRIDE, "templates/db.tab", "<Db host=\"${dbHost}\"/>");

		Settings settings = Settings.createFromRepository(jar);

		assertEquals("enum", settings.getSetting("MODE").getType());
		assertEquals("A", settings.getSetting("MODE").getEnumValues()[0].getLabel());
		assertEquals(Arrays.asList("Host", "Mode"), labels(settings.getSettingRowsForSection("Connection")));
		// The only template/target pair comes from the template and target attributes of the
		// DB_HOST override.
		assertEquals(Collections.singletonMap("templates/db.tab", "tabfiles/db.tab"), settings.getTemplateToTarget());
		try (ZipFile zip = new ZipFile(jar)) {
			RepositoryTemplate template = new RepositoryTemplate(zip, "templates/db.tab", new File(dir, "db.tab"));
			// Rendered with default values and empty properties, so ${dbHost} is expected to
			// become localhost, the DB_HOST default.
			String rendered = new TemplateProcessor(template, settings.getSettings().values(), new Properties()).processToString();
			assertTrue(rendered.contains("host=\"localhost\""), rendered);
		}
	}

	@Test
	void loadsRepositoryWithChangedSettingsInside() throws Exception {
		// Builds a changedSettings.xml the usual way, by changing DB_HOST in a service home and
		// storing it, so its bytes can be packed into a second archive.
		repository(new File(dir, "repository.jar"), "substitutions.xml", SUBSTITUTIONS);
		Settings settings = new Settings(dir, NO_GLOBALS);
		settings.applySettingChanges(Collections.singletonList(new SettingChange("DB_HOST", "db1")), NO_GLOBALS);
		settings.storeChangedSettings(settings.getModifiedSettings());
		byte[] changes = Files.readAllBytes(new File(dir, "changedSettings.xml").toPath());
		File jar = repository(new File(dir, "archive.jar"), "substitutions.xml", SUBSTITUTIONS, "changedSettings.xml", changes);

		// The packed changes must be applied on loading, giving db1 instead of the localhost
		// default.
		assertEquals("db1", Settings.createFromRepositoryWithChangedSettings(jar).getSetting("DB_HOST").getValue());
	}

	/**
	 * Uses the same "e2ecrypt01" configuration that the rendering test in SettingsTest decrypts
	 * with, so the file has the same form as one the service wrote.
	 */
	private static void encrypt(File file, String text) throws IOException {
		try (OutputStream out = CryptographyFactory.getEncryption("e2ecrypt01").getCipherOutputStream(file)) {
			out.write(text.getBytes(UTF_8));
		}
	}

	@Test
	void takesOverLegacyOverridesOfServiceHome() throws Exception {
		repository(new File(dir, "repository.jar"), "substitutions.xml", SUBSTITUTIONS);
		File overrides = new File(dir, "overrides.xml");
		// The Override is nested in an element X that the fixtures use nowhere else; it is still
		// expected to be found.
		encrypt(overrides, "<Overrides><X><Override variable='DB_HOST' value='legacy'/></X></Overrides>");

		// The first load takes the legacy value over, writes changedSettings.xml and removes
		// overrides.xml, as the next two assertions check.
		assertEquals("legacy", new Settings(dir, NO_GLOBALS).getSetting("DB_HOST").getValue());
		assertTrue(new File(dir, "changedSettings.xml").exists());
		assertFalse(overrides.exists());

		// A new overrides.xml written after the takeover is expected to be ignored: DB_HOST stays
		// legacy, not other.
		encrypt(overrides, "<Overrides><Override variable='DB_HOST' value='other'/></Overrides>");
		assertEquals("legacy", new Settings(dir, NO_GLOBALS).getSetting("DB_HOST").getValue());
	}
}
