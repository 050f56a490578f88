/*
 * Anything that can emit a reload command and be ordered.
 */
package ch.e2e.xuml.settings.model;

public interface Reloadable extends Comparable<Reloadable> {

    String reloadCommand();

}
