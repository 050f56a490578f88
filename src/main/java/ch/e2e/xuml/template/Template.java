package ch.e2e.xuml.template;

import ch.e2e.xuml.substitutor.PlaceholderSubstitutor;

import java.io.File;
import java.io.Reader;
import java.io.Writer;

/**
 * A <em>template</em> is a stream of text, in which placeholders are
 * substituted, and which may be written, using a {@link Writer}, to its
 * {@link #getTargetFile()}.
 */
public interface Template {

	/**
	 * @return the name of the template
	 */
	String getName();

	/**
	 * @return the substitutor to be used
	 */
	PlaceholderSubstitutor getPlaceholderSubstitutor();

	/**
	 * Implementations may return a {@link Reader} that pre-filters, mutates or
	 * replaces the input, for example converting Windows line endings into Unix
	 * line endings.
	 *
	 * @return the {@link Reader} to read from. Never <code>null</code>.
	 * @throws TemplateProcessingException if the reader cannot be created
	 */
	Reader getReader() throws TemplateProcessingException;

	/**
	 * Used by {@link TemplateProcessor#processAndWrite()} to write the processed template.
	 *
	 * @return the {@link Writer} to write the processed template to. Never
	 *         <code>null</code>.
	 * @throws TemplateProcessingException if the writer cannot be created
	 */
	Writer getWriter() throws TemplateProcessingException;

	/**
	 * @return the target file associated with the template
	 */
	File getTargetFile();

}
