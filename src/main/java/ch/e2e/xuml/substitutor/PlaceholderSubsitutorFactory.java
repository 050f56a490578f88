/*
 * Chooses a PlaceholderSubstitutor for a file path. When the class loads, it scans this package
 * with ClassFinder and keeps the concrete classes that implement PlaceholderSubstitutor and are
 * not nested in this factory. On each lookup it instantiates those classes in the order
 * ClassFinder returned them and asks each one canProcess. It returns the first that accepts, or a
 * shared DefaultSubstitutor that reads text line by line and replaces placeholders in each line.
 */
package ch.e2e.xuml.substitutor;

import ch.e2e.util.StringTools;
import ch.e2e.xuml.utils.ClassFilter;
import ch.e2e.xuml.utils.ClassFinder;
import ch.e2e.xuml.utils.LineWithSeparatorReader;
import ch.e2e.xuml.utils.LineWithSeparatorReaderImpl;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Modifier;
import java.util.Map;

public class PlaceholderSubsitutorFactory {

	/**
	 * Must stay declared above the static block, which reads it. Static initializers run in text
	 * order, so moving it below would leave it null during the scan.
	 */
	private static final String PACKAGE_NAME = PlaceholderSubsitutorFactory.class.getPackage().getName();
	private static final Class<?>[] SUBSTITUTOR_CLASSES;
	private static final DefaultSubstitutor DEFAULT_SUBSTITUTOR = new DefaultSubstitutor();

	static {
		SUBSTITUTOR_CLASSES = collectPlaceholderSubstitutorClasses();
	}

	private static Class<?>[] collectPlaceholderSubstitutorClasses() {
		final ClassFinder classFinder = new ClassFinder(PACKAGE_NAME, new PlaceholderSubstitutorFilter());

		return classFinder.getClasses();
	}

	/**
	 * Finds the matching placeholder substitutor implementing the
	 * {@link PlaceholderSubstitutor} interface for the given file name. If no
	 * matching substitutor is found, a {@link DefaultSubstitutor default} one
	 * will be returned.
	 * 
	 * @param filePath The given file name.
	 * @return A placeholder substitutor or the default one.
	 */
	public static PlaceholderSubstitutor getSubstitutor(final String filePath) {
		final PlaceholderSubstitutor substitutor = findPlaceholderSubstitutor(filePath);

		return (substitutor == null ? DEFAULT_SUBSTITUTOR : substitutor);
	}

	/**
	 * Returns the default placeholder substitutor implementing the
	 * {@link PlaceholderSubstitutor} interface.
	 * 
	 * @return The default placeholder substitutor.
	 */
	public static PlaceholderSubstitutor getDefaultSubstitutor() {
		return DEFAULT_SUBSTITUTOR;
	}

	/**
	 * Find matching placeholder substitutor for the given file.
	 * 
	 * @param filePath The file name for which a substitutor will be looked up.
	 * @return A placeholder substitutor or null if none matches.
	 */
	private static PlaceholderSubstitutor findPlaceholderSubstitutor(final String filePath) {
		for (final Class<?> substitutorClass : SUBSTITUTOR_CLASSES) {
			try {
				// A new instance is made for each lookup, so callers never share state such as
				// IniPlaceholderSubstitutor's Ini. A class is picked only if it has an accessible
				// no-argument constructor.
				final PlaceholderSubstitutor substitutor = (PlaceholderSubstitutor) substitutorClass.newInstance();

				if (!substitutor.canProcess(filePath)) {
					continue;
				}

				return substitutor;

			} catch (InstantiationException | IllegalAccessException e) {
				// A class that cannot be instantiated is skipped, and the search moves on to the
				// next class.
				continue;
			}
		}

		return null;
	}

	/**
	 * Fallback that accepts any path. The scan never finds it, because the filter rejects classes
	 * enclosed in this factory.
	 */
	static class DefaultSubstitutor implements PlaceholderSubstitutor {

		@Override
		public boolean canProcess(final String filePath) {
			return true;
		}

		@Override
		public void applySubstitutions(final Reader reader, final Writer writer,
				final Map<String, String> substitutions) throws PlaceholderSubstitutorException {
			try {

				final LineWithSeparatorReader lineReader = wrapReader(reader);

				// With an empty map, lines are copied unchanged without calling replaceProperties.
				// The map must not be null, since isEmpty is called on it.
				if (hasSubstitutions(substitutions)) {

					applySubstitutions(lineReader, writer, substitutions);

				} else {

					copy(lineReader, writer);
				}

			} catch (final IOException e) {
				throw new PlaceholderSubstitutorException(e);
			}
		}

		private LineWithSeparatorReader wrapReader(final Reader reader) {
			// Reuses the reader if it already offers readLineWithSeparator; otherwise it is
			// wrapped.
			return (reader instanceof LineWithSeparatorReader ? (LineWithSeparatorReader) reader
					: new LineWithSeparatorReaderImpl(reader));
		}

		private boolean hasSubstitutions(final Map<String, String> substitutions) {
			return !substitutions.isEmpty();
		}

		private void applySubstitutions(final LineWithSeparatorReader reader, final Writer writer,
				final Map<String, String> substitutions) throws IOException {
			String line;

			while ((line = reader.readLineWithSeparator()) != null) {
				applySubstitutions(line, writer, substitutions);
			}
		}

		private void applySubstitutions(final String line, final Writer writer,
				final Map<String, String> substitutions) throws IOException {
			final String modifiedLine = StringTools.replaceProperties(line, substitutions);

			write(modifiedLine, writer);
		}

		private void copy(final LineWithSeparatorReader reader, final Writer writer) throws IOException {
			String line;

			while ((line = reader.readLineWithSeparator()) != null) {
				write(line, writer);
			}
		}

		private void write(final String line, final Writer writer) throws IOException {
			// Lines are written as returned, with nothing appended, so line endings come only from
			// the reader. The writer is neither flushed nor closed here.
			writer.write(line);
		}

	}

	private static class PlaceholderSubstitutorFilter implements ClassFilter {

		@Override
		public boolean accept(final Class<?> aClass) {
			// Only the interface and abstract modifiers are checked here; whether a usable
			// constructor exists is found out later, when newInstance is called.
			return (implementsPlaceholderSubstitutor(aClass) && canBeInstantiated(aClass))
					&& !isInnerClassOfPlaceholderSubstitutorFactory(aClass);
		}

		private boolean implementsPlaceholderSubstitutor(final Class<?> aClass) {
			return PlaceholderSubstitutor.class.isAssignableFrom(aClass);
		}

		private boolean canBeInstantiated(final Class<?> aClass) {
			final int classModifers = aClass.getModifiers();

			return (!Modifier.isInterface(classModifers) && !Modifier.isAbstract(classModifers));
		}

		private boolean isInnerClassOfPlaceholderSubstitutorFactory(final Class<?> aClass) {
			return (aClass.getEnclosingClass() == PlaceholderSubsitutorFactory.class);
		}

	}

}
