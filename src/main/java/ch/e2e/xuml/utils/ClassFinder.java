/*
 * Collects the classes that sit directly in one package, across every classpath location the class
 * loader reports for it, and keeps those a ClassFilter accepts. The search runs once, in the
 * constructor. The package name becomes a resource path, and each matching URL is scanned as a
 * folder or a jar. Each candidate class file name is then turned back into a qualified name,
 * loaded and filtered, and classes that fail to load or are rejected are dropped silently.
 */
package ch.e2e.xuml.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassFinder {

	private static final char PACKAGE_SEPARATOR = '.';
	private static final char RESOURCE_SEPARATOR = '/';

	private static final char FILE_SEPARATOR = File.separatorChar;
	private static final String CLASS_FILE_SUFFIX = ".class";

	private static final ClassFilter ACCEPT_ALL_CLASSES =
			new AcceptAllClassFilter();

	private final String packageName;

	private final ClassFilter classFilter;

	private final Class<?>[] classes;

	public ClassFinder(String packageName) {
		this(packageName, ACCEPT_ALL_CLASSES);
	}

	public ClassFinder(String packageName, ClassFilter classFilter) {
		this.packageName = packageName;
		this.classFilter = classFilter;
		// The scan happens here, once; later classpath changes are not seen by getClasses.
		this.classes = findClasses();
	}

	public Class<?>[] getClasses() {
		return classes;
	}

	private Class<?>[] findClasses() {
		String resourceName = getResourceName(packageName);

		Enumeration<URL> resources = getResources(resourceName);

		return findClasses(resources);
	}

	/**
	 * A package can map to several URLs, e.g. a folder and a jar; results are appended in resource
	 * order, and a class present in both comes back twice.
	 */
	private Class<?>[] findClasses(Enumeration<URL> resources) {
		List<Class<?>> classes = new ArrayList<>();
		while (resources.hasMoreElements()) {
			URL resource = resources.nextElement();

			List<Class<?>> classesOfResource = findClasses(resource);

			classes.addAll(classesOfResource);
		}
		return classes.toArray(new Class[classes.size()]);
	}

	/**
	 * An IOException from the class loader yields an empty enumeration, so the search ends with no
	 * classes instead of failing.
	 */
	protected Enumeration<URL> getResources(String resourceName) {
		Enumeration<URL> resources;
		try {
			resources = getClass().getClassLoader().getResources(resourceName);
		} catch (IOException e) {
			resources = new EmptyURLEnumeration();
		}
		return resources;
	}

	/**
	 * e.g. "ch.e2e.xuml" becomes "ch/e2e/xuml", the form class loaders use for resource names.
	 */
	private String getResourceName(String packageName) {
		return packageName.replace(PACKAGE_SEPARATOR, RESOURCE_SEPARATOR);
	}

	private List<Class<?>> findClasses(URL resource) {
		List<Class<?>> classes = Collections.emptyList();
		// Only file and jar URLs are scanned; any other protocol, or a jar that cannot be opened,
		// contributes an empty list.
		String protocol = resource.getProtocol();
		if (protocol.equals("file")) {
			// The URL's path is %-escaped; the URI decodes it, e.g. "%20" back to a space.
			File classFolder;
			try {
				classFolder = new File(resource.toURI());
			} catch (URISyntaxException e) {
				classFolder = new File(resource.getFile());
			}
			classes = findClasses(classFolder);
		} else if (protocol.equals("jar")) {
			try {
				JarURLConnection urlConnection =
						(JarURLConnection) resource.openConnection();
				classes = findClasses(urlConnection);
			} catch (IOException ignored) {
			}
		}
		return classes;
	}

	/**
	 * Lists only names directly in the folder that end in ".class", so subpackage folders are not
	 * descended into.
	 */
	private List<Class<?>> findClasses(File classFolder) {
		String[] classFileNames = classFolder.list(new AcceptClassFileFilter());
		// list() yields null if the folder cannot be read
		if (classFileNames == null) {
			return Collections.emptyList();
		}
		return findClasses(classFileNames);
	}

	private List<Class<?>> findClasses(String[] classFileNames) {
		List<Class<?>> classes = new ArrayList<>();
		for (String classFileName : classFileNames) {
			try {
				Class<?> clazz = loadClass(classFileName);
				classes.add(clazz);
			} catch (ClassNotFoundException | ClassNotAcceptedException ignored) {
			}
		}
		return classes;
	}

	/**
	 * e.g. with package "a.b" the name "Foo$Bar.class" loads "a.b.Foo$Bar", so nested classes are
	 * returned too.
	 */
	private Class<?> loadClass(String classFileName)
			throws ClassNotFoundException,
			ClassNotAcceptedException {
		String className = constructClassName(classFileName);
		Class<?> clazz = getClass().getClassLoader().loadClass(className);
		if (classFilter.accept(clazz)) {
			return clazz;
		} else {
			throw new ClassNotAcceptedException(className);
		}
	}

	private List<Class<?>> findClasses(JarURLConnection connection) {
		try {
			JarFile jarFile = connection.getJarFile();
			return findClasses(jarFile);
		} catch (IOException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * Every entry of the whole jar is checked, since a jar lists its entries flat rather than per
	 * folder.
	 */
	private List<Class<?>> findClasses(JarFile jarFile) {
		Enumeration<JarEntry> entries = jarFile.entries();
		List<Class<?>> classes = new ArrayList<>();
		while (entries.hasMoreElements()) {
			try {
				Class<?> clazz = loadClass(entries.nextElement());
				classes.add(clazz);
			} catch (ClassNotFoundException | ClassNotAcceptedException ignored) {
			}
		}
		return classes;
	}

	/**
	 * e.g. for package "a.b" the entry "a/b/Foo.class" passes, while "a/b/c/Foo.class" and the
	 * directory entry "a/b/" do not.
	 */
	private Class<?> loadClass(JarEntry entry)
			throws ClassNotFoundException, ClassNotAcceptedException {
		File file = new File(entry.getName());
		if (acceptPackageAndClassFile(file)) {
			return loadClass(file.getName());
		} else {
			throw new ClassNotAcceptedException(file.getName());
		}
	}

	private boolean acceptPackageAndClassFile(File file) {
		FileFilter acceptPackageAndClassFile =
				new AcceptPackageAndClassFileFilter(packageName);
		return acceptPackageAndClassFile.accept(file);
	}

	private String constructClassName(String classFileName) {
		return packageName + PACKAGE_SEPARATOR
				+ classFileName.substring(
				0,
				classFileName.length() - CLASS_FILE_SUFFIX.length()
		);
	}

	private static class AcceptAllClassFilter implements ClassFilter {

		@Override
		public boolean accept(Class<?> aClass) {
			return true;
		}

	}

	private static class AcceptClassFileFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(CLASS_FILE_SUFFIX);
		}

	}

	private class AcceptPackageAndClassFileFilter implements FileFilter {

		private final String packageName;

		AcceptPackageAndClassFileFilter(String packageName) {
			this.packageName = packageName;
		}

		@Override
		public boolean accept(File pathname) {
			// File turns the entry's "/" into the platform separator, hence the conversion via
			// FILE_SEPARATOR; an entry at the jar root has no parent and is rejected.
			String dir = pathname.getParent();
			if (dir != null) {
				dir = dir.replace(FILE_SEPARATOR, PACKAGE_SEPARATOR);
				String fileName = pathname.getName();
				return dir.equals(packageName)
						&& fileName.endsWith(CLASS_FILE_SUFFIX);
			} else {
				return false;
			}
		}

	}

	/**
	 * Never yields an element; findClasses checks hasMoreElements first, so nextElement is not
	 * reached.
	 */
	private static class EmptyURLEnumeration implements Enumeration<URL> {
		@Override
		public boolean hasMoreElements() {
			return false;
		}

		@Override
		public URL nextElement() {
			return null;
		}
	}

	@SuppressWarnings("serial")
	private class ClassNotAcceptedException extends Exception {
		ClassNotAcceptedException(String className) {
			super(className);
		}
	}

}
