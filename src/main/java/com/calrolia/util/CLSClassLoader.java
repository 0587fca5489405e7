package com.calrolia.util;

import com.calrolia.logging.CLSLog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Allows loading the classes contained within a JAR file on to the JVM.
 */
public class CLSClassLoader extends URLClassLoader
{
	private CLSLog log = null;

	/**
	 * Creates a class loader instance that retrieves its list of file URLs
	 * based on the <code>jarFiles</code> parameter.
	 * @param jarFiles An array of JAR files or root directory containing
	 * JAR files to be searched for classes.
	 */
	public CLSClassLoader(CLSLog log, File[] jarFiles, ClassLoader parent)
	{
		super(getJarURLEntries(jarFiles), parent);
		this.log = log;
	}

	/**
	 * Each entry gets its own throwaway ClassLoader with the default parent, so classes from
	 * different entries are defined in separate loaders. A class that the entry's class refers to
	 * is read from its own entry of the same jar. Returns null on any failure.
	 */
	public Class loadClass(final JarFile jf, final JarEntry je)
	{
		try
		{
			return new ClassLoader()
			{
				@Override
				public Class findClass(String name) throws ClassNotFoundException
				{
					try
					{
						final JarEntry entry = name.equals(je.getName()) ? je : jf.getJarEntry(name.replace('.', '/') + ".class");
						if (entry == null)
							throw new ClassNotFoundException(name);
						InputStream is = jf.getInputStream(entry);
						byte[] data = is.readAllBytes();
						
						// The entry path is reduced to the dotted class name.
						name = parseClassName(entry.getName());
						
						try
						{
							return defineClass(name, data, 0, data.length);
						}
						catch (ClassFormatError cfe)
						{
							// An error occurred -- most likely 'name' is not a valid
							// class name
							if (log!=null) log.logError(cfe,
							"Unable to parse class byte-code into a valid class definition");
							
							return null;
						}
						}
						catch (IOException ioe) { return null; }
					}
				}.loadClass(je.getName());
			}
			catch (ClassNotFoundException e)
			{
				if (log!=null) log.logError(e, "Error loading class: " + je.getName());
				
				return null;
			}
		}
		
		/**
		 * Returns null for a null or unreadable file, or when nothing could be opened. The
		 * returned list may contain null elements for entries that failed to load.
		 */
		public List<Class> loadJARFile(File jarFile)
		{
		List<Class> loadedClasses = new ArrayList<Class>();
		if (jarFile!=null && jarFile.canRead())
		{
		if (addClassEntries(jarFile, loadedClasses))
		{
		if (log!=null) log.logDiag("Loaded " + loadedClasses.size() +
				" classes from JAR file: " + jarFile);
		
		return loadedClasses;
		}
		else if (log!=null) log.logError("Unable to load JAR file: " + jarFile);
		}
		else if (log!=null) log.logError("Cannot open null or unreadable JAR file: " + jarFile);
		
		return null;
		}
		
		private boolean addClassEntries(File jarFile, List<Class> classes)
		{
		if (jarFile==null || !jarFile.canRead()) return false;
		
		if (jarFile.isDirectory())
		{
		// Filenames are matched case-insensitively. A null from listFiles is not handled here.
		File[] files = jarFile.listFiles(new FileFilter()
				{
				public boolean accept(File f)
				{
				return f.isDirectory() || f.getName().toLowerCase().endsWith(".jar") ||
				f.getName().toLowerCase().endsWith(".class");
				}
				});
		
		// Results from the recursive calls are ignored, so an existing directory always reports
		// success.
		for (File file : files)
			addClassEntries(file, classes);
		
		return true;
		}
		else if (jarFile.getName().toLowerCase().endsWith(".jar"))
		{
		try
		{
			JarFile jf = new JarFile(jarFile);
			Enumeration<JarEntry> entries = jf.entries();
			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				// Every .class entry adds one list element, which is null if loading failed.
				if (isClassFile(entry.getName()))
					classes.add(loadClass(jf, entry));
			}
			
			return true;
		}
		catch (IOException e)
		{
			if (log!=null) log.logError(e,
				"Error loading classes for JarFile(" + jarFile + "): " + e.getMessage());
		}
		}
		
		return false;
		}
		
		public static boolean isClassFile(String filename) { return filename.toLowerCase().endsWith(".class"); }

		/**
		 * Example: "com/x/Foo.class" gives "com.x.Foo".
		 */
		private static String parseClassName(String name)
		{
		int index = name.lastIndexOf(".class");
		return name.substring(0, index).replace('/', '.');
		}
		
		/**
		 * A null array yields an empty result. Files whose URL cannot be formed are dropped
		 * silently.
		 */
		private static URL[] getJarURLEntries(File[] jarFiles)
		{
		List<URL> urls = new ArrayList<URL>();
		if (jarFiles!=null)
		{
		for (File jarFile : jarFiles)
		{
		if (jarFile.getName().toLowerCase().endsWith(".jar"))
		{
		try
		{
			urls.add(jarFile.toURI().toURL());
		}
		catch (MalformedURLException e) { /* Do nothing */ }
		}
		else if (jarFile.isDirectory())
		{
		File[] children = jarFile.listFiles();
		URL[] jarURLs = getJarURLEntries(children);
		urls.addAll(Arrays.asList(jarURLs));
		}
		}
		}
		
		return urls.toArray(new URL[urls.size()]);
		}
		}
