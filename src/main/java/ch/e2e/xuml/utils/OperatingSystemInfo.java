/*
 * Detects the operating system family once, at class load, and answers script-related questions
 * from it. The name reported by the OperatingSystemMXBean is lowercased and searched for "windows"
 * or "linux", e.g. "Windows 10" gives WIN32. Every helper only distinguishes Windows from the
 * rest, so LINUX and UNKNOWN (e.g. macOS) both get ".sh", "# ", no executable suffix and no "set "
 * prefix.
 */
package ch.e2e.xuml.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Locale;

public class OperatingSystemInfo {

	private static final String SUFFIX_BAT = ".bat";
	private static final String SUFFIX_SH = ".sh";
	private static final String SUFFIX_EXE = ".exe";

	private static final String COMMENT_WINDOWS = "REM ";
	private static final String COMMENT_UNIX = "# ";

	private static final String COMMAND_SET = "set ";

	private static final String OS_WINDOWS = "windows";
	private static final String OS_LINUX = "linux";

	/**
	 * Evaluated once during class initialization; every query reuses this value.
	 */
	private static final OsName OS_NAME = OsName.getOsName();

	public static OsName getOsName() {
		return OS_NAME;
	}

	public static boolean isOsName(OsName osName) {
		return getOsName().equals(osName);
	}

	public static boolean isWindowsOs() {
		return isOsName(OsName.WIN32);
	}

	public static boolean isLinuxOs() {
		return isOsName(OsName.LINUX);
	}

	public static String scriptSuffix() {
		return isWindowsOs() ? SUFFIX_BAT : SUFFIX_SH;
	}

	public static String executableSuffix() {
		return isWindowsOs() ? SUFFIX_EXE : "";
	}

	public static String lineComment() {
		return isWindowsOs() ? COMMENT_WINDOWS : COMMENT_UNIX;
	}

	public static String commandSet() {
		return isWindowsOs() ? COMMAND_SET : "";
	}

	private OperatingSystemInfo() {
		// no instances
	}

	/**
	 * <p>Simplified Names of different OS families</p>
	 */
	public enum OsName {
		WIN32,
		LINUX,
		UNKNOWN;

		/**
		 * Substring match, so any name containing "windows" counts as WIN32, checked before
		 * "linux".
		 */
		private static OsName getOsName() {
			OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
			String osName = osBean.getName().toLowerCase();
			if (osName.contains(OS_WINDOWS)) {
				return WIN32;
			} else if (osName.contains(OS_LINUX)) {
				return LINUX;
			} else {
				return UNKNOWN;
			}
		}

		@Override
		public String toString() {
			return name().toLowerCase(Locale.ROOT);
		}

	}

}
