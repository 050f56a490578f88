package ch.e2e.xuml.template;

import ch.e2e.xuml.utils.ConvertToUnixLineSeparatorLineReader;
import ch.e2e.xuml.utils.OperatingSystemInfo;

import java.io.File;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * A resource template specialized in handling scripts.
 */
public class ScriptResourceTemplate extends ResourceTemplate {

	/**
	 * The OS is evaluated once when the class loads and applies to every instance.
	 */
	private static final boolean WINDOWS_OS = OperatingSystemInfo.isWindowsOs();

	/**
	 * @param resourceName the name of the resource to find
	 * @param targetFile the target file for the resource
	 */
	public ScriptResourceTemplate(final String resourceName, final File targetFile) {
		super(resourceName, targetFile);
	}

	/**
	 * @param resourceName the name of the resource to find
	 * @param targetFile the target file for the resource
	 * @param classLoader the class loader to use for the resources
	 */
	public ScriptResourceTemplate(final String resourceName, final File targetFile, final ClassLoader classLoader) {
		super(resourceName, targetFile, classLoader);
	}

	@Override
	public Reader getReader() throws TemplateProcessingException {
		final Reader reader = super.getReader();
		// Off Windows, line separators are normalised to Unix so scripts do not carry carriage
		// returns.
		return isConvertToUnixLineSeparator() ? new ConvertToUnixLineSeparatorLineReader(reader) : reader;
	}

	private boolean isConvertToUnixLineSeparator() {
		return !WINDOWS_OS;
	}

	/**
	 * @return whether to set executable flags or not
	 */
	public boolean isSetExecutableFlags() {
		return !WINDOWS_OS;
	}

	@Override
	protected Charset getTargetFileCharset() {
		// on Windows the script is written in the platform default charset, elsewhere in UTF-8
		return WINDOWS_OS ? Charset.defaultCharset() : TemplateConstants.UTF_8_CHARSET;
	}

}
