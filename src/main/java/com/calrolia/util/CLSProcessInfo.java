package com.calrolia.util;

/**
 * Information encapsulation object for a running process.
 * 
 */
public class CLSProcessInfo {
	/**
	 * Effective user name.
	 */
	public final String euser;
	/**
	 * Real user name.
	 */
	public final String ruser;
	/**
	 * PID.
	 */
	public final int pid;
	/**
	 * Command. The command can be the full command line with arguments, or just the
	 * command name. On some machine, it is not possible to get the full command line.
	 */
	public final String command;
	
	public CLSProcessInfo(String euser, String ruser, int pid, String command) {
		this.euser = euser;
		this.ruser = ruser;
		this.pid = pid;
		this.command = command;
	}
	
	@Override
	public int hashCode() {
		// Uses the pid alone, which stays consistent with equals, because equal objects always
		// share a pid.
		return pid;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null ||! (obj instanceof CLSProcessInfo))
			return false;
		CLSProcessInfo p = (CLSProcessInfo) obj;
		// Equal only when the pids match and the commands match ignoring case, so one pid with a
		// different command is a different process.
		return (p.pid == pid) && (p.command.equalsIgnoreCase(command));
	}
	
	@Override
	public String toString() {
		return this.command + "[" + this.pid + "]";
	}
}
