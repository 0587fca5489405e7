package com.calrolia.util;

import com.calrolia.CLSOperatingSystem;
import com.calrolia.CLSProcess;
import com.calrolia.logging.CLSLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * Contains utility methods to handle processes.
 * 
 */
public class CLSProcessUtils {
	/**
	 * Escape single quote in the given string, by adding a back slash just before any single quote.
	 * @param s the string to escape.
	 * @return the string with single quotes escaped. Null is returned when the string
	 * to escape is null.
	 */
	public static String escapeQuote(String s) {
		return escapeSymboll(s, "'");
	}
	

	/**
	 * Escape double quote in the given string, by adding a back slash just before any double
	 * quote.
	 * @param s the string to escape.
	 * @return the string with double quotes escaped. Null is returned when the string
	 * to escape is null.
	 */
	public static String escapeDoubleQuote(String s) {
		return escapeSymboll(s, "\"");
	}

	
	/**
	 * Escape a symbol in the given string, by adding a backslash before the symbol.
	 * @param s the string to escape.
	 * @return the string with given symboll escaped. Null is returned when the string
	 * to escape is null.
	 */
	public static String escapeSymboll(String s, String symbol) {
		if (s == null)
			return  null;
		// Only the symbol is escaped and existing backslashes are left as they are, e.g. it's
		// becomes it\'s.
		return s.replace(symbol, "\\" + symbol);
	}
	

