/*
 * Checked exception wrapping every failure raised while building or using settings.
 */
package ch.e2e.xuml.settings;

public class SettingsException extends Exception {
	public SettingsException(Throwable cause) {
		super(cause);
	}
}
