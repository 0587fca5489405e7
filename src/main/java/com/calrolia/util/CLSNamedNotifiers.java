package com.calrolia.util;

import java.util.HashMap;

public class CLSNamedNotifiers
{
	private static final String NULL_NAME = "__NULL__";
	/** Global map of notifiers by name. */
	private static HashMap<String,CLSNotifier> notifiers;
	private CLSNamedNotifiers()
	{
		;//prevent instantiation
	}
	/**
	 * <p>Get the notifier for this name.</p>
	 * 
	 * @param name Name of the notifier to create or obtain.
	 * @param bCreate Whether or not to create the notifier if it does not exist.
	 * @return Resolved or created notifier if <code>bCreate</code> is set,
	 * otherwise this return the notifier if it was found or <code>null</code>.
	 */
	public static synchronized CLSNotifier getNotifier(String name, boolean bCreate)
	{
		// Names match ignoring case and surrounding whitespace, so " Foo " and "foo" share one
		// notifier.
		name = normalize(name);
		CLSNotifier notif = null;
		if(notifiers == null)
			notifiers = new HashMap<String,CLSNotifier>();
		else
			notif = notifiers.get(name);
		if(bCreate)
		{
			if(notif == null)
			{
				// The notifier's own name is the normalized key, so null or empty becomes
				// "__null__".
				notif = new CLSNotifier(name.toLowerCase());
				notifiers.put(name, notif);
			}
		}
		return notif;
	}
	/**
	 * <p>Get the notifier with the given name.</p>
	 * 
	 * @param name Name of the notifier to resolve.
	 * @return Return the current instance of the notifier for the given name,
	 * or <code>null</code> if one does not exist.
	 */
	public static CLSNotifier getNotifier(String name)
	{
		return getNotifier(name, false);
	}
	/**
	 * Create the given notifier.
	 */
	public static CLSNotifier createNotifier(String name)
	{
		return getNotifier(name, true);
	}
	/**
	 * <p>Wait for this notifier to be satisfied.</p>
	 * 
	 * @param name Name of the notifier.
	 * @param timeout Time to wait (milliseconds).
	 * @return If the notifier was created or acquired successfully, this will be
	 * <code>true</code>, <code>false</code> otherwise.
	 */
	public static boolean wait(String name, long timeout)
		throws InterruptedException
	{
		// Always creates the notifier, so waiting on an unknown name registers it and notif is
		// never null here.
		CLSNotifier notif = getNotifier(name, true);
		if(notif == null)
			return false;
		else
			notif.waitFor(timeout <= 0L ? 0L : timeout);
		return true;
	}
	/**
	 * <p>Notify all waiting on the named notifier.</p>
	 * 
	 * @param name Name of the notifier to notify.
	 * @return <code>true</code> If a notifier with the given name has been found.
	 */
	public static boolean notifyAll(String name)
	{
		CLSNotifier notif = getNotifier(name, false);
		if(notif == null)
			return false;
		else//only signal if condition was found
			notif.signal();
		return true;
	}
	/**
	 * <p>Destroy the notifier of the given name, after signaling it which releases
	 * all blocking threads accordingly.</p>
	 * 
	 * @param name Name of the notifier.
	 * @return The instance to the destroyed notifier, or <code>null</code> if one with the given name wasn't found.
	 */
	public static synchronized CLSNotifier destroy(String name)
	{
		CLSNotifier notif = getNotifier(name, false);
		if(notif == null)
			return notif;
		// Signaled before removal. A notifier without auto-reset then releases later waiters on
		// the same instance at once.
		notif.signal();
		notifiers.remove(normalize(name));
		return notif;
	}
	private static String normalize(String name)
	{
		// Null or empty maps to NULL_NAME, but a whitespace-only name trims to "", which is a
		// different key. For example, "  " becomes "", not "__NULL__".
		return (name == null || name.length() == 0 ? NULL_NAME : name.trim().toLowerCase());
	}
}
