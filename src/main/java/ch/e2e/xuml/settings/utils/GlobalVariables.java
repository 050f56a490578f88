/*
 * Reads and writes name/value variables kept in a setting.properties file inside a directory, and
 * expands {{name}} placeholders in strings from such a map. getInstance hands out one shared
 * instance per directory File. Reads parse the file once and reuse the cached Properties until a
 * store marks them stale. Writes go to a temporary file that then replaces the real one. Reads and
 * writes lock on the same File object, so on one instance they do not interleave.
 */
package ch.e2e.xuml.settings.utils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.text.StrSubstitutor;

public final class GlobalVariables
{
	public static final String GLOBAL_VARIABLE_BEGIN = "{{";
	public static final String GLOBAL_VARIABLE_END = "}}";

	private static final String PROPERTIES_FILENAME = "setting.properties";
	private static final ConcurrentMap<File, GlobalVariables> INSTANCES = new ConcurrentHashMap<File, GlobalVariables>();

	/**
	 * Example: with variables {host=db1}, "url={{host}}:5432" becomes "url=db1:5432"; placeholders
	 * with unknown names are left as they are.
	 */
	public static String replace(String source, Map<String, String> variables)
	{
		StrSubstitutor substitutor = new StrSubstitutor(variables, GLOBAL_VARIABLE_BEGIN, GLOBAL_VARIABLE_END);
		return substitutor.replace(source);
	}

	public static GlobalVariables getInstance(File directory)
	{
		GlobalVariables instance = INSTANCES.get(directory);
		if (instance == null)
		{
			GlobalVariables newInstance = new GlobalVariables(directory);
			// If another thread registered an instance first, putIfAbsent returns that one and the
			// newly built one is dropped, so every caller gets the registered instance.
			instance = INSTANCES.putIfAbsent(directory, newInstance);
			if (instance == null)
			{
				instance = newInstance;
			}
		}
		return instance;
	}

	private final File propertiesFile;
	private Properties properties;
	/**
	 * Set by store so that the next read reloads the file instead of returning the cached
	 * properties.
	 */
	private boolean modified;

	private GlobalVariables(File directory)
	{
		propertiesFile = new File(directory, PROPERTIES_FILENAME);
	}

	public List<Variable> getVariables()
	{
		Map<String, String> keysAndValues = getKeysAndValues();
		List<Variable> variables = new ArrayList<Variable>(keysAndValues.size());
		for (Map.Entry<String, String> entry : keysAndValues.entrySet())
		{
			Variable variable = new Variable(entry.getKey(), entry.getValue());
			variables.add(variable);
		}
		return variables;
	}

	public Map<String, String> getKeysAndValues()
	{
		try
		{
			// noinspection unchecked,rawtypes
			return (Map<String, String>) (Map) getProperties();
		}
		catch (IOException e)
		{
			// A missing or unreadable file yields an empty, immutable map instead of an error.
			return Collections.emptyMap();
		}
	}

	private Properties getProperties() throws IOException
	{
		synchronized (propertiesFile)
		{
			if (modified || properties == null)
			{
				properties = new Properties();
				FileReader reader = new FileReader(propertiesFile);
				try
				{
					properties.load(reader);
				}
				finally
				{
					reader.close();
				}
			}
			try
			{
				return properties;
			}
			finally
			{
				// Cleared after the read so that later reads reuse the cache until the next store.
				modified = false;
			}
		}
	}

	public void store(Iterable<? extends Variable> variables) throws IOException
	{
		Properties properties = toProperties(variables);
		store(properties);
	}

	private void store(Properties properties) throws IOException
	{
		synchronized (propertiesFile)
		{
			modified = true;
			// The temporary file sits next to the real one and is named setting.properties.new.
			File tmpPropertiesFile = new File(propertiesFile.getParentFile(), PROPERTIES_FILENAME + ".new");
			if (tmpPropertiesFile.exists())
			{
				tmpPropertiesFile.delete();
			}
			FileWriter writer = new FileWriter(tmpPropertiesFile);
			try
			{
				properties.store(writer, null);
			}
			finally
			{
				writer.close();
			}
			// Replaces the real file in one step and throws if that fails, so it is never lost.
			Files.move(tmpPropertiesFile.toPath(), propertiesFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private Properties toProperties(Iterable<? extends Variable> variables)
	{
		Properties properties = new Properties();
		for (Variable variable : variables)
		{
			// If two variables have the same name, the later one overwrites the earlier one.
			properties.setProperty(variable.getName(), variable.getValue());
		}
		return properties;
	}
}
