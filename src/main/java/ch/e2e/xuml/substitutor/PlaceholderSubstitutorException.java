/*
 * Checked exception the substitutors throw when reading, parsing or writing fails.
 */
package ch.e2e.xuml.substitutor;

public class PlaceholderSubstitutorException extends Exception {

	public PlaceholderSubstitutorException(final String message) {
		super(message);
	}
	
	PlaceholderSubstitutorException(final Throwable cause) {
		super(cause);
	}
	
}