	/**
	 * Wrap each space-separated argument in the given string in double quotes, escaping
	 * double quotes and backslashes.
	 * @param args the list of arguments to escape
	 * @return the escaped string
	 */
	public static String quoteArgumentsForShellCommand(String args) {
		// Null or empty input is returned unchanged.
		if (CLSStringUtils.isStringNullOrEmpty(args))
			return args;
		
		final int normal = 0;
		final int inDoubleQuote = 1;
		
		int state = normal;
		// Delimiters are returned as tokens, so every quote, backslash and space arrives as a
		// single token.
		StringTokenizer tok = new StringTokenizer(args, "\"\\ ", true);
		StringBuffer result = new StringBuffer();
		StringBuffer current = new StringBuffer();
		while (tok.hasMoreTokens()) {
			String nextTok = tok.nextToken();
			switch (state) {
			// Inside a quoted stretch spaces do not split the argument. The next quote ends the
			// stretch.
			case inDoubleQuote:
				if ("\"".equals(nextTok)) {
					current.append("\\");
					state = normal;
				}
				if ("\\".equals(nextTok)) {
					current.append("\\");
				}
				current.append(nextTok);
				break;
			default:
				// Outside quotes a space ends the argument. An empty buffer is skipped, so runs of
				// spaces never produce empty arguments. For example, a "b c" becomes "a" "\"b
				// c\"".
				if (" ".equals(nextTok)) {
					if (current.length() > 0) {
						// create a new arguments
						result.append("\"").append(current).append("\" ");
						current = new StringBuffer();
					}
				} else {
					if ("\"".equals(nextTok)) {
						// A quote stays in the output, escaped, and also switches whether spaces
						// split arguments.
						current.append("\\");
						state = inDoubleQuote;
					}
					if ("\\".equals(nextTok)) {
						current.append("\\");
					}
					current.append(nextTok);
				}
				break;
			}
		}
		// The last argument has no trailing space to close it.
		if (current.length() > 0) {
			result.append("\"").append(current).append("\"");
		}
		return result.toString();
	}
	

	
	/**
	 * Find the next letter in str that follows whitespace.
	 * @param str the string to search.
	 * @param startIndex the index to start the search at.
	 * @return the index of the letter, or -1 if none is found.
	 */
	private static int findNextCharacter(String str, int startIndex) {
		boolean bWhitespace = false;
		
		// A match must come after at least one whitespace character past startIndex. Started at
		// the beginning of a field, the search therefore skips that field even when it begins with
		// a letter.
		for (int i = startIndex; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (Character.isWhitespace(ch)) {
				bWhitespace = true;
			} else if (bWhitespace && Character.isLetter(ch)) {
				return i;
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Find the next digit in str that follows whitespace.
	 * @param str the string to search.
	 * @param startIndex the index to start the search at.
	 * @return the index of the digit, or -1 if none is found.
	 */
	private static int findNextDigit(String str, int startIndex) {
		boolean bWhitespace = false;
		
		for (int i = startIndex; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (Character.isWhitespace(ch)) {
				bWhitespace = true;
			} else if (bWhitespace && Character.isDigit(ch)) {
				return i;
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Lists the processes that match a user name and a certain pattern.
	 * @param grepValue progress line must match this value.
	 * @param username process must be associated with this username.
	 * @return the matching processes.
	 */
	public static CLSProcessInfo[] listProcesses(String grepValue, String username, CLSLog log) {
		if (CLSOperatingSystem.getOS().isUnix()) {
			// The :100 widths keep ps from truncating long user names. On macOS user is listed
			// twice so both layouts give four columns.
			String params = CLSOperatingSystem.getOS().isMacOS() ? "-ouser,user,pid,command" : "-oeuser:100,ruser:100,pid,cmd";
			if (username == null) {
				return listProcesses(new String[]{"ps",  "x", "-A", params}, 4, grepValue, log, null);
			} else {
				return listProcesses(new String[]{"ps",  "-U", username, params}, 4, grepValue, log, null);
			}
		} else {
			return listWindowsProcesses(new String[]{"tasklist.exe", "/V"}, grepValue, log, null);
		}
	}
	
	
	private static CLSProcessInfo[] listProcesses(String[] cmd, int columns, String grepValue, CLSLog log, ILSProcessFilter filter) {
		CLSProcess.setLog(log);
		List<String> output = new ArrayList<String>();
		
		/* get out a list of lines from this */
		int retval = CLSProcess.tryExecAndWait(cmd, output);
		// Only exit code 1 counts as failure, and the output of other non-zero codes is still
		// parsed.
		if (retval == 1) {
			if (log != null) {
				StringBuilder command = new StringBuilder();
				for (String arg : cmd) {
					command.append(arg);
					command.append(" ");
				}
				log.logWarn("Unable to execute command: " + command.toString());
			}
			return new CLSProcessInfo[0];
		}
		
		/* the first line is the ps header (... PID ...) */
		if (!output.isEmpty() && output.get(0).contains("PID")) {
			output.remove(0);
		}

		/* remove any lines that are blank or do not match */
		for (int i = 0; i < output.size(); i++) {
			String line = output.get(i);
			line = line.trim();

			if (line.length() == 0) {
				// Decrementing i offsets the removal, so the line that moves into slot i is not
				// skipped.
				output.remove(i--);

			} else if (grepValue != null) {
				/* must match the value we are filtering by */
				if (line.contains(grepValue)) {
					if (log != null) {
						log.logDump("Found grep value: " + line);
					}
				} else {
					output.remove(i--);
				}
			}
		}

		if (output.isEmpty()) {
			if (log != null) {
				log.logDump("Processes list is empty");
			}
			return new CLSProcessInfo[0];
		}

		/* search each of the remaining lines for a process. */
		List<CLSProcessInfo> processes = new ArrayList<CLSProcessInfo>();

		for (String strBase : output) {

			/* split it into tokens separated by spaces */
			StringTokenizer stk = new StringTokenizer(strBase, " ");

			/* we need at least as many tokens as columns */
			if (stk.countTokens() < columns) {
				continue;
			}
			
			String ename = stk.nextToken();
			String rname = stk.nextToken();
			
			/* the next token should be a pid */
			String strPID = stk.nextToken();

			/* the next token should be the command path - just pull the rest of the line */
			String command = stk.nextToken("");
			command = command.trim();
			if (command.length() == 0) {
				command = "<unknown>";
			}
			
			/* and the pid */
			int pid = 0;
			try {
				// An unparsable pid is kept as 0 rather than dropping the process.
				pid = Integer.parseInt(strPID);
				
			} catch (NumberFormatException nfe) {
				if (log != null) {
					log.logWarn("Unable to determine process id for process: " + command);
				}
			}

			processes.add(new CLSProcessInfo(ename, rname, pid, command));
		}
		
		if (filter != null) {
			ListIterator<CLSProcessInfo> ite = processes.listIterator();
			while (ite.hasNext()) {
				if (!filter.accept(ite.next())) {
					ite.remove();
				}
			}
		}

		return processes.toArray(new CLSProcessInfo[processes.size()]);
	}
	
	
	static CLSProcessInfo[] listWindowsProcesses(String[] cmd, String grepValue, CLSLog log, ILSProcessFilter filter) {
		CLSProcess.setLog(log);
		List<String> output = new ArrayList<String>();
		
		/* get out a list of lines from this */
		int retval = CLSProcess.tryExecAndWait(cmd, output);
		// Reset straight after the command, so later CLSProcess calls do not log here.
		CLSProcess.setLog(null);
		if (retval == 1) {
			if (log != null) {
				log.logWarn("Unable to execute command: " + Arrays.toString(cmd));
			}
			return new CLSProcessInfo[0];
		}
		
		/* remove any lines that are blank or do not match */
		for (int i = 0; i < output.size(); i++) {
			String line = output.get(i);
			line = line.trim();

			if (line.length() == 0) {
				output.remove(i--);

			} else if ((line.startsWith("Image") && line.contains("PID")) || line.startsWith("======")) {
				output.remove(i--);

			} else if (grepValue != null) {
				/* must match the value we are filtering by */
				if (line.contains(grepValue)) {
					if (log != null) {
						log.logDiag("Found grep value: " + line);
					}
				} else {
					output.remove(i--);
				}
			}
		}

		if (output.isEmpty())
			return new CLSProcessInfo[0];

		/* search each of the remaining lines for a process. */
		List<CLSProcessInfo> processes = new ArrayList<CLSProcessInfo>();

		for (String outputLine : output) {
			int ix = 0, nextix;
			String line = outputLine.trim();

			// tasklist /V columns are: image name, PID, session name, session number, memory
			// usage, status, user name, CPU time, window title. Each field is located at the next
			// digit or letter after whitespace, so an image name containing spaces is kept whole.
			nextix = findNextDigit(line, ix);
			if (nextix < 0) {
				continue;
			}
			String command = line.substring(ix, nextix).trim(); 
			ix = nextix;
			nextix = findNextCharacter(line, ix);
			if (nextix < 0) {
				continue;
			}

			String strPID = line.substring(ix, nextix).trim();
			ix = nextix;
			nextix = findNextDigit(line, ix);
			if (nextix < 0) {
				continue;
			}
			
			ix = nextix;
			nextix = findNextDigit(line, ix);
			if (nextix < 0) {
				continue;
			}
			
			ix = nextix;
			nextix = findNextCharacter(line, ix);
			if (nextix < 0) {
				continue;
			}
			
			// Skips the "K" unit after the memory amount to reach the status field.
			nextix = findNextCharacter(line, nextix);
			if (nextix < 0) {
				continue;
			}
			
			// The status may be several words ("Not Responding"); it is padded to its column, so
			// the user name follows the next gap of two spaces.
			ix = line.indexOf("  ", nextix);
			nextix = (ix < 0) ? -1 : findNextCharacter(line, ix);
			if (nextix < 0) {
				continue;
			}
			
			ix = nextix;
			nextix = findNextDigit(line, ix);
			if (nextix < 0) {
				continue;
			}
			
			String username = line.substring(ix, nextix).trim();
			ix = nextix;
			nextix = findNextCharacter(line, ix);
			// A line with no window title text after the CPU time is skipped.
			if (nextix < 0) {
				continue;
			}

			/* and the pid */
			int pid = 0;
			try {
				pid = Integer.parseInt(strPID);
				
			} catch (NumberFormatException nfe) {
				if (log != null) {
					log.logWarn("Unable to determine process id for process: '" + command  + "'");
				}
			}

			// tasklist reports a single user, so it fills both user fields.
			processes.add(new CLSProcessInfo(username, username, pid, command));
		}
		if (filter != null) {
			ListIterator<CLSProcessInfo> ite = processes.listIterator();
			while (ite.hasNext()) {
				if (!filter.accept(ite.next())) {
					ite.remove();
				}
			}
		}

		return processes.toArray(new CLSProcessInfo[processes.size()]);
	}
}
