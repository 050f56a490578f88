package ch.e2e.xuml.template;

import ch.e2e.xuml.settings.model.Setting;
import ch.e2e.xuml.substitutor.PlaceholderSubstitutor;
import ch.e2e.xuml.substitutor.PlaceholderSubstitutorException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Handles the processing of one template with the given substitutions.
 */
public class TemplateProcessor {

	private final Template template;

	private final Map<String, String> substitutions;

	private final Properties variables;

	/**
	 * Creates a processor for the given template without substitutions.
	 *
	 * @param template the template to be processed
	 * @param variables the variables to use for the placeholders
	 */
	public TemplateProcessor(final Template template, final Properties variables) {
		this.substitutions = new HashMap<>();
		this.template = template;
		this.variables = variables;
	}

	/**
	 * Creates a processor for the given template, using the settings as substitutions.
	 *
	 * @param template the template to be processed
	 * @param settings the settings to be used
	 * @param variables the variables to use for the placeholders
	 */
	public TemplateProcessor(final Template template, final Iterable<? extends Setting> settings,
			final Properties variables) {
		this(template, variables);
		addSubstitutions(settings);
	}

	/**
	 * Creates a processor for the given template, using the properties as substitutions.
	 *
	 * @param template the template to be processed
	 * @param substitutions the substitutions to be used
	 * @param variables the variables to use for the placeholders
	 */
	public TemplateProcessor(final Template template, final Properties substitutions,
			final Properties variables) {
		this(template, variables);
		addSubstitutions(substitutions);
	}

	/**
	 * @param settings the settings to be added as substitutions
	 */
	public void addSubstitutions(final Iterable<? extends Setting> settings) {
		for (final Setting setting : settings) {
			addSubstitution(setting);
		}
	}

	/**
	 * @param setting the setting to be used for replacing
	 */
	public void addSubstitution(final Setting setting) {
		// Settings with dependents are applied only to templates that use them; settings without
		// dependents apply to every template.
		if (!setting.hasDependents() || setting.isUsedInTemplate(template.getName())) {
			final String placeholder = getPlaceholder(setting);
			addSubstitution(placeholder, setting.getReplacedValue());
		}
	}

	/**
	 * @param properties the properties to be added
	 */
	public void addSubstitutions(final Properties properties) {
		for (final Map.Entry<Object, Object> entry : properties.entrySet()) {
			// Keys and values are converted with toString, so non-string entries are accepted, but
			// a null cannot occur in Properties.
			addSubstitution(entry.getKey().toString(), entry.getValue().toString());
		}
	}

	String getPlaceholder(final Setting setting) {
		return setting.getPlaceholderForTemplate(template.getName());
	}

	/**
	 * @param key the key to be used by the substitutor
	 * @param value the value to replace upon encountering the given key
	 */
	public void addSubstitution(final String key, String value) {
		// Values are expanded with ${name} variables before storing, e.g. "${home}/bin" with
		// home=/opt becomes "/opt/bin"; unknown variables are left as written.
		value = substituteConsoleProperties(value);
		// A later substitution with the same key replaces the earlier one, so the order of adding
		// decides which value wins.
		substitutions.put(key, value);
	}

	private String substituteConsoleProperties(final String value) {
		return StrSubstitutor.replace(value, getVariables());
	}

	private Properties getVariables() {
		return this.variables;
	}

	/**
	 * Processes the template with the given Variables and returns it.
	 *
	 * @return the processed template
	 */
	public String processToString() throws TemplateProcessingException {
		// Both are declared outside the try so the finally block can close whatever was opened
		// before a failure.
		Reader reader = null;
		StringWriter writer = null;
		try {
			reader = template.getReader();
			writer = new StringWriter();

			process(reader, writer);
			return writer.toString();
		} catch (final PlaceholderSubstitutorException e) {
			throw new TemplateProcessingException(e);
		} finally {
			close(reader, writer);
		}
	}

	/**
	 * Processes the template with the given Variables and writes it to the template's target
	 * file.
	 *
	 * @throws TemplateProcessingException if reading, writing or substituting fails
	 */
	public void processAndWrite() throws TemplateProcessingException {
		// If getWriter fails, the already opened reader is still closed in finally.
		Reader reader = null;
		Writer writer = null;
		try {
			reader = template.getReader();
			writer = template.getWriter();

			process(reader, writer);
		} catch (final PlaceholderSubstitutorException e) {
			throw new TemplateProcessingException(e);
		} finally {
			close(reader, writer);
		}
	}

	/**
	 * The substitutor comes from the template, so each template type decides the placeholder
	 * syntax.
	 */
	private void process(final Reader reader, final Writer writer) throws PlaceholderSubstitutorException {
		final PlaceholderSubstitutor substitutor = this.template.getPlaceholderSubstitutor();
		substitutor.applySubstitutions(reader, writer, substitutions);
	}

	/**
	 * Close failures are swallowed so they never hide an exception from processing; the reader is
	 * closed first and the writer still closes if that fails.
	 */
	private void close(final Reader reader, final Writer writer) {
		if (reader != null) {
			try {
				reader.close();
			} catch (final IOException e) {
				// ignore
			}
		}
		if (writer != null) {
			try {
				writer.close();
			} catch (final IOException e) {
				// ignore exception during close
			}
		}
	}
}
