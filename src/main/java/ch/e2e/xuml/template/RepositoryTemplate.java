/*
 * Reads a template entry from an open zip repository and writes the processed text to a target
 * file, sometimes encrypted. The constructor looks up the entry once and fails fast if it is
 * absent. It also fixes the substitutor and the encryption choice from the entry name. Each
 * getReader call opens a fresh stream over the entry. getWriter creates the target's parent
 * directories and, for entries under "wsdl/", wraps the file stream in a cipher stream.
 */
package ch.e2e.xuml.template;

import ch.e2e.crypto.CryptographyFactory;
import ch.e2e.crypto.Encrypt;
import ch.e2e.xuml.substitutor.PlaceholderSubsitutorFactory;
import ch.e2e.xuml.substitutor.PlaceholderSubstitutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A template whose content is from the repositories.
 */
public class RepositoryTemplate implements Template {

	/**
	 * Matched with startsWith against the full entry name, so "wsdl/a.wsdl" is encrypted but
	 * "conf/wsdl/a.wsdl" is not.
	 */
	private static final String WSDL_PATH_PART = "wsdl/";

	private final ZipFile repository;

	private final String name;

	private final File targetFile;

	private final PlaceholderSubstitutor substitutor;

	private ZipEntry templateEntry;

	private final boolean encryptOutput;

	/**
	 * @param repository the repository to read from
	 * @param templateName the name of the template entry in the repository
	 * @param targetFile the target file
	 */
	public RepositoryTemplate(final ZipFile repository, final String templateName, final File targetFile)
			throws TemplateProcessingException {

		this.repository = repository;
		this.name = templateName;
		this.targetFile = targetFile;

		this.templateEntry = repository.getEntry(templateName);
		if (this.templateEntry == null) {
			throw new TemplateProcessingException("Template '" + templateName + "' not found in repository '" + repository.getName() + "'.");
		}

		// entries below the wsdl path are written encrypted
		this.encryptOutput = templateName.startsWith(WSDL_PATH_PART);

		// The factory picks the substitutor from the template name, and the same instance serves
		// every processing run.
		this.substitutor = PlaceholderSubsitutorFactory.getSubstitutor(templateName);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public PlaceholderSubstitutor getPlaceholderSubstitutor() {
		return this.substitutor;
	}

	@Override
	public File getTargetFile() {
		return this.targetFile;
	}

	@Override
	public Reader getReader() throws TemplateProcessingException {
		try {
			return new InputStreamReader(getInputStream(), TemplateConstants.UTF_8_CHARSET);
		} catch (final IOException e) {
			throw new TemplateProcessingException(e);
		}
	}

	private InputStream getInputStream() throws IOException {
		return this.repository.getInputStream(this.templateEntry);
	}

	@Override
	public Writer getWriter() throws TemplateProcessingException {
		// Creates missing directories so the FileOutputStream below can open the target. The
		// mkdirs result is ignored, so a failure shows up as the wrapped exception from opening
		// the file.
		getTargetFile().getParentFile().mkdirs();

		try {
			final OutputStream out = this.encryptOutput ? getEncryptedOutputStream() : getOutputStream();
			return new OutputStreamWriter(out, TemplateConstants.UTF_8_CHARSET);
		} catch (final IOException e) {
			throw new TemplateProcessingException(e);
		}
	}

	private OutputStream getOutputStream() throws FileNotFoundException {
		return new FileOutputStream(getTargetFile());
	}

	private OutputStream getEncryptedOutputStream() throws IOException {
		final Encrypt encrypt = CryptographyFactory.getEncryption("e2ecrypt01");
		// The writer wraps this cipher stream, so encryption applies to the bytes after UTF-8
		// encoding.
		return encrypt.getCipherOutputStream(getOutputStream());
	}
}
