/*
 * Checks that PlaceholderSubsitutorFactory picks a substitutor by file extension, and that it
 * still finds its substitutor classes when the folder they are loaded from has a space in its
 * path.
 */
package ch.e2e.xuml.substitutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceholderSubsitutorFactoryTest {

	@Test
	void picksSubstitutorByFileName() {
		// The folder in the path does not matter: .tab gives the XML substitutor.
		assertEquals(XmlPlaceholderSubstitutor.class, PlaceholderSubsitutorFactory.getSubstitutor("tabfiles/a.tab").getClass());
		assertEquals(IniPlaceholderSubstitutor.class, PlaceholderSubsitutorFactory.getSubstitutor("a.ini").getClass());
		assertEquals(IniPlaceholderSubstitutor.class, PlaceholderSubsitutorFactory.getSubstitutor("a.cfg").getClass());
		assertEquals(IniPlaceholderSubstitutor.class, PlaceholderSubsitutorFactory.getSubstitutor("a.properties").getClass());
		assertEquals(YamlPlaceholderSubstitutor.class, PlaceholderSubsitutorFactory.getSubstitutor("a.yaml").getClass());
		// .yml is not treated as YAML and gets the shared default substitutor instance, hence
		// assertSame.
		assertSame(PlaceholderSubsitutorFactory.getDefaultSubstitutor(), PlaceholderSubsitutorFactory.getSubstitutor("a.yml"));
	}

	@Test
	void findsSubstitutorsInClassFolderWithSpaceInItsPath(@TempDir Path dir) throws Exception {
		Path classes = Paths.get(PlaceholderSubsitutorFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path copy = dir.resolve("with space");
		// Files.walk yields each folder before its contents, so every folder is copied, and so
		// created, before the files inside it.
		try (Stream<Path> paths = Files.walk(classes)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, copy.resolve(classes.relativize(path).toString()));
			}
		}
		// A null parent keeps the test's own copy of the factory out of reach, so the copied
		// classes are the ones loaded; reflection and class names are used because classes from
		// two loaders never compare equal.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { copy.toUri().toURL() }, null)) {
			Class<?> factory = loader.loadClass(PlaceholderSubsitutorFactory.class.getName());
			Object substitutor = factory.getMethod("getSubstitutor", String.class).invoke(null, "a.tab");
			assertEquals(XmlPlaceholderSubstitutor.class.getName(), substitutor.getClass().getName());
		}
	}
}
