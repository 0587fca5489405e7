/*
 * Exercises CLSLog against temporary files: level filtering, the line format, holding entries
 * while suspended, copying to standard output, file permissions, size-based rotation, method
 * tracing, time zones, exception text and concurrent use. GLog and CLSLogHolder share one log
 * across classes through static setters, so the test that sets them clears them again before it
 * finishes.
 */
package com.calrolia.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CLSLogTest
{
	/**
	 * Each call gets its own temporary file, so tests never read each other's entries.
	 */
	static CLSLog openLog(long flags) throws Exception
	{
		File file = File.createTempFile("clslog", ".log");
		CLSLog log = new CLSLog(file.getAbsolutePath(), flags);
		assertTrue(log.open());
		return log;
	}

	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void logsLevelsRotatesBuffersAndCopiesToStdout() throws Exception
	{
		CLSLog log = openLog(CLSLog.LSLOG_DEFAULT);
		log.setTraceLevel(CLSLog.LSLOG_INFO | CLSLog.LSLOG_WARN);
		log.logInfo("info %d", 1);
		log.logDiag("diag is off");
		// Expected line: a hexadecimal field, padding, a month/day/year stamp with milliseconds,
		// the level tag and the formatted message, then exactly one line break. The diagnostic
		// entry falls outside the trace level set above, so it must not have been written.
		assertTrue(read(log.getLogFile()).matches("[0-9a-f]+ +\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d\\d\\d INF: info 1\\R"));

		log.suspend();
		log.logInfo("first");
		log.logWarn("second");
		// While suspended, entries are held back; resume writes them in the order they were
		// logged.
		assertFalse(read(log.getLogFile()).contains("first"));
		log.resume();
		String text = read(log.getLogFile());
		assertTrue(text.indexOf("INF: first") < text.indexOf("WRN: second"));
		assertFalse(text.contains("diag is off"));

		// System.out is swapped for a buffer to capture the copy, and finally always restores it
		// so later tests still print to the real console.
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			log.enableLogging(CLSLogLevel.STDOUT);
			log.logWarn("to stdout");
		}
		finally
		{
			System.setOut(saved);
		}
		assertTrue(out.toString().contains("WRN: to stdout"));

		log.close();
		// The permission string takes effect when the file is next opened, which is why it is set
		// between close and open; the check needs a POSIX file system.
		log.setPermissions("600");
		assertTrue(log.open());
		assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(log.getLogFile().toPath())));

		// The file already holds more than 10 bytes, so the next entry moves the old content into
		// the ".1" file and starts a fresh file with itself.
		log.setMaxFileSize(10);
		log.logInfo("after rotation");
		assertTrue(read(new File(log.getLogFile().getPath() + ".1")).contains("to stdout"));
		assertTrue(read(log.getLogFile()).contains("after rotation"));
		assertTrue(log.close());
	}

	static class Holder extends CLSLogHolder
	{
		Holder(CLSLog log)
		{
			super(log);
		}
	}

	@Test
	public void oneLogIsSharedByManyClasses() throws Exception
	{
		CLSLog log = openLog(CLSLog.LSLOG_DEFAULT);
		GLog.setLog(log);
		GLog.logInfo("from %s", "glog");
		new Holder(log);
		// A holder built with null is expected to write nothing.
		new Holder(null).logWarn("silenced");
		new Holder(log).logError("from holder");
		String text = read(log.getLogFile());
		assertTrue(text.contains("INF: from glog"));
		assertTrue(text.contains("ERR: from holder"));
		assertFalse(text.contains("silenced"));
		// Both static logs are cleared so later tests do not write into this test's file.
		GLog.setLog(null);
		CLSLogHolder.setLog(null);
	}

	void host(CLSLog log)
	{
		log.startTrace();
		log.exitTrace();
	}

	/**
	 * Adds a frame above host, so the test checks that the trace names the direct caller of
	 * startTrace and exitTrace, not a method further up the stack.
	 */
	void outer(CLSLog log)
	{
		host(log);
	}

	@Test
	public void traceNamesTheTracedMethod() throws Exception
	{
		CLSLog log = openLog(CLSLog.LSLOG_DEFAULT | CLSLog.LSLOG_TRACE);
		outer(log);
		String text = read(log.getLogFile());
		assertTrue(text.contains("TRC: CLSLogTest.host: enter"));
		assertTrue(text.contains("TRC: CLSLogTest.host: exit"));
	}

	@Test
	public void utcStampsIgnoreDaylightSaving() throws Exception
	{
		TimeZone saved = TimeZone.getDefault();
		TimeZone sydney = TimeZone.getTimeZone("Australia/Sydney");
		// Sydney is used only while it observes daylight time now, otherwise Berlin, whose
		// daylight period falls in the other half of the year; either way the default zone is at
		// least an hour away from UTC.
		TimeZone.setDefault(sydney.inDaylightTime(new Date()) ? sydney : TimeZone.getTimeZone("Europe/Berlin"));
		try
		{
			CLSLog log = openLog(CLSLog.LSLOG_DEFAULT);
			log.setTimeZone(CLSLog.LogTimeZone.UTC);
			log.logInfo("stamp");
			Matcher m = Pattern.compile("(\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d\\d\\d) INF: stamp").matcher(read(log.getLogFile()));
			assertTrue(m.find());
			SimpleDateFormat utc = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Parsing the stamp as UTC and requiring it within a minute of now fails if the stamp
			// was written in the default zone, which is an hour or more off.
			assertTrue(Math.abs(utc.parse(m.group(1)).getTime() - System.currentTimeMillis()) < 60000);
		}
		finally
		{
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void utcStampsAfterClockChanges() throws Exception
	{
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
		try
		{
			CLSLog log = openLog(CLSLog.LSLOG_DEFAULT);
			log.setTimeZone(CLSLog.LogTimeZone.UTC);
			// With UTC chosen, these instants print the same whatever the default zone is; after
			// switching to SYSTEM the first instant prints ten hours later, the Sydney offset at
			// that moment.
			assertTrue(log.formatMessage(CLSLogLevel.INFO, null, "a", null, 1806798600000L).startsWith("04/04/27 00:30:00:000 INF: a"));
			assertTrue(log.formatMessage(CLSLogLevel.INFO, null, "b", null, 1822525200000L).startsWith("10/03/27 01:00:00:000 INF: b"));
			log.setTimeZone(CLSLog.LogTimeZone.SYSTEM);
			assertTrue(log.formatMessage(CLSLogLevel.INFO, null, "c", null, 1806798600000L).startsWith("04/04/27 10:30:00:000 INF: c"));
		}
		finally
		{
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void entryWithCauseKeepsItsText() throws Exception
	{
		CLSLog log = openLog(CLSLog.LSLOG_DEFAULT | CLSLog.LSLOG_EXCEPT | CLSLog.LSLOG_TRACE);
		log.logException(new IllegalStateException("boom"), "text %d", 43);
		log.logTrace(new IllegalStateException("bang"), "traced");
		log.logException(new IllegalStateException("bare"), null);
		String text = read(log.getLogFile());
		// The message line comes first, then the exception's own text on its own line, then stack
		// frames starting with a tab.
		assertTrue(text.contains("EXP: text 43\njava.lang.IllegalStateException: boom\n\tat "));
		assertTrue(text.contains("TRC: traced\njava.lang.IllegalStateException: bang\n"));
		// With a null message the exception text follows the level tag directly, and the word null
		// must appear nowhere in the file.
		assertTrue(text.contains("EXP: java.lang.IllegalStateException: bare\n"));
		assertFalse(text.contains("null"));
	}

	/** Runs body(thread index) on the given number of threads at once and re-throws the first failure. */
	static void inThreads(int count, java.util.function.IntConsumer body) throws Throwable
	{
		// A one-element array lets the lambdas store a failure; joining every thread makes the
		// stored value visible to the calling thread afterwards.
		Throwable[] failure = new Throwable[1];
		Thread[] threads = new Thread[count];
		for (int i = 0; i < count; i++)
		{
			final int index = i;
			threads[i] = new Thread(() -> { try { body.accept(index); } catch (Throwable t) { failure[0] = t; } });
			threads[i].start();
		}
		for (Thread thread : threads)
			thread.join();
		if (failure[0] != null)
			throw failure[0];
	}

	@Test
	public void threadsLogTogether() throws Throwable
	{
		CLSLog log = openLog(CLSLog.LSLOG_DEFAULT);
		log.setMaxFileSize(4000);
		// Eight threads writing 300 entries each against a 4000-byte limit rotate the file many
		// times at once; this part passes as long as nothing throws.
		inThreads(8, t -> { for (int n = 0; n < 300; n++) log.logInfo("rotating %d %d", t, n); });

		// A limit of 2^40 bytes stops rotation, so every held entry ends up in the current file: 8
		// threads times 500 entries give the 4000 counted below, where splitting with limit -1
		// yields one more piece than there are matches.
		log.setMaxFileSize(1L << 40);
		log.suspend();
		inThreads(8, t -> { for (int n = 0; n < 500; n++) log.logInfo("held %d %d", t, n); });
		log.resume();
		assertEquals(4000, read(log.getLogFile()).split("INF: held", -1).length - 1);

		log.setTimeZone(CLSLog.LogTimeZone.UTC);
		inThreads(4, t -> {
			// Each thread has its own SimpleDateFormat because that class is not thread-safe. The
			// log's formatter must still give every thread the stamp for its own instant, with
			// thread 0 getting the epoch.
			SimpleDateFormat utc = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			String stamp = utc.format(new Date(t * 987654321000L));
			for (int n = 0; n < 2000; n++)
				assertTrue(log.formatMessage(CLSLogLevel.INFO, null, "x", null, t * 987654321000L).startsWith(stamp));
		});
	}

	@Test
	public void failedWriteLeavesTheLogUsable() throws Exception
	{
		// On Linux, writes to /dev/full fail with a no-space error; open is still expected to
		// succeed, and the failed writes must not throw out of logInfo.
		CLSLog log = new CLSLog("/dev/full", CLSLog.LSLOG_DEFAULT);
		assertTrue(log.open());
		log.logInfo("lost");
		log.logInfo("lost too");
	}
}
