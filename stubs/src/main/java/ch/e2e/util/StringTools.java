/*
 * Stand-in for the maker's string library, which no registry serves: only the members this
 * project calls, handing on to commons-lang3.
 */
package ch.e2e.util;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

public final class StringTools {

	private StringTools() {
	}

	public static String join(List<String> parts, String separator) {
		return StringUtils.join(parts, separator);
	}

	/**
	 * Replaces each ${name} by the map's value; an unknown ${name} stays as written.
	 */
	public static String replaceProperties(String text, Map<String, String> properties) {
		return StrSubstitutor.replace(text, properties);
	}
}
