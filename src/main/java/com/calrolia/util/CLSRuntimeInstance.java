package com.calrolia.util;

import java.io.File;

/**
 * Helper class to check if the same application 
 * is already running with the same user.
 */
public class CLSRuntimeInstance {
	private final String username;
	private final String applicationName;
	
	/**
	 * Creates a helper class for runtime application
	 * 
	 * @param baseDir base directory, created if it does not exist
	 * @param username current logged user
	 * @param applicationName application name
	 */
	public CLSRuntimeInstance(File baseDir, String username, String applicationName) {
		this.username = username;
		this.applicationName = applicationName;
		if (!baseDir.exists()) baseDir.mkdirs();
	}
	
	/**
	 * Checks if another instance is running
	 * 
	 * @return <b>true</b> if another instance of this application is running
	 */
	public boolean isRunning() {
		// The calling process is expected to match as well, so a second match means another
		// instance.
		return getNumberOfRunningInstancesByUser(applicationName, username) >= 2;
	}
	
	
	private int getNumberOfRunningInstancesByUser(String applicationName, String username) {
		int result = 0;
		// Passing no user lists every user's processes, and the loop below then counts only those
		// whose real user equals username. Any process whose line contains the application name
		// counts.
		CLSProcessInfo[] procs = CLSProcessUtils.listProcesses(applicationName, null, null);
		for (CLSProcessInfo proc : procs) {
			if (proc.ruser != null && !proc.ruser.isEmpty() && proc.ruser.equals(username)) {
				result ++;
			}
		}
		return result;
	}

}
