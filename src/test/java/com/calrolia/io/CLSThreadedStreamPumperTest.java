/*
 * Checks that CLSThreadedStreamPumper drains a child's output so it does not block, and that start
 * uses no more worker threads than the pool size it was given.
 */
package com.calrolia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CLSThreadedStreamPumperTest
{
	@Test
	public void drainsMoreThanAPipeHolds() throws Exception
	{
		// A million bytes on each of stdout and stderr is far more than a pipe buffer holds;
		// without draining, the child would block and waitFor would time out.
		Process proc = new ProcessBuilder("sh", "-c", "head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2").start();
		new CLSThreadedStreamPumper(proc).start();
		assertTrue(proc.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, proc.exitValue());
	}

	@Test
	public void startKeepsToThePoolCapacity() throws Exception
	{
		List<PipedOutputStream> writers = new ArrayList<PipedOutputStream>();
		try
		{
			// A worker that counts itself late lets start spin past the capacity in some rounds.
			for (int round = 0; round < 20; round++)
			{
				// No writer ever writes, so every worker blocks on its stream; with a pool of 2,
				// four of the six must stay waiting.
				InputStream[] silent = new InputStream[6];
				for (int i = 0; i < silent.length; i++)
				{
					writers.add(new PipedOutputStream());
					silent[i] = new PipedInputStream(writers.get(writers.size() - 1));
				}
				CLSThreadedStreamPumper pumper = new CLSThreadedStreamPumper(2, silent);
				pumper.start();
				Thread.sleep(20);
				// The pool must stay at 2 and streams must remain unserved, showing start did not
				// open more workers.
				assertEquals(2, pumper.getThreadPoolSize());
				assertTrue(pumper.hasMoreStreams());
			}
		}
		finally
		{
			// Closing the writers lets the blocked readers end instead of waiting forever.
			for (PipedOutputStream writer : writers)
				writer.close();
		}
	}
}
