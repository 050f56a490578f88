/*
 * Checks TemplateProcessor over several template kinds: a file, class-path resources in plain,
 * script, INI and platform-specific form, and failure on missing or unreadable input. Templates
 * are written to a temporary folder. Each resource loader is a URLClassLoader over one subfolder
 * with no parent, so only the files written for that test can be found.
 */
package ch.e2e.xuml.template;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.xuml.utils.OperatingSystemInfo;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateProcessorTest {

	@TempDir
	File dir;

	private File target() {
		// Its parent folder out is not created here; tests that write to it must create it first.
		return new File(dir, "out/target");
	}

	private File write(String name, String content) throws IOException {
		// Parent folders are created, so names may contain folders, as resources relies on.
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(UTF_8));
		return file;
	}

	/** A class loader over a new folder holding the given resources, each name followed by its content. */
	private ClassLoader resources(String folder, String... namesAndContents) throws IOException {
		// Names and contents alternate; the folder is created even when no resources are given, as
		// for the empty loader.
		for (int i = 0; i < namesAndContents.length; i += 2) {
			write(folder + "/" + namesAndContents[i], namesAndContents[i + 1]);
		}
		return new URLClassLoader(new URL[] { new File(dir, folder).toURI().toURL() }, null);
	}

	private static String process(Template template, Properties substitutions) throws TemplateProcessingException {
		// Uses empty variables and returns the text without writing the target.
		return new TemplateProcessor(template, substitutions, new Properties()).processToString();
	}

	@Test
	void processesFileAndResourceTemplates() throws Exception {
		Properties substitutions = new Properties();
		// A substitution value may itself hold ${user}, which is filled from the variables, giving
		// hello bob-x.
		substitutions.setProperty("name", "${user}-x");
		Properties variables = new Properties();
		variables.setProperty("user", "bob");
		File target = target();
		target.getParentFile().mkdirs();

		new TemplateProcessor(new FileTemplate(write("in.txt", "hello ${name}\r\n"), target), substitutions, variables).processAndWrite();
		assertEquals("hello bob-x\r\n", new String(Files.readAllBytes(target.toPath()), UTF_8));

		substitutions.setProperty("name", "bob");
		ClassLoader loader = resources("res", "a.txt", "a ${name}\r\nb\r\n", "a.ini", "[s]\nk = ${name}\n");
		assertEquals("a bob\r\nb\r\n", process(new ResourceTemplate("a.txt", target, loader), substitutions));
		// The script form turns each CRLF into LF, while the plain resource form keeps CRLF.
		assertEquals("a bob\nb\n", process(new ScriptResourceTemplate("a.txt", target, loader), substitutions));
		String ini = process(new IniResourceTemplate("a.ini", target, loader), substitutions);
		assertTrue(ini.contains("k = bob"), ini);

		// processAndWrite must write the same text that processToString returns.
		new TemplateProcessor(new ResourceTemplate("a.txt", target, loader), substitutions, variables).processAndWrite();
		assertEquals("a bob\r\nb\r\n", new String(Files.readAllBytes(target.toPath()), UTF_8));
	}

	@Test
	void platformSpecificTemplatePrefersPlatformThenOsThenPlainName() throws Exception {
		// The platform-specific lookup tries name.platform first, then name.os for the running
		// system, then the plain name.
		String os = OperatingSystemInfo.getOsName().toString();
		ClassLoader all = resources("all", "run.sh", "plain", "run.sh." + os, "os", "run.sh.x86", "platform");
		ClassLoader plain = resources("plain", "run.sh", "plain");
		Properties none = new Properties();

		assertEquals("platform", process(new PlatformSpecificResourceTemplate("run.sh", target(), "x86", all), none));
		// No run.sh.arm exists, so the OS-specific file is expected.
		assertEquals("os", process(new PlatformSpecificResourceTemplate("run.sh", target(), "arm", all), none));
		assertEquals("plain", process(new PlatformSpecificResourceTemplate("run.sh", target(), "arm", plain), none));
	}

	@Test
	void missingOrUnreadableTemplateFails() throws Exception {
		ClassLoader empty = resources("empty");
		assertThrows(TemplateProcessingException.class,
				() -> process(new ResourceTemplate("missing.txt", target(), empty), new Properties()));

		// The reader fails on every read, so the IOException must be turned into a
		// TemplateProcessingException, as a missing resource is above.
		FileTemplate unreadable = new FileTemplate(write("in.txt", ""), target()) {
			@Override
			public Reader getReader() {
				return new Reader() {
					@Override
					public int read(char[] buffer, int offset, int length) throws IOException {
						throw new IOException("read failed");
					}

					@Override
					public void close() {
					}
				};
			}
		};
		assertThrows(TemplateProcessingException.class, () -> process(unreadable, new Properties()));
	}
}
