package ch.e2e.xuml.template;

/**
 * An exception concerning processing of templates, also used to wrap other
 * exceptions.
 */
public class TemplateProcessingException extends Exception {

	/**
	 * @param cause the exception to wrap
	 */
	public TemplateProcessingException(final Throwable cause) {
		// Wraps IO and substitution failures so callers handle one checked type.
		super(cause);
	}

	/**
	 * @param message the message
	 */
	public TemplateProcessingException(final String message) {
		super(message);
	}

}
