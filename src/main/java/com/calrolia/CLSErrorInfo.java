package com.calrolia;

import com.calrolia.util.CLSStringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * CLSErrorInfo encapsulates information about last error encountered by a
 * client object.
 * 
 * @see CLSException
 */
public class CLSErrorInfo {
	/**
	 * Fields are public and can be changed directly without clear().
	 */
	public Throwable error;
	public int errorCode;
	public String errorText;
	public Object userData;
	public CLSErrorInfo nextError;	// not implemented yet
	
	/**
	 * Create a new error object with the given data.
	 * 
	 * @param error Error object that caused the error.
	 * @param errorCode Application-specific error code.
	 * @param errorText Error text to print when the error needs to be
	 * displayed.
	 * @param userData User data to associate with the error.
	 */
	public CLSErrorInfo (Throwable error, int errorCode, String errorText, Object userData) {
		super ();
		this.error = error;
		this.errorCode = errorCode;
		this.errorText = errorText;
		this.userData = userData;
	}
	
	/**
	 * Create a new error object with the given data.
	 * 
	 * @param error Error object that caused the error.
	 * @param errorCode Application-specific error code.
	 * @param errorText Error text to print when the error needs to be
	 * displayed.
	 */
	public CLSErrorInfo (Throwable error, int errorCode, String errorText) {
		this (error, errorCode, errorText, null);
	}
	
	/**
	 * Create a new, empty error object.
	 */
	public CLSErrorInfo () {
		this.error = null;
		this.errorCode = 0;
		this.errorText = null;
		this.userData = null;
	}
	
	/**
	 * Clear the error data, resetting it to 0.
	 */
	public void clear () {
		// nextError is not reset here, and isEmpty does not check it.
		error = null;
		errorCode = 0;
		errorText = null;
		userData = null;
	}
	
	/**
	 * Check to see if error, errorCode, errorText and userData are all set
	 * to their empty values.
	 */
	public boolean isEmpty () {
		// An empty errorText counts as empty, the same as null.
		return error == null
				&& errorCode == 0
				&& CLSStringUtils.isStringNullOrEmpty (errorText)
				&& userData == null;
	}
	
	@Override
	public String toString () {
		return toString (false);
	}
	
	public String toVerboseString () {
		return toString (true);
	}
	
	/**
	 * Get a readable string that represents the data in this object.
	 */
	private String toString (boolean bVerbose) {
		// Produces text such as "Login failed, error 5, caused by: java.io.IOException: x".
		// Verbose mode adds the stack trace on the following lines.
		StringWriter sw = new StringWriter ();
		PrintWriter out = new PrintWriter (sw);
		
		// Print the error text (if applicable) and error code (if applicable).
		if (!CLSStringUtils.isStringNullOrEmpty (errorText)) {
			out.print (errorText);
			if (errorCode != 0)
				out.print (", error " + errorCode);
		} else if (errorCode != 0) {
			out.print ("error code " + errorCode);
		}
		
		// Print the error referenced by this error object.
		if (error != null) {
			// ", caused by" is printed only when text or a code came before it.
			if (sw.getBuffer ().length () > 0) {
				if (bVerbose) {
					out.println (", caused by " + error + ": ");
					error.printStackTrace (out);
				} else {
					out.print (", caused by: " + error);
				}
			} else {
				if (bVerbose) {
					out.println (error);
					error.printStackTrace (out);
				} else {
					out.print (error);
				}
			}
		}
		
		return sw.toString ();
	}
}
