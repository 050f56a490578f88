/*
 * Exercises Settings end to end: loading substitutions.xml from a repository.jar in a service home
 * or from streams, the category view, applying and storing changes, resolving {{...}} global
 * variables, rendering templates into the home's repository folder, CSV export, reload commands,
 * and failures on broken input. serviceHome writes one fixed archive holding SUBSTITUTIONS and a
 * template for each target. Tests that need no files build Settings from streams with an empty
 * change stream instead. NO_GLOBALS, SUBSTITUTIONS, repository and labels are shared with
 * LegacySettingsTest.
 */
package ch.e2e.xuml.settings;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.crypto.CryptographyFactory;
import ch.e2e.xuml.settings.model.Reloadable;
import ch.e2e.xuml.settings.model.Setting;
import ch.e2e.xuml.settings.model.SettingChange;
import ch.e2e.xuml.settings.model.SettingChangesFactory;
import ch.e2e.xuml.settings.model.TabFile;
import ch.e2e.xuml.settings.utils.GlobalVariables;
import ch.e2e.xuml.settings.utils.Variable;
import ch.e2e.xuml.settings.view.Category;
import ch.e2e.xuml.settings.view.SettingRow;
import ch.e2e.xuml.template.TemplateProcessingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

	/**
	 * Passed wherever no global variables apply, both at construction and when applying changes.
	 */
	static final Map<String, String> NO_GLOBALS = Collections.emptyMap();

	/**
	 * Five variables, six template/target pairs and the view. DB_HOST reaches its template as
	 * dbHost through as, while DB_PASSWORD and DATA_DIR keep their own names. DEBUG has a
	 * Depending element with no Dependent template, and the MODE enum lists B before A. DATA_DIR's
	 * default holds ${home}, which the rendering test fills from its properties.
	 */
	static final String SUBSTITUTIONS = "<Substitutions>"
			+ "<File template='templates/db.tab' target='tabfiles/db.tab'/>"
			+ "<File template='templates/app.ini' target='conf/app.ini'/>"
			+ "<File template='templates/app.yaml' target='conf/app.yaml'/>"
			+ "<File template='templates/empty.yaml' target='conf/empty.yaml'/>"
			+ "<File template='templates/start.txt' target='bin/start.txt'/>"
			+ "<File template='wsdl/service.wsdl' target='wsdl/service.wsdl'/>"
			+ "<Depending on='DB_HOST' as='dbHost'><Dependent template='templates/db.tab'/></Depending>"
			+ "<Depending on='DB_PASSWORD'><Dependent template='templates/db.tab'/></Depending>"
			+ "<Depending on='DATA_DIR'><Dependent template='templates/app.ini'/><Dependent template='templates/start.txt'/></Depending>"
			+ "<Depending on='MODE'><Dependent template='templates/app.yaml'/></Depending>"
			+ "<Depending on='DEBUG'/>"
			+ "<Variable name='DB_HOST' type='string' default='localhost'/>"
			+ "<Variable name='DB_PASSWORD' type='password' default='secret'/>"
			+ "<Variable name='DATA_DIR' type='string' default='${home}/data'/>"
			+ "<Variable name='MODE' type='enum' default='a'><EnumValue label='B' value='b'/><EnumValue label='A' value='a'/></Variable>"
			+ "<Variable name='DEBUG' type='boolean' default='true'/>"
			+ "<Category label='Database'><Section label='Connection'><Override variable='DB_HOST' label='Host'/>"
			+ "<Group label='Secret'><Override variable='DB_PASSWORD' label='Password'/></Group></Section></Category>"
			+ "<Category label='Global Settings'><Section label='Flags'><Override variable='MODE' label='Mode'/>"
			+ "<Override variable='DEBUG' label='Debug'/><Override variable='DATA_DIR' label='Data'/></Section></Category>"
			+ "</Substitutions>";

	@TempDir
	File home;

	/** Writes a zip archive; each name is followed by its content, a String or a byte[]. */
	static File repository(File file, Object... namesAndContents) throws IOException {
		// Entries are written in argument order. An odd count of arguments throws
		// ArrayIndexOutOfBoundsException, and content that is neither a String nor a byte[] throws
		// ClassCastException.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				Object content = namesAndContents[i + 1];
				out.putNextEntry(new ZipEntry((String) namesAndContents[i]));
				out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(UTF_8));
			}
		}
		return file;
	}

	static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(UTF_8));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}

	private File serviceHome() throws IOException {
		// Covers an XML tab file with a comment, an INI file with an unknown placeholder, YAML, an
		// empty YAML file, text with CRLF line ends, and a wsdl file.
		repository(new File(home, "repository.jar"), "substitutions.xml", SUBSTITUTIONS,
				"templates/db.tab", "<Config host=\"${dbHost}\">\n  <!-- note -->\n  <Password>${DB_PASSWORD}</Password>\n  <Debug>${DEBUG}</Debug>\n</Config>",
				"templates/app.ini", "[app]\ndata = ${DATA_DIR}\nmissing = ${UNKNOWN}\n",
				"templates/app.yaml", "app:\n  mode: ${MODE}\n", "templates/empty.yaml", "",
				"templates/start.txt", "cd ${DATA_DIR}\r\nrun\n",
				"wsdl/service.wsdl", "debug=${DEBUG}");
		return home;
	}

	private static Settings fromStreams(String substitutions) throws SettingsException {
		// The empty change stream leaves every setting at its default, and no service home folder
		// is needed.
		return new Settings(stream(substitutions), SettingChangesFactory.emptyInputStream());
	}

	static List<String> labels(Collection<SettingRow> rows) {
		List<String> labels = new ArrayList<>();
		for (SettingRow row : rows) {
			labels.add(row.getLabel());
		}
		return labels;
	}

	@Test
	void loadsSettingsAndViewFromServiceHome() throws Exception {
		Settings settings = new Settings(serviceHome(), NO_GLOBALS);

		// Five, one for each Variable element in SUBSTITUTIONS.
		assertEquals(5, settings.getSettings().size());
		Category[] categories = settings.getCategories();
		// Global Settings is expected first, although it is written after Database in
		// SUBSTITUTIONS.
		assertEquals("Global Settings", categories[0].getLabel());
		assertEquals("Database", categories[1].getLabel());
		// Rows within Flags are expected in the order Data, Debug, Mode, not in the XML order
		// Mode, Debug, Data; Password from the Secret group follows Host.
		assertEquals(Arrays.asList("Data", "Debug", "Mode", "Host", "Password"), labels(settings.getSettingRows()));
		assertEquals(Arrays.asList("Host", "Password"), labels(settings.getSettingRowsForSection("Connection")));
		// The first enum value is expected to be a, although B is written first in SUBSTITUTIONS.
		assertEquals("a", settings.getSetting("MODE").getEnumValues()[0].getValue());
		assertEquals("localhost", settings.getSubstitutions().get("DB_HOST"));
		// Only variables with a Dependent on app.yaml are included, so MODE alone appears, keyed
		// by its variable name.
		Map<String, String> forYaml = settings.getSubstitutions("templates/app.yaml");
		assertEquals(Collections.singletonMap("MODE", "a"), forYaml);
		// DEBUG defaults to true, so the flag is set; an unknown name gives false rather than an
		// exception.
		assertTrue(settings.isFlagSet("DEBUG"));
		assertFalse(settings.isFlagSet("MISSING"));
		// Loading from a service home and loading from streams must give equal settings.
		assertEquals(settings.getSettings(), fromStreams(SUBSTITUTIONS).getSettings());
	}

	@Test
	void storesChangedSettingsEncryptedAndLoadsThemAgain() throws Exception {
		File home = serviceHome();
		Settings settings = new Settings(home, NO_GLOBALS);

		// UNKNOWN matches no variable and is dropped without error, so only the DB_HOST setting is
		// returned as changed.
		List<Setting> changed = settings.applySettingChanges(
				Arrays.asList(new SettingChange("DB_HOST", "db1"), new SettingChange("UNKNOWN", "x")), NO_GLOBALS);
		assertEquals(Collections.singletonList(settings.getSetting("DB_HOST")), changed);
		assertEquals(changed, settings.getModifiedSettings());
		settings.storeChangedSettings(settings.getModifiedSettings());

		byte[] stored = Files.readAllBytes(new File(home, "changedSettings.xml").toPath());
		// ISO_8859_1 maps every byte to a character, so any stored bytes can be searched; the test
		// expects db1 not to appear in plain text.
		assertFalse(new String(stored, ISO_8859_1).contains("db1"));
		// A second Settings on the same home must read the stored change back.
		assertEquals("db1", new Settings(home, NO_GLOBALS).getSetting("DB_HOST").getValue());
	}

	@Test
	void globalVariablesAreStoredAndResolveSettingValues() throws Exception {
		File home = serviceHome();
		// The globals are stored inside the service home, and getKeysAndValues is then passed
		// wherever Settings needs them.
		GlobalVariables globals = GlobalVariables.getInstance(home);
		globals.store(Collections.singletonList(new Variable("HOST", "h1")));
		assertEquals(Collections.singletonMap("HOST", "h1"), globals.getKeysAndValues());
		assertEquals("HOST", globals.getVariables().get(0).getName());

		Settings settings = new Settings(home, globals.getKeysAndValues());
		settings.applySettingChanges(Collections.singletonList(new SettingChange("DB_HOST", "{{HOST}}")), globals.getKeysAndValues());
		Setting host = settings.getSetting("DB_HOST");
		// showValue is expected to give the resolved value followed by the raw {{HOST}} reference
		// in parentheses.
		assertEquals("h1 ({{HOST}})", host.showValue());
		settings.storeChangedSettings(settings.getModifiedSettings());
		// After a reload, the stored {{HOST}} reference is resolved again from the globals passed
		// in.
		assertEquals("h1", new Settings(home, globals.getKeysAndValues()).getSetting("DB_HOST").getReplacedValue());

		// With HOST now h2, the call is expected to return exactly the settings whose resolved
		// value changed, here the one DB_HOST setting.
		assertEquals(Collections.singletonList(host), settings.substituteGlobalVariables(Collections.singletonMap("HOST", "h2")));
		assertEquals("h2", host.getReplacedValue());
	}

	@Test
	void rendersTheRepositoryTemplatesIntoServiceHome() throws Exception {
		File home = serviceHome();
		Properties properties = new Properties();
		// Fills ${home} in the DATA_DIR default, which is expected to turn data into
		// /opt/svc/data.
		properties.setProperty("home", "/opt/svc");

		new Settings(home, NO_GLOBALS).createTabFilesFromTemplate(properties);

		// Each target is written under repository in the service home, at the path given by its
		// File element.
		File repository = new File(home, "repository");
		String tab = read(new File(repository, "tabfiles/db.tab"));
		assertTrue(tab.contains("host=\"localhost\""), tab);
		assertTrue(tab.contains("<Password>secret</Password>"), tab);
		assertTrue(tab.contains("<Debug>true</Debug>"), tab);
		String ini = read(new File(repository, "conf/app.ini"));
		assertTrue(ini.contains("data = /opt/svc/data"), ini);
		// The whole INI line whose placeholder ${UNKNOWN} has no value is expected to be dropped,
		// key included.
		assertFalse(ini.contains("missing"), ini);
		assertEquals("app:\n  mode: a\n", read(new File(repository, "conf/app.yaml")));
		// An empty template must give an empty file rather than fail.
		assertEquals("", read(new File(repository, "conf/empty.yaml")));
		// The CRLF of the text template is expected to survive rendering unchanged.
		assertEquals("cd /opt/svc/data\r\nrun\n", read(new File(repository, "bin/start.txt")));

		File wsdl = new File(repository, "wsdl/service.wsdl");
		// The wsdl target is expected on disk in encrypted form, so it is decrypted with the
		// e2ecrypt01 configuration below to check its text.
		assertFalse(read(wsdl).contains("debug"));
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		try (InputStream in = CryptographyFactory.getDecryption("e2ecrypt01").getCipherInputStream(wsdl)) {
			// Reads one byte at a time until read returns -1 at end of stream.
			for (int b; (b = in.read()) >= 0;) {
				plain.write(b);
			}
		}
		assertEquals("debug=true", plain.toString("UTF-8"));
	}

	@Test
	void exportsSettingsAsCsv() throws Exception {
		Settings settings = fromStreams(SUBSTITUTIONS);
		// The global HOST value holds a quote, and the raw value holds the CSV separator, so both
		// CSV quoting rules are exercised.
		settings.applySettingChanges(Collections.singletonList(new SettingChange("DB_HOST", "{{HOST}};x")),
				Collections.singletonMap("HOST", "a\"b"));

		// The Category column holds the section label. A field containing ; is quoted, as in
		// "{{HOST}};x", and an embedded quote is doubled, so a"b;x becomes "a""b;x". Replaced
		// Value stays empty when no global is referenced, and Password is expected empty although
		// its default is secret.
		assertEquals("Category;Key;Value;Replaced Value\n"
				+ "Flags;Data;${home}/data;\n"
				+ "Flags;Debug;true;\n"
				+ "Flags;Mode;a;\n"
				+ "Connection;Host;\"{{HOST}};x\";\"a\"\"b;x\"\n"
				+ "Connection;Password;;\n", settings.toCsv(';'));
	}

	@Test
	void buildsReloadCommandForChangedSettingsAndTabFiles() throws Exception {
		Settings settings = fromStreams(SUBSTITUTIONS);
		settings.applySettingChanges(Arrays.asList(new SettingChange("DB_HOST", "db1"), new SettingChange("DB_PASSWORD", "a\"&<b")), NO_GLOBALS);
		// Reloadable lets changed settings and a tab file be mixed in one list.
		List<Reloadable> changes = new ArrayList<Reloadable>(settings.getModifiedSettings());
		changes.add(new TabFile("tabfiles/other.tab"));

		// Each Change names the target file without its folder, tabfiles/db.tab giving db.tab, and
		// uses the as name dbHost where one is given, otherwise the variable name. Values are
		// XML-escaped, and a TabFile yields a Change with only a file attribute.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Reload>\n"
				+ "\t<Change file=\"db.tab\" property=\"dbHost\" value=\"db1\"/>\n"
				+ "\t<Change file=\"db.tab\" property=\"DB_PASSWORD\" value=\"a&quot;&amp;&lt;b\"/>\n"
				+ "\t<Change file=\"other.tab\"/>\n"
				+ "</Reload>\n", Settings.reloadCommand(changes));
	}

	@Test
	void brokenRepositoriesFail() throws Exception {
		// Both substitutions files declare Variable A with a name only, and both are expected to
		// fail with SettingsException, whether or not something depends on A.
		assertThrows(SettingsException.class,
				() -> fromStreams("<S><Depending on='A'><Dependent template='t'/></Depending><Variable name='A'/></S>"));
		assertThrows(SettingsException.class, () -> fromStreams("<S><Variable name='A'/></S>"));
		// An element that is unknown inside a Section gives IllegalStateException, not
		// SettingsException.
		assertThrows(IllegalStateException.class,
				() -> fromStreams("<S><Category label='c'><Section label='s'><Other/></Section></Category></S>"));
		// An archive with neither substitutions.xml nor override.xml cannot be loaded at all.
		File empty = repository(new File(home, "empty.jar"), "readme.txt", "");
		assertThrows(IllegalStateException.class, () -> Settings.createFromRepository(empty));

		// The File element names a template that is not in the archive, so rendering fails and the
		// TemplateProcessingException is kept as the cause.
		repository(new File(home, "repository.jar"), "substitutions.xml", "<S><File template='t.tab' target='tabfiles/t.tab'/></S>");
		SettingsException e = assertThrows(SettingsException.class,
				() -> new Settings(home, NO_GLOBALS).createTabFilesFromTemplate(new Properties()));
		assertInstanceOf(TemplateProcessingException.class, e.getCause());
		// A .yaml template whose top level is a list is also expected to make rendering fail.
		repository(new File(home, "repository.jar"), "substitutions.xml", "<S><File template='t.yaml' target='t.yaml'/></S>", "t.yaml", "- a\n");
		assertThrows(SettingsException.class, () -> new Settings(home, NO_GLOBALS).createTabFilesFromTemplate(new Properties()));
	}
}
