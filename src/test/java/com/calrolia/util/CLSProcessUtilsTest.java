/*
 * Starts real sleep processes under chosen argv[0] names, then checks that listProcesses finds
 * them by name and that CLSRuntimeInstance sees a second process of the same name only while it
 * lives. Also runs the shell quoting helpers' output through sh, and parses a canned tasklist
 * table printed by cat.
 */
package com.calrolia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrolia.CLSProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CLSProcessUtilsTest
{
	/** Starts sleep under the given process name (argv[0]). */
	static Process startNamed(String name) throws Exception
	{
		// exec -a replaces bash with sleep and sets its argv[0] to name, so the process is listed
		// under that name; name must not hold a single quote.
		return new ProcessBuilder("bash", "-c", "exec -a '" + name + "' sleep 300").start();
	}

	static boolean listed(String grep, long pid)
	{
		for (CLSProcessInfo info : CLSProcessUtils.listProcesses(grep, null, null))
			if (info.pid == pid)
				return true;
		return false;
	}

	@Test
	public void listsProcessesAndFindsAnotherInstance() throws Exception
	{
		Process first = startNamed("calrolia-test-app");
		Process second = startNamed("calrolia-test-app");
		try
		{
			// Gives both children time to exec so their new names show up.
			Thread.sleep(300);
			assertTrue(listed("calrolia-test-app", first.pid()));
			CLSRuntimeInstance instance = new CLSRuntimeInstance(Files.createTempDirectory("rt").toFile(), System.getProperty("user.name"), "calrolia-test-app");
			// Expected true while two processes share the name, and false once only one is left.
			assertTrue(instance.isRunning());
			second.destroy();
			second.waitFor();
			assertFalse(instance.isRunning());
		}
		finally
		{
			first.destroy();
			second.destroy();
		}
	}

	@Test
	public void processWhoseCommandContainsPIDIsListed() throws Exception
	{
		// A name holding the word PID must still be listed.
		Process proc = startNamed("sleeper PID");
		try
		{
			Thread.sleep(300);
			assertTrue(listed("sleeper PID", proc.pid()));
		}
		finally
		{
			proc.destroy();
		}
	}

	@Test
	public void quotedArgumentsSurviveTheShell()
	{
		String quoted = CLSProcessUtils.quoteArgumentsForShellCommand("a  \"b c\" x\\y it's");
		List<String> out = new ArrayList<String>();
		// printf puts each word sh split on its own line, so out shows quotes and backslashes kept
		// literally and the double space making no empty word.
		assertEquals(0, CLSProcess.tryExecAndWait2(new String[] { "sh", "-c", "printf '%s\\n' " + quoted }, out, false, false));
		assertEquals(Arrays.asList("a", "\"b c\"", "x\\y", "it's"), out);
		assertEquals("it\\'s \\\"", CLSProcessUtils.escapeDoubleQuote(CLSProcessUtils.escapeQuote("it's \"")));
	}

	@Test
	public void tasklistRowsParseWhateverTheStatus() throws Exception
	{
		String row = "%-25s %8s %-16s %11s %12s %-15s %-50s %12s %s%n";
		String text = String.format(row, "Image Name", "PID", "Session Name", "Session#", "Mem Usage", "Status", "User Name", "CPU Time", "Window Title")
				+ String.format(row, "=========================", "========", "================", "===========", "============", "===============", "==================================================", "============", "========")
				+ String.format(row, "notepad.exe", "1234", "Console", "1", "12,345 K", "Not Responding", "DESKTOP-ABC\\user", "0:00:01", "Untitled - Notepad")
				+ String.format(row, "svchost.exe", "880", "Services", "0", "9,100 K", "Running", "NT AUTHORITY\\SYSTEM", "0:01:02", "N/A");
		File file = File.createTempFile("tasklist", ".txt");
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		// The command's output is parsed as tasklist text: header and ruler rows are skipped, and
		// the Not Responding status, though it holds a space, still parses.
		CLSProcessInfo[] procs = CLSProcessUtils.listWindowsProcesses(new String[] { "cat", file.getPath() }, null, null, null);
		assertEquals(2, procs.length);
		assertEquals("DESKTOP-ABC\\user notepad.exe[1234]", procs[0].euser + " " + procs[0]);
		assertEquals("NT AUTHORITY\\SYSTEM svchost.exe[880]", procs[1].ruser + " " + procs[1]);
	}
}
