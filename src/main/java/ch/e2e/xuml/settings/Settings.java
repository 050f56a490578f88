/*
 * Builds an in-memory settings model from a repository's substitution document (substitutions.xml,
 * or override.xml converted to that format), merges saved setting changes and global variables,
 * and exposes the settings, the template-to-target mapping and a category/section/row view. Every
 * construction path runs through Builder, which parses the document once and feeds it to both
 * Model and View; the Settings instance then takes over the Builder's fields unchanged. Callers
 * can apply further changes or variables, collect modified settings and store them under the
 * service home directory, export CSV, build an XML reload command and render repository templates
 * into files. The service home directory and repository are set only by the constructors that
 * receive a service home directory.
 */
package ch.e2e.xuml.settings;

import ch.e2e.dom.DomUtilities;
import ch.e2e.xuml.settings.model.Model;
import ch.e2e.xuml.settings.model.Reloadable;
import ch.e2e.xuml.settings.model.Setting;
import ch.e2e.xuml.settings.model.SettingChange;
import ch.e2e.xuml.settings.model.SettingChangesFactory;
import ch.e2e.xuml.settings.utils.OverrideConverter;
import ch.e2e.xuml.settings.view.Category;
import ch.e2e.xuml.settings.view.Section;
import ch.e2e.xuml.settings.view.SettingRow;
import ch.e2e.xuml.settings.view.View;
import ch.e2e.xuml.template.RepositoryTemplate;
import ch.e2e.xuml.template.TemplateProcessingException;
import ch.e2e.xuml.template.TemplateProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Settings {
	/**
	 * Name of the repository archive looked up directly inside the service home directory by
	 * Builder.newBuilder(File, Map).
	 */
	private static final String FILE_REPOSITORY = "repository.jar";
	/**
	 * Subdirectory of the service home directory into which rendered template targets are written.
	 */
	private static final String DIRECTORY_REPOSITORY = "repository";

	/**
	 * Null for instances built from a repository file alone, from two streams, or empty;
	 * storeChangedSettings and template rendering read it.
	 */
	private final File serviceHomeDir;
	private final File repository;
	/**
	 * Settings keyed by setting id; getSetting and applySettingChanges look settings up here by
	 * id.
	 */
	private final Map<String, Setting> settings;
	/**
	 * Key is a template entry name inside the repository archive, value the target file name
	 * resolved against serviceHomeDir/repository.
	 */
	private final Map<String, String> templateToTarget;
	private final Category[] categories;
	private final List<SettingRow> settingRows;

	/**
	 * Creates a Settings instance from the substitution file (substitutions.xml,
	 * or override.xml as a fallback) contained in the given repository archive.
	 * <p>
	 * No setting changes are considered.
	 * <p>
	 * In any case, variable substitution is not performed (no global variables
	 * are passed).
	 * <p>
	 * Throws a checked exception if construction fails.
	 *
	 * @param repositoryFile
	 *            The repository file to read.
	 * @return Settings.
	 */
	public static Settings createFromRepository(File repositoryFile) throws SettingsException {
		return new Settings(Builder.newBuilderFromRepository(repositoryFile));
	}

	/**
	 * Creates a Settings instance from the substitution file (substitutions.xml,
	 * or override.xml as a fallback) contained in the given repository archive.
	 * <p>
	 * If there are modified settings in the repository (changedSettings.xml),
	 * they will also be considered.
	 * <p>
	 * In any case, variable substitution is not performed (no global variables
	 * are passed).
	 * <p>
	 * Throws a checked exception if construction fails.
	 *
	 * @param repository
	 *            The repository file to read.
	 * @return Settings.
	 */
	public static Settings createFromRepositoryWithChangedSettings(File repository) throws SettingsException {
		return new Settings(Builder.newBuilderFromRepositoryWithChangedSettings(repository));
	}

	/**
	 * Creates empty settings.
	 */
	public Settings() {
		this(new Builder());
	}

	/**
	 * Creates settings from the service home directory and variableToValueMap.
	 * <p>
	 * Throws a checked exception if construction fails
	 *
	 * @param serviceHomeDir
	 *            Service home directory, containing repository.jar and the
	 *            setting changes.
	 * @param variableToValueMap
	 *            Substitution name is the key and substitution value is the value.
	 * @throws SettingsException
	 *             Wraps a SAXException, ParserConfigurationException,
	 *             TemplateProcessingException or IOException.
	 */
	public Settings(File serviceHomeDir, Map<String, String> variableToValueMap) throws SettingsException {
		this(Builder.newBuilder(serviceHomeDir, variableToValueMap));
	}

	/* Creates settings from the service home directory without global variables. */
	Settings(File serviceHomeDir) throws SettingsException {
		this(Builder.newBuilder(serviceHomeDir, Collections.emptyMap()));
	}

	public Settings(File serviceHomeDir, File repository, InputStream substitutionsStream, InputStream settingChangesStream) throws SettingsException {
		this(Builder.newBuilder(serviceHomeDir, repository, substitutionsStream, settingChangesStream, Collections.emptyMap()));
	}

	public Settings(InputStream originalStream, InputStream settingChangesStream) throws SettingsException {
		this(Builder.newBuilder(originalStream, settingChangesStream, Collections.emptyMap()));
	}

	/**
	 * Keeps the Builder's references as they are, so the getters below hand out the very
	 * collections produced by Model and View; the empty Builder's collections are immutable.
	 */
	private Settings(Builder builder) {
		this.serviceHomeDir = builder.serviceHomeDir;
		this.repository = builder.repository;
		this.settings = builder.settings;
		this.templateToTarget = builder.templateToTarget;
		this.categories = builder.categories;
		this.settingRows = builder.settingRows;
	}

	public List<SettingRow> getSettingRows() {
		return settingRows;
	}

	public Map<String, Setting> getSettings() {
		return settings;
	}

	public Map<String, String> getTemplateToTarget() {
		return templateToTarget;
	}

	public Category[] getCategories() {
		return categories;
	}

	/**
	 * Scans categories in order and returns the rows of the first section with that name, so a
	 * same-named section in a later category is never reached; an unknown name yields an immutable
	 * empty list.
	 */
	public Collection<SettingRow> getSettingRowsForSection(String sectionName) {
		for (Category category : categories) {
			Section section = category.getSection(sectionName);
			if (section != null) {
				return section.getSettingRows();
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Applies the given variables to all settings.
	 * 
	 * @param variables
	 *            The variables to apply.
	 * @return A list of all settings whose replaced values have been updated.
	 */
	public List<Setting> substituteGlobalVariables(Map<String, String> variables) {
		// A setting is collected only when its substituteGlobalVariables call reports a change;
		// the result follows the iteration order of the settings map.
		List<Setting> changedSettings = new ArrayList<>();
		for (Setting setting : settings.values()) {
			if (setting.substituteGlobalVariables(variables)) {
				changedSettings.add(setting);
			}
		}
		return changedSettings;
	}

	/**
	 * Applies the given setting changes to the settings with matching ids.
	 * 
	 * @param settingChanges
	 *            The setting changes to apply.
	 * @param globalVariables
	 *            The global variables to substitute.
	 * @return A list of all settings whose value or replaced values have been updated.
	 */
	public List<Setting> applySettingChanges(Iterable<? extends SettingChange> settingChanges, Map<String, String> globalVariables) {
		List<Setting> changedSettings = new ArrayList<>();
		// A change whose id matches no setting is skipped without error, so stale entries in a
		// changes file are harmless.
		for (SettingChange settingChange : settingChanges) {
			Setting setting = getSetting(settingChange.getId());
			if (setting != null) {
				boolean changed = setting.applySettingChange(settingChange, globalVariables);
				if (changed) {
					changedSettings.add(setting);
				}
			}
		}
		return changedSettings;
	}

	public List<Setting> getModifiedSettings() {
		List<Setting> changedSettings = new ArrayList<>();
		for (Setting setting : settings.values()) {
			if (setting.isModified()) {
				changedSettings.add(setting);
			}
		}
		return changedSettings;
	}

	public void storeChangedSettings(List<Setting> settings) throws SettingsException {
		// Writes only the given list, not this instance's settings (the parameter shadows the
		// field), to the location derived from serviceHomeDir.
		SettingChangesFactory.serializeChangedSettings(serviceHomeDir, settings);
	}

	/**
	 * Return a map of [Settings.id,SubstitutedValue].
	 */
	public Map<String, String> getSubstitutions() {
		// Values are the replaced values, i.e. after global variables and changes have been
		// applied, not the raw setting values.
		Map<String, String> substitutions = new HashMap<>();
		for (Setting setting : getSettings().values()) {
			substitutions.put(setting.getId(), setting.getReplacedValue());
		}
		return substitutions;
	}

	/**
	 * Return a map of [Settings.id,SubstitutedValue] but only for those
	 * Settings that are used within the given template.
	 */
	public Map<String, String> getSubstitutions(String templateName) {
		Map<String, String> substitutions = new HashMap<>();
		for (Setting setting : getSettings().values()) {
			if (setting.isUsedInTemplate(templateName)) {
				substitutions.put(setting.getId(), setting.getReplacedValue());
			}
		}
		return substitutions;
	}

	public String toCsv(char separatorChar) {
		return toCsv(getCategories(), separatorChar);
	}

	/**
	 * Writes a header line, then one line per setting row in category, section and row order, each
	 * starting with the escaped section label and ending with a newline; an empty categories array
	 * yields only the header line.
	 */
	static String toCsv(Category[] categories, char separatorChar) {
		StringBuilder sb = new StringBuilder();
		sb.append("Category").append(separatorChar).append("Key").append(separatorChar).append("Value").append(separatorChar).append("Replaced Value").append("\n");
		for (Category category : categories) {
			for (Section section : category.getSections()) {
				String sectionName = Settings.escapeCsv(section.getLabel(), separatorChar);
				for (SettingRow settingRow : section.getSettingRows()) {
					sb.append(sectionName).append(separatorChar).append(settingRow.toCsv(separatorChar)).append("\n");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Quotes when the value contains a double quote (doubling each one) or the separator; for
	 * example with ';', a"b becomes "a""b" and x;y becomes "x;y", while xy stays unchanged. The
	 * value must not be null.
	 */
	public static String escapeCsv(String value, char separatorChar) {
		boolean doQuoting = false;
		if (value.contains("\"")) {
			doQuoting = true;
			value = value.replace("\"", "\"\"");
		} else if (value.contains(String.valueOf(separatorChar))) {
			doQuoting = true;
		}
		if (doQuoting) {
			value = "\"" + value + "\"";
		}
		return value;
	}

	public static String reloadCommand(Iterable<? extends Reloadable> changes) {
		// Each Reloadable contributes its fragment verbatim on its own tab-indented line inside
		// the Reload root; with no changes the result is just the XML declaration and an empty
		// Reload element.
		StringBuilder command = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Reload>\n");
		for (Reloadable change : changes) {
			command.append("\t").append(change.reloadCommand()).append("\n");
		}
		command.append("</Reload>\n");
		return command.toString();
	}

	public boolean isFlagSet(String settingId) {
		Setting setting = getSetting(settingId);
		// Boolean.parseBoolean accepts only "true" in any letter case, so a missing setting, a
		// null replaced value or any other text counts as not set.
		return setting != null && Boolean.parseBoolean(setting.getReplacedValue());
	}

	public Setting getSetting(String settingId) {
		return settings.get(settingId);
	}

	public void createTabFilesFromTemplate(Properties bridgeProperties) throws SettingsException {
		Collection<Setting> settings = getSettings().values();
		// The first template that fails aborts the loop, and targets already rendered before it
		// stay written.
		for (Map.Entry<String, String> entry : getTemplateToTarget().entrySet()) {
			try {
				createTabFileFromTemplate(entry, settings, bridgeProperties);
			} catch (IOException e) {
				throw new SettingsException(e);
			} catch (TemplateProcessingException e) {
				throw new SettingsException(e);
			}
		}
	}

	/**
	 * Opens the repository archive again for each template and closes it in the finally block even
	 * when rendering fails. For a mapping of template t.tab to target x.tab the output goes to
	 * serviceHomeDir/repository/x.tab.
	 */
	private void createTabFileFromTemplate(Map.Entry<String, String> templateToTarget, 
			Iterable<? extends Setting> settings, 
			Properties bridgeProperties) throws IOException, TemplateProcessingException {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(repository);
			String templateName = templateToTarget.getKey();
			File targetDir = new File(serviceHomeDir, DIRECTORY_REPOSITORY);
			String targetName = templateToTarget.getValue();
			File targetFile = new File(targetDir, targetName);
			RepositoryTemplate template = new RepositoryTemplate(zipFile, templateName, targetFile);
			TemplateProcessor processor = new TemplateProcessor(template, settings, bridgeProperties);
			processor.processAndWrite();
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
	}

	/**
	 * Gathers the six values a Settings instance takes over; the stream-based constructors turn
	 * the change stream into a map keyed by id, then delegate to the constructor that parses the
	 * substitutions and builds Model and View.
	 */
	private static class Builder {
		private static final String FILE_SUBSTITUTIONS = "substitutions.xml";
		private static final String FILE_CHANGED_SETTINGS = "changedSettings.xml";
		private static final String FILE_OVERRIDE = "override.xml";

		@SuppressWarnings("unused")
		private static final String FILE_OVERRIDES = "overrides.xml";
		
		
		private File repository;
		private File serviceHomeDir;
		private Map<String, Setting> settings;
		private Map<String, String> templateToTarget;
		private Category[] categories;
		private List<SettingRow> settingRows;

		/**
		 * The archive is closed in finally only after the Builder constructor has returned, and
		 * that constructor has already parsed the substitutions stream by then, so the entry is
		 * read while the archive is still open. Each checked failure, a SettingsException
		 * included, is wrapped in a new SettingsException.
		 */
		private static Builder newBuilder(File serviceHomeDir, Map<String, String> variableToValueMap) throws SettingsException {
			ZipFile repository = null;
			try {
				// Setting changes come from the service home directory itself, not from inside the
				// archive.
				File repositoryFile = new File(serviceHomeDir, FILE_REPOSITORY);
				repository = new ZipFile(repositoryFile);
				return new Builder(
						serviceHomeDir, 
						repositoryFile, 
						getSubstitutionsStream(repository), 
						SettingChangesFactory.getSettingChanges(serviceHomeDir), 
						variableToValueMap);
			} catch (SettingsException e) {
				throw new SettingsException(e);
			} catch (SAXException e) {
				throw new SettingsException(e);
			} catch (ParserConfigurationException e) {
				throw new SettingsException(e);
			} catch (TemplateProcessingException e) {
				throw new SettingsException(e);
			} catch (IOException e) {
				throw new SettingsException(e);
			} finally {
				if (repository != null) {
					try {
						repository.close();
					} catch (IOException e) {
						throw new SettingsException(e);
					}
				}
			}
		}

		private static Builder newBuilder(
				File serviceHomeDir, 
				File repository,
				InputStream substitutionsStream,
				InputStream settingChangesStream,
				Map<String, String> variableToValueMap) throws SettingsException {
			try {
				return new Builder(
						serviceHomeDir, 
						repository, 
						substitutionsStream, 
						settingChangesStream, 
						variableToValueMap);
			} catch (SettingsException e) {
				throw new SettingsException(e);
			} catch (SAXException e) {
				throw new SettingsException(e);
			} catch (ParserConfigurationException e) {
				throw new SettingsException(e);
			} catch (TemplateProcessingException e) {
				throw new SettingsException(e);
			} catch (IOException e) {
				throw new SettingsException(e);
			}
		}

		/**
		 * Same archive handling as newBuilder(File, Map), but with an empty change map and no
		 * global variables, and neither serviceHomeDir nor repository is set.
		 */
		private static Builder newBuilderFromRepository(File repositoryFile) throws SettingsException {
			ZipFile repository = null;
			try {
				repository = new ZipFile(repositoryFile);
				return new Builder(
						getSubstitutionsStream(repository), 
						Collections.emptyMap(), 
						Collections.emptyMap());
			} catch (SettingsException e) {
				throw new SettingsException(e);
			} catch (SAXException e) {
				throw new SettingsException(e);
			} catch (ParserConfigurationException e) {
				throw new SettingsException(e);
			} catch (TemplateProcessingException e) {
				throw new SettingsException(e);
			} catch (IOException e) {
				throw new SettingsException(e);
			} finally {
				if (repository != null) {
					try {
						repository.close();
					} catch (IOException e) {
						throw new SettingsException(e);
					}
				}
			}
		}

		/**
		 * Reads changes from changedSettings.xml inside the archive; getChangedSettingsStream
		 * supplies an empty stream when that entry is absent.
		 */
		private static Builder newBuilderFromRepositoryWithChangedSettings(File repositoryFile) throws SettingsException {
			ZipFile repository = null;
			try {
				repository = new ZipFile(repositoryFile);
				return new Builder(
						getSubstitutionsStream(repository), 
						getChangedSettingsStream(repository),
						Collections.emptyMap());
			} catch (SettingsException e) {
				throw new SettingsException(e);
			} catch (SAXException e) {
				throw new SettingsException(e);
			} catch (ParserConfigurationException e) {
				throw new SettingsException(e);
			} catch (TemplateProcessingException e) {
				throw new SettingsException(e);
			} catch (IOException e) {
				throw new SettingsException(e);
			} finally {
				if (repository != null) {
					try {
						repository.close();
					} catch (IOException e) {
						throw new SettingsException(e);
					}
				}
			}
		}

		private static Builder newBuilder(InputStream substitutionsStream, InputStream settingChangesStream, Map<String, String> variableToValueMap) throws SettingsException {
			try {
				return new Builder(
						substitutionsStream, 
						settingChangesStream, 
						variableToValueMap);
			} catch (SettingsException e) {
				throw new SettingsException(e);
			} catch (SAXException e) {
				throw new SettingsException(e);
			} catch (ParserConfigurationException e) {
				throw new SettingsException(e);
			} catch (TemplateProcessingException e) {
				throw new SettingsException(e);
			} catch (IOException e) {
				throw new SettingsException(e);
			}
		}

		/**
		 * Empty state: immutable empty collections and a zero-length category array, with
		 * serviceHomeDir and repository left null.
		 */
		private Builder() {
			this.settings = Collections.emptyMap();
			this.templateToTarget = Collections.emptyMap();
			this.categories = new Category[0];
			this.settingRows = Collections.emptyList();
		}

		private Builder(
				File serviceHomeDir,
				File repository,
				InputStream substitutionsStream,
				InputStream settingChangesStream, 
				Map<String, String> variableToValueMap) throws SettingsException, 
			SAXException, ParserConfigurationException, TemplateProcessingException, IOException {
			this(serviceHomeDir, repository, substitutionsStream, SettingChangesFactory.getSettingChanges(settingChangesStream),
					variableToValueMap);
		}

		private Builder(
				File serviceHomeDir,
				File repository,
				InputStream substitutionsStream,
				Map<String, SettingChange> settingChanges,
				Map<String, String> variableToValueMap) throws SAXException, ParserConfigurationException,
				TemplateProcessingException, IOException {
			// The path fields are assigned after delegation because this(...) must be the first
			// statement; the delegated constructor leaves them unset.
			this(substitutionsStream, settingChanges, variableToValueMap);
			this.serviceHomeDir = serviceHomeDir;
			this.repository = repository;
		}
		
		private Builder(
				InputStream substitutionsStream, 
				InputStream settingChangesStream, 
				Map<String, String> variableToValueMap) throws SettingsException, SAXException, ParserConfigurationException, TemplateProcessingException, IOException {
			this(substitutionsStream, SettingChangesFactory.getSettingChanges(settingChangesStream), variableToValueMap);
		}

		private Builder(
				InputStream substitutionsStream,
				Map<String, SettingChange> settingChanges,
				Map<String, String> variableToValueMap) throws IOException, SAXException, ParserConfigurationException,
				TemplateProcessingException {
			// Parsed once; the same document feeds both Model and View so the view's rows line up
			// with the model's settings.
			Document substitutionsDocument = DomUtilities.parse(substitutionsStream, false, false, false);
			// Model combines the document with the changes keyed by id and the global variables to
			// produce the settings and the template mapping.
			Model model = new Model(substitutionsDocument, settingChanges, variableToValueMap);
			this.settings = model.getSettings();
			this.templateToTarget = model.getTemplateToTarget();
			// View receives the model's settings map rather than building its own, so categories
			// and rows are derived from the same Setting objects this instance exposes.
			View view = new View(substitutionsDocument, settings);
			this.categories = view.getCategories();
			this.settingRows = view.getSettingRows();
		}

		/**
		 * If no substitutions.xml can be found, tries override.xml and converts it
		 * to the substitutions format.
		 */
		private static InputStream getSubstitutionsStream(ZipFile repository) throws SettingsException {
			try {
				ZipEntry entry = repository.getEntry(FILE_SUBSTITUTIONS);
				if (entry != null) {
					return repository.getInputStream(entry);
				}
				entry = repository.getEntry(FILE_OVERRIDE);
				if (entry == null) {
					throw new IllegalStateException("Neither '" + FILE_SUBSTITUTIONS + "' nor '" + FILE_OVERRIDE +"' found.");
				}
				InputStream in = repository.getInputStream(entry);
				Document overridesDoc = DomUtilities.parse(in, false, false, false);
				Document substitutionsDoc = new OverrideConverter().convert(overridesDoc);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DomUtilities.serialize(out, substitutionsDoc, false);
				return new ByteArrayInputStream(out.toByteArray());
			} catch (IOException e) {
				throw new SettingsException(e);
			} catch (ParserConfigurationException e) {
				throw new SettingsException(e);
			} catch (SAXException e) {
				throw new SettingsException(e);
			} catch (TransformerException e) {
				throw new SettingsException(e);
			}
		}

		private static InputStream getChangedSettingsStream(ZipFile repository) throws SettingsException {
			try {
				ZipEntry entry = repository.getEntry(FILE_CHANGED_SETTINGS);
				if (entry != null) {
					return repository.getInputStream(entry);
				}
				// An absent entry is treated as no changes rather than an error.
				return SettingChangesFactory.emptyInputStream();
			} catch (IOException e) {
				throw new SettingsException(e);
			}
		}
	}

}
