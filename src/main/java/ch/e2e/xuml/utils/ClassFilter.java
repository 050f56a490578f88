/*
 * Predicate on a loaded class; ClassFinder keeps only classes it accepts.
 */
package ch.e2e.xuml.utils;

public interface ClassFilter {
	boolean accept(Class<?> aClass);
}
