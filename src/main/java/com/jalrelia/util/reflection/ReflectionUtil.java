/*
 * Finds annotated classes in a package in two phases. The first phase collects fully qualified
 * class names from every classpath location of that package, whether a directory or a jar. The
 * second loads each name without initialising it and keeps the classes that carry the annotation.
 * Names go into a LinkedHashSet, so a class found in two locations is loaded only once and results
 * keep discovery order. Locations with any other URL protocol are logged and skipped.
 */
package com.jalrelia.util.reflection;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * 反射工具类
 * 
 */
public class ReflectionUtil {
	private static final Logger logger = Logger.getLogger(ReflectionUtil.class);
	private static final String CLASS_SUFFIX = ".class";

	/**
	 * 扫描类路径（目录和jar包）中指定包及其子包下的类，返回标注了指定注解的类
	 * 
	 * @param packageName
	 *            包名，例如com.jalrelia.gaia.web
	 * @param annotation
	 *            注解类
	 * @return 标注了该注解的类，没有时返回空数组
	 * @throws IOException
	 *             读取类路径失败
	 */
	public static Class<?>[] getClassesAnnotatedWith(String packageName, Class<? extends Annotation> annotation)
			throws IOException {
		String pkg = packageName.trim();
		String path = pkg.replace('.', '/');
		// The context class loader is tried first so that a webapp's classes can be found; the
		// class's own loader is used when it is null.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (null == loader) {
			loader = ReflectionUtil.class.getClassLoader();
		}
		Set<String> classNames = new LinkedHashSet<String>();
		// Returns one URL for each classpath root that holds the package path, for example both a
		// classes directory and a jar.
		Enumeration<URL> resources = loader.getResources(path);
		while (resources.hasMoreElements()) {
			URL url = resources.nextElement();
			if ("file".equals(url.getProtocol())) {
				findClassesInDirectory(toFile(url), pkg, classNames);
			} else if ("jar".equals(url.getProtocol())) {
				findClassesInJar(url, path, classNames);
			} else {
				logger.warn("unsupported classpath resource, ignore: " + url);
			}
		}

		Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
		for (String className : classNames) {
			try {
				// initialize=false loads the class without running its static initialisers; a
				// class that fails to load is skipped below instead of aborting the scan.
				Class<?> clazz = Class.forName(className, false, loader);
				if (clazz.isAnnotationPresent(annotation)) {
					classes.add(clazz);
				}
			} catch (Throwable ex) {
				// 依赖缺失等原因无法加载的类忽略
				logger.debug("can not load class " + className + ", ignore: " + ex);
			}
		}
		return classes.toArray(new Class<?>[0]);
	}

	private static void findClassesInDirectory(File dir, String pkg, Set<String> classNames) {
		File[] files = dir.listFiles();
		if (null == files) {
			return;
		}
		// For an empty package name, names get no leading dot.
		String prefix = pkg.length() == 0 ? "" : pkg + ".";
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory()) {
				// Each subdirectory extends the package, so a/B.class under com/x becomes
				// com.x.a.B.
				findClassesInDirectory(file, prefix + name, classNames);
			} else if (name.endsWith(CLASS_SUFFIX)) {
				// Every .class file counts, so nested classes such as Outer$Inner are collected
				// too.
				classNames.add(prefix + name.substring(0, name.length() - CLASS_SUFFIX.length()));
			}
		}
	}

	private static void findClassesInJar(URL url, String path, Set<String> classNames) throws IOException {
		URLConnection connection = url.openConnection();
		if (!(connection instanceof JarURLConnection)) {
			logger.warn("unsupported jar resource, ignore: " + url);
			return;
		}
		JarURLConnection jarConnection = (JarURLConnection) connection;
		// 不使用缓存，得到的JarFile由这里关闭
		jarConnection.setUseCaches(false);
		JarFile jarFile = jarConnection.getJarFile();
		try {
			String prefix = path + "/";
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				// The trailing slash keeps sibling packages out: com/x/ does not match
				// com/xy/Foo.class, while any deeper subpackage entry still matches.
				if (name.startsWith(prefix) && name.endsWith(CLASS_SUFFIX)) {
					classNames.add(name.substring(0, name.length() - CLASS_SUFFIX.length()).replace('/', '.'));
				}
			}
		} finally {
			jarFile.close();
		}
	}

	private static File toFile(URL url) {
		try {
			// toURI decodes escapes such as %20 in the path; if the URL is not a valid URI, the
			// raw path is used instead.
			return new File(url.toURI());
		} catch (URISyntaxException ex) {
			return new File(url.getPath());
		}
	}
}
