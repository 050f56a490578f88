/*
 * Loads a YAML document into nested maps, replaces placeholders in the string values of those maps
 * at any depth, and writes the maps back with dumpAsMap. Only map values are touched: keys, list
 * elements and non-string scalars keep their loaded values, so a value such as [${a}] comes out
 * unchanged.
 */
package ch.e2e.xuml.substitutor;

import ch.e2e.util.StringTools;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlPlaceholderSubstitutor implements PlaceholderSubstitutor {
	
	private static final String YAML_SUFFIX = ".yaml";
	
	@Override
	public boolean canProcess(final String filePath) {
		return filePath.endsWith(YAML_SUFFIX);
	}
	
	@Override
	public void applySubstitutions(final Reader reader, final Writer writer, final Map<String, String> substitutions) throws PlaceholderSubstitutorException {
		// A new Yaml is made for each call. SafeConstructor builds only standard types such as
		// maps, lists, strings and numbers.
		final Yaml yaml = new Yaml(new SafeConstructor());
		
		// Syntax errors surface as SnakeYAML's unchecked YAMLException, which is not wrapped in
		// PlaceholderSubstitutorException.
		final Object loadedYaml = yaml.load(reader);
		// An empty file stays empty; a top level other than a map is refused.
		if (loadedYaml == null) {
			return;
		}
		if (!(loadedYaml instanceof Map)) {
			throw new PlaceholderSubstitutorException("The top level of a YAML file must be a map");
		}
		@SuppressWarnings("unchecked")
		final Map<Object, Object> deserializedYaml = (Map<Object, Object>) loadedYaml;
		
		applySubstitutions(deserializedYaml, substitutions);
		
		// The output is regenerated from the map rather than copied from the input, so the input's
		// layout and comments are not carried over.
		final String serializedYaml = yaml.dumpAsMap(deserializedYaml);
		
		try {
			
			writer.write(serializedYaml);
			
		} catch (IOException e) {
			throw new PlaceholderSubstitutorException(e);
		}
	}
	
	private void applySubstitutions(final Map<Object, Object> yamlAsMap, final Map<String, String> substitutions) {
		for (final Map.Entry<Object, Object> mapEntry : yamlAsMap.entrySet()) {
			applySubstitutions(mapEntry, substitutions);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void applySubstitutions(final Map.Entry<Object, Object> mapEntry, final Map<String, String> substitutions) {
		final Object value = mapEntry.getValue();
		
		if (value instanceof Map) {
			applySubstitutions((Map<Object, Object>)value, substitutions);
		} else if (value instanceof String) {
			applySubstitutions((String)value, mapEntry, substitutions);
		}
	}
	
	private void applySubstitutions(final String value, final Map.Entry<Object, Object> mapEntry, final Map<String, String> substitutions) {
		final String replacedValue = StringTools.replaceProperties(value, substitutions);
		
		// setValue is called only when the string changed, so unchanged entries stay as loaded.
		if (!value.equals(replacedValue)) {
			mapEntry.setValue(replacedValue);
		}
	}
	
}
