package com.calrolia;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingFormatArgumentException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * CLSLocalization provides localized text strings loaded from a resource
 * bundle.
 * 
 * CLSLocalization follows the ResourceBundle convention of correctly finding
 * fallback support for languages, countries, and locales.
 */
public class CLSLocalization {
	public static final String APPLICATION_TITLE = "app.title";
	public static final Locale DEFAULT_LOCALE = new Locale ("en", "US");
	
	/**
	 * ResourceBundle object used to load languages.
	 */
	private static ResourceBundle messages = null;
	
	/**
	 * Defined keys from the resource bundle.  This will be used to get a
	 * list of all keys, not a list of entries.
	 */
	private static final Set<String> keys = new HashSet<String> ();
	
	static {
		// Load the ResourceBundle object using a fallback system for lang/country/locale.
		try {
			// Looks up "res/messages" for the default locale. If that fails, it retries with
			// en_US; a second failure escapes the static initializer and makes the class unusable.
			messages = ResourceBundle.getBundle ("res/messages");
		} catch (MissingResourceException mre) {
			messages = ResourceBundle.getBundle ("res/messages", DEFAULT_LOCALE);
		}
		
		// Load all of the keys from the resource bundle into a set.
		Enumeration<String> keyEn = messages.getKeys ();
		// getKeys includes keys inherited from parent bundles, so fallback-only entries also count
		// for hasResource.
		while (keyEn.hasMoreElements ())
			keys.add (keyEn.nextElement ());
	}
	
	/**
	 * Return true if the resource bundle was loaded and can be used.
	 * 
	 * @return True if the resource bundle was loaded, or false if it
	 * was not.
	 */
	public static boolean isLoaded () {
		return messages != null;
	}
	
	/**
	 * Return true if the given key represents a valid resource defined
	 * in the resource bundle loaded.
	 * 
	 * @param key Key to look for, such as 'app.title'.
	 * 
	 * @return Whether or not the key has a valid value.
	 */
	public static boolean hasResource (String key) {
		return keys != null && keys.contains (key);
	}
	
	/**
	 * Missing format arguments and missing keys return marker text instead of throwing. Other
	 * format errors still propagate.
	 */
	public static String getString (String key, Object... fmtArgs) {
		if (messages == null)
			return null;
		
		try {
			return String.format (messages.getString (key), fmtArgs);
		} catch (MissingFormatArgumentException mfae) {
			return "<invalid-format:" + key + ", " + mfae.getMessage () + ">";
		} catch (MissingResourceException mre) {
			return "<unknown-resource:" + key + ", " + mre.getMessage () + ">";
		}
	}
}
