package ch.e2e.xuml.template;

import java.nio.charset.Charset;

/**
 * Constants needed by template implementations.
 */
public class TemplateConstants {

	/** The UTF-8 charset. */
	public static final Charset UTF_8_CHARSET = Charset.forName("UTF-8");

	/**
	 * Holds only constants, so construction is blocked.
	 */
	private TemplateConstants() {
		// do not instantiate.
	}

}
