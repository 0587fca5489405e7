/*
 * Checks CLSProcess by running small shell commands. The static helpers are expected to return
 * exit codes or output, filter lines, merge stderr, close the child's input and end the child on a
 * timeout or an interrupt. A CLSProcess instance is expected to carry substitutions, environment,
 * working directory and success codes into a copy, and to exchange lines with a running child. The
 * readLine helper polls, because the instance's readLine gives null until a line has arrived.
 */
package com.calrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CLSProcessTest
{
	/** Polls readLine until a line comes or the time is up. */
	static String readLine(CLSProcess proc, long timeoutMs) throws InterruptedException
	{
		// The deadline is absolute, so the loop stops after about timeoutMs however many 20 ms
		// pauses it took; null comes back on timeout.
		long end = System.currentTimeMillis() + timeoutMs;
		String line;
		while ((line = proc.readLine()) == null && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return line;
	}

	@Test
	public void runsCommandsAndCollectsFilteredOutput()
	{
		// Lines starting with "#" are dropped; the rest are joined by "\n" with no trailing
		// newline, giving "a\nc".
		assertEquals("a\nc", CLSProcess.tryExecAndRead(new String[] { "printf", "a\\n#b\\nc\\n" }, 5000, "#"));
		List<String> out = new ArrayList<String>();
		assertEquals(0, CLSProcess.tryExecAndWait(new String[] { "printf", "one\\ntwo\\n" }, "tw", out));
		assertEquals(Arrays.asList("two"), out);
		// The list still held "two" from the call above and ends with only "err", so the call is
		// expected to replace the list's contents; true here brings stderr into it.
		assertEquals(3, CLSProcess.tryExecAndWait2(new String[] { "sh", "-c", "echo err >&2; exit 3" }, out, true, false));
		assertEquals(Arrays.asList("err"), out);
		// A nonzero exit makes tryExecAndRead give null instead of the output.
		assertNull(CLSProcess.tryExecAndRead(new String[] { "false" }, 5000));
	}

	@Test
	public void mergedStreamsKeepEveryLineWhole()
	{
		List<String> expected = new ArrayList<String>();
		for (int i = 1; i <= 1500; i++)
		{
			expected.add("err" + i);
			expected.add("out" + i);
		}
		// Both streams write at once, so their order is not fixed; sorting leaves only the check
		// that all 3000 lines arrive whole, none split or joined.
		java.util.Collections.sort(expected);
		// Ten runs raise the chance of catching a race between the two streams.
		for (int run = 0; run < 10; run++)
		{
			List<String> out = new ArrayList<String>();
			assertEquals(0, CLSProcess.tryExecAndWait2(new String[] { "sh", "-c", "seq -f out%g 1500 & seq -f err%g 1500 >&2; wait" }, out, true, false));
			java.util.Collections.sort(out);
			assertEquals(expected, out);
		}
	}

	@Test
	public void setsUpAndTalksToAProcess() throws Exception
	{
		File dir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		// ${word} is replaced by substitute, while $FOO and $(pwd) are expanded by the shell from
		// the environment and working directory set below.
		CLSProcess src = new CLSProcess(new String[] { "sh", "-c", "echo ${word} $FOO $(pwd); exit 3" }, false);
		src.substitute("word", "hello").setEnvironment("FOO", "bar");
		CLSProcess proc = new CLSProcess(src, true);
		proc.setWorkingDirectory(dir);
		proc.setSuccessCodes(3);
		// The exit code 3 is marked as success first; execute then returns it.
		assertEquals(3, proc.execute(10000));
		assertEquals("hello bar " + dir, proc.readLine());

		final CLSProcess cat = new CLSProcess(new String[] { "cat" }, true);
		// A line written before start is held and delivered once the child runs.
		cat.writeLine("queued");
		cat.start();
		Thread writer = new Thread(() -> cat.writeLine("written"));
		writer.start();
		writer.join();
		assertEquals("queued", readLine(cat, 5000));
		assertEquals("written", readLine(cat, 5000));
		// The pipe closes once its writing thread has ended, and cat sees end of input.
		assertTrue(cat.waitForTermination(10000));
		assertFalse(cat.isRunning());
		assertEquals(0, cat.getExitCode());
		// destroy is expected to give true even though cat has already exited.
		assertTrue(cat.destroy());
	}

	@Test
	public void runsACommandAsAnotherUser()
	{
		List<String> out = new ArrayList<String>();
		// The command runs as root through /bin/sh, so this test needs rights to switch to that
		// user.
		assertEquals(0, CLSProcess.execSuCommand("id -un", "root", "/bin/sh", out, false));
		assertEquals(Arrays.asList("root"), out);
	}

	@Test
	public void lineWrittenWhileRunningReachesTheChildAtOnce() throws Exception
	{
		CLSProcess cat = new CLSProcess(new String[] { "cat" }, true);
		cat.start();
		cat.writeLine("hi");
		assertEquals("hi", readLine(cat, 5000));
		cat.destroy();
	}

	/**
	 * If the helpers left the child's input open, cat would never exit; the timeout turns such a
	 * hang into a failure, and no output gives "" rather than null.
	 */
	@Test(timeout = 20000)
	public void waitHelpersGiveTheChildEndOfInput()
	{
		List<String> out = new ArrayList<String>();
		assertEquals(0, CLSProcess.tryExecAndWait(new String[] { "cat" }, out));
		assertEquals("", CLSProcess.tryExecAndRead(new String[] { "cat" }, 5000));
	}

	@Test
	public void timeoutReturnsFailureAndEndsTheChild() throws Exception
	{
		long start = System.currentTimeMillis();
		assertNull(CLSProcess.tryExecAndRead(new String[] { "sleep", "3" }, 300));
		CLSProcess proc = new CLSProcess(new String[] { "sleep", "3" }, true);
		assertEquals(1, proc.execute(200));
		assertFalse(proc.isRunning());
		// Under 2500 ms for two three-second sleeps shows both children were ended rather than
		// awaited.
		assertTrue(System.currentTimeMillis() - start < 2500);

		// A caller interrupted while it waits still ends the child.
		File pidFile = File.createTempFile("child", ".pid");
		// The shell writes its own pid and then execs sleep, so that pid is the sleeping child's.
		Thread caller = new Thread(() -> CLSProcess.tryExecAndWait2(new String[] { "sh", "-c", "echo $$ > " + pidFile + "; exec sleep 30" }, null, false, false));
		caller.start();
		while (pidFile.length() == 0)
			Thread.sleep(20);
		caller.interrupt();
		caller.join(5000);
		long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())).trim());
		// An empty handle means the child is already gone and counts as a pass; otherwise it must
		// exit within 5 seconds.
		assertTrue(ProcessHandle.of(pid).map(child -> child.onExit().completeOnTimeout(null, 5, TimeUnit.SECONDS).join() != null).orElse(true));
	}

	@Test
	public void copyRunsTheSameCommand() throws Exception
	{
		// The copy of a process that was never run is expected to run the same command and print
		// the same HOME.
		CLSProcess copy = new CLSProcess(new CLSProcess(new String[] { "sh", "-c", "echo $HOME" }, false), true);
		assertEquals(0, copy.execute(10000));
		assertEquals(System.getenv("HOME"), copy.readLine());
	}
}
