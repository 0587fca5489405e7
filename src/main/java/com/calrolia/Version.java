package com.calrolia;

/**
 * Keeps track of the versions of components.
 */
public class Version
{
	/**
	 * Four dot-separated numeric parts, in the form CLSVersion.set reads.
	 */
	public static final String			LSA_VERSION = "2024.1.4.0";
	public static final String			LSC_VERSION = "2024.1.5.0";
}
