package ch.e2e.xuml.substitutor;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Implementations in this package are found by scanning and created through a no-argument
 * constructor, so that constructor has to stay available.
 */
public interface PlaceholderSubstitutor {

	/**
	 * Determins whether the given placeholder substitutor can process a file with
	 * the given file path.
	 * 
	 * @param filePath The file path.
	 * @return True if the placeholder substitutor can process such a file, false
	 *         otherwise.
	 */
	boolean canProcess(String filePath);
	
	/**
	 * Applies the placeholder substitutes and writes the results into the writer.
	 * 
	 * @param reader The reader containing the text with placeholders.
	 * @param writer The writer receiving the text with applied substitutes.
	 * @param substitutions The placeholder substitutes.
	 * @throws PlaceholderSubstitutorException On any failure as any occurred {@link java.io.IOException} or any other error.
	 */
	void applySubstitutions(Reader reader, Writer writer, Map<String,String> substitutions) throws PlaceholderSubstitutorException;
	
}
