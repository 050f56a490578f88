package ch.e2e.xuml.template;

import ch.e2e.xuml.utils.OperatingSystemInfo;

import java.io.File;
import java.io.InputStream;

/**
 * A resource template that will pick the first match of a platform specific template.
 */
public class PlatformSpecificResourceTemplate extends ResourceTemplate {

	private final String platform;

	/**
	 * @param resourceName the name of the resource to find
	 * @param targetFile the target file for the resource
	 * @param platform the platform to match
	 */
	public PlatformSpecificResourceTemplate(final String resourceName, final File targetFile, final String platform) {
		super(resourceName, targetFile);
		this.platform = platform;
	}

	/**
	 * @param resourceName the name of the resource to find
	 * @param targetFile the target file for the resource
	 * @param platform the platform to match
	 * @param classLoader the class loader to use for the resources
	 */
	public PlatformSpecificResourceTemplate(final String resourceName, final File targetFile, final String platform,
			final ClassLoader classLoader) {
		super(resourceName, targetFile, classLoader);
		this.platform = platform;
	}

	@Override
	protected InputStream getResourceAsStream() {
		// Lookup order is the explicit platform, then the detected OS name, then the plain
		// resource name; the first resource found wins.
		InputStream is = getResourceAsStream(this.platform);
		if (is == null) {
			is = getResourceAsStream(OperatingSystemInfo.getOsName().toString());
		}
		if (is == null) {
			is = super.getResourceAsStream();
		}
		return is;
	}

	private InputStream getResourceAsStream(final String platformSpecificSuffix) {
		// An empty suffix means the unsuffixed name, e.g. "run.sh" with "linux" becomes
		// "run.sh.linux" but with "" stays "run.sh".
		final String resourceName = platformSpecificSuffix.isEmpty() ? getResourceName() : getResourceName() + '.' + platformSpecificSuffix;
		return getClassLoader().getResourceAsStream(resourceName);
	}

}
