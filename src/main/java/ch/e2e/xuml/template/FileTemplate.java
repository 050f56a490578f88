/*
 * Reads a template from one file and writes the processed result to another file, decoding and
 * encoding both as UTF-8. The reported name is the template file's name, and substitution uses the
 * factory's default substitutor. Each getReader or getWriter call opens a new stream that the
 * caller must close, and a missing file is rethrown as TemplateProcessingException.
 */
package ch.e2e.xuml.template;

import ch.e2e.xuml.substitutor.PlaceholderSubsitutorFactory;
import ch.e2e.xuml.substitutor.PlaceholderSubstitutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * A {@link Template} implementation that is retrieving its streams from the
 * filesystem.
 */
public class FileTemplate implements Template {

	private final File templateFile;

	private final File targetFile;

	/**
	 * @param templateFile the file to read from
	 * @param targetFile the file to write to
	 */
	public FileTemplate(final File templateFile, final File targetFile) {
		this.templateFile = templateFile;
		this.targetFile = targetFile;
	}

	@Override
	public String getName() {
		return templateFile.getName();
	}

	@Override
	public PlaceholderSubstitutor getPlaceholderSubstitutor() {
		return PlaceholderSubsitutorFactory.getDefaultSubstitutor();
	}

	@Override
	public File getTargetFile() {
		return this.targetFile;
	}

	@Override
	public Reader getReader() throws TemplateProcessingException {
		try {
			return new InputStreamReader(new FileInputStream(templateFile), TemplateConstants.UTF_8_CHARSET);
		} catch (FileNotFoundException e) {
			throw new TemplateProcessingException(e);
		}
	}

	@Override
	public Writer getWriter() throws TemplateProcessingException {
		try {
			// No parent directories are created here, so a target inside a missing directory fails
			// with FileNotFoundException, which is wrapped. An existing target is truncated on
			// open.
			return new OutputStreamWriter(new FileOutputStream(getTargetFile()), TemplateConstants.UTF_8_CHARSET);
		} catch (FileNotFoundException e) {
			throw new TemplateProcessingException(e);
		}
	}

}
