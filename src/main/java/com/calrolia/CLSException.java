package com.calrolia;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * All exceptions that occur when interacting with Java Connect should cause
 * CLSException to be thrown.  Generic system-specific errors may cause
 * exceptions like IOException to be thrown.
 * 
 * CLSException is an extension of the java.lang.Exception class.  It adds support
 * for storing key/value-based meta-data in the exception.  This is one way to pass
 * more application-specific information to error handlers.
 */
public class CLSException extends Exception {
	/**
	 * Information to associate with this exception. Can be used by error
	 * handlers.
	 */
	protected transient Map<String, Object> metaData;
	
	/**
	 * Create a new exception with given message and cause.
	 * 
	 * @param message The detail message saved for later retrieval by the
	 * 		{@link #getMessage()} method.
	 * @param cause The cause (which is saved for later retrieval by the
	 * 		{@link #getCause()} method). (A null value is permitted, and
	 * 		indicates that the cause is nonexistent or unknown.)
	 * @param bStackFromCause Whether or not this exception should replace
	 *      its current stack with the stack trace from the cause.
	 */
	public CLSException (String message, Throwable cause, boolean bStackFromCause) {
		// The cause goes through initCause rather than the superclass constructor, because
		// Throwable.initCause fails once a cause has been set.
		super (message);
		initCause (cause, bStackFromCause);
	}
	
	/**
	 * Create a new exception with given message and cause.
	 * 
	 * @param message The detail message saved for later retrieval by the
	 * 		{@link #getMessage()} method.
	 * @param cause The cause (which is saved for later retrieval by the
	 * 		{@link #getCause()} method). (A null value is permitted, and
	 * 		indicates that the cause is nonexistent or unknown.)
	 */
	public CLSException (String message, Throwable cause) {
		this (message, cause, false);
	}
	
	/**
	 * Create a new exception with given message.
	 * 
	 * @param message The detail message saved for later retrieval by the
	 * 		{@link #getMessage()} method.
	 */
	public CLSException (String message) {
		super (message);
	}
	
	/**
	 * Create a new exception with given cause.  The cause's message is used
	 * as the detail message and its stack trace replaces this exception's.
	 * 
	 * @param cause The cause (which is saved for later retrieval by the
	 * 		{@link #getCause()} method). (A null value is permitted, and
	 * 		indicates that the cause is nonexistent or unknown.)
	 */
	public CLSException (Throwable cause) {
		// A null cause gives the message "Unknown Message". Otherwise the stack trace is taken
		// from the cause.
		this (cause != null ? cause.getMessage () : "Unknown Message", cause, true);
	}
	
	/**
	 * Create a new exception with no message or cause.
	 */
	public CLSException () {
	}
	
	/**
	 * metaData is transient, so a deserialized exception has none.
	 */
	public boolean hasMetaData () {
		return metaData != null && !metaData.isEmpty ();
	}
	
	/**
	 * Get the HashMap of meta-data.
	 * 
	 * @param bCreateMap Whether or not to create the metadata map if it
	 * does not yet exist.
	 * 
	 * @return The meta-data hashmap, which may be null if the metadata does
	 * not yet exist.
	 */
	public Map<String, Object> getMetaData (boolean bCreateMap) {
		// With bCreateMap false this may return null; the map returned is the live one, not a
		// copy.
		if (metaData == null && bCreateMap)
			metaData = new HashMap<String, Object> ();
		return metaData;
	}
	
	public Map<String, Object> getMetaData () {
		return getMetaData (true);
	}
	
	public boolean hasMetaData (String key) {
		return metaData != null && metaData.containsKey (key);
	}
	
	public Object getMetaData (String key) {
		return metaData != null ? metaData.get (key) : null;
	}
	
	/**
	 * Set the given meta-data data and value.
	 * 
	 * @param key Key to identify and retrieve the data by.
	 * @param value Value to set for the given key.
	 * @param bOverwrite Whether or not to allow a previous value to be overwritten.
	 * 
	 * @return Whether or not the meta-data was set.
	 */
	public boolean setMetaData (String key, Object value, boolean bOverwrite) {
		// A null key is rejected; null values are stored.
		if (key == null)
			return false;
		// A key present with a null value still counts as existing and blocks writes without
		// overwrite.
		if (metaData != null && !bOverwrite && metaData.containsKey (key))
			return false;
		
		// Only instantiate when needed.
		if (metaData == null)
			metaData = new HashMap<String, Object> ();
		
		metaData.put (key, value);
		return true;
	}
	
	public boolean setMetaData (String key, Object value) {
		return setMetaData (key, value, true);
	}
	
	private void initCause (Throwable cause, boolean bStackFromCause) {
		super.initCause (cause);
		// The trace then points at where the cause was thrown, not where this exception was
		// created.
		if (bStackFromCause && cause != null)
			super.setStackTrace (cause.getStackTrace ());
	}
	
	@Override
	public void printStackTrace (PrintWriter pw) {
		super.printStackTrace (pw);
		if (getCause () != null) {
			// After the standard trace, prints the cause's class and message and then its own
			// trace.
			pw.println ("\nCaused by " + getCause ().getClass ().getName () + ": " + getCause ().getMessage ());
			getCause ().printStackTrace (pw);
		}
	}
	
	@Override
	public void printStackTrace (PrintStream ps) {
		super.printStackTrace (ps);
		if (getCause () != null) {
			ps.println ("\nCaused by " + getCause ().getClass ().getName () + ": " + getCause ().getMessage ());
			getCause ().printStackTrace (ps);
		}
	}
}
