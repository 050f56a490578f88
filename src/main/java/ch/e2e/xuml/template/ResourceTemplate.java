package ch.e2e.xuml.template;

import ch.e2e.xuml.substitutor.PlaceholderSubsitutorFactory;
import ch.e2e.xuml.substitutor.PlaceholderSubstitutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * A template to be found in the resources.
 */
public class ResourceTemplate implements Template {

	private final String resourceName;

	private final File targetFile;

	private final ClassLoader classLoader;

	/**
	 * @param resourceName the name of the resource to be read from the resources
	 * @param targetFile the file to write the contents into
	 */
	public ResourceTemplate(final String resourceName, final File targetFile) {
		// The context class loader is taken at construction time, not when the resource is read.
		this(resourceName, targetFile, Thread.currentThread().getContextClassLoader());
	}

	/**
	 * @param resourceName the name of the resource to be read from the resources
	 * @param targetFile the file to write the contents into
	 * @param classLoader the class loader to use when loading the resources
	 */
	public ResourceTemplate(final String resourceName, final File targetFile, final ClassLoader classLoader) {
		this.resourceName = resourceName;
		this.targetFile = targetFile;
		this.classLoader = classLoader;

	}

	@Override
	public String getName() {
		return this.resourceName;
	}

	protected String getResourceName() {
		return this.resourceName;
	}

	@Override
	public File getTargetFile() {
		return this.targetFile;
	}

	protected ClassLoader getClassLoader() {
		return this.classLoader;
	}

	@Override
	public PlaceholderSubstitutor getPlaceholderSubstitutor() {
		return PlaceholderSubsitutorFactory.getDefaultSubstitutor();
	}

	@Override
	public Reader getReader() throws TemplateProcessingException {
		// The template is decoded as UTF-8 whatever the platform default is, like the other
		// templates.
		return new InputStreamReader(getInputStream(), TemplateConstants.UTF_8_CHARSET);
	}

	@Override
	public Writer getWriter() throws TemplateProcessingException {
		// Parent directories are created first so a target in a new folder can be written; a
		// target with no parent path would throw a NullPointerException.
		getTargetFile().getParentFile().mkdirs();
		try {
			return new OutputStreamWriter(new FileOutputStream(getTargetFile()), getTargetFileCharset());
		} catch (final FileNotFoundException e) {
			throw new TemplateProcessingException(e);
		}
	}

	/**
	 * Subclasses override this to change only the output encoding.
	 */
	protected Charset getTargetFileCharset() {
		return TemplateConstants.UTF_8_CHARSET;
	}

	/**
	 * @return the resource stream
	 * @throws TemplateProcessingException if the resource cannot be found
	 */
	public InputStream getInputStream() throws TemplateProcessingException {
		// The classloader returns null rather than throwing for a missing resource, so null is
		// turned into a TemplateProcessingException here.
		final InputStream is = getResourceAsStream();
		if (is == null) {
			final String msg = "Could not find resource '" + getResourceName() + "'!";
			throw new TemplateProcessingException(msg);
		}
		return is;
	}

	/**
	 * Subclasses override this to try alternative resource names; returning null signals not
	 * found.
	 */
	protected InputStream getResourceAsStream() {
		return this.classLoader.getResourceAsStream(getResourceName());
	}
}
