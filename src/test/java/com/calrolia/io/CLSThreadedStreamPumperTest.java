package com.calrolia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CLSThreadedStreamPumperTest
{
	@Test
	public void drainsMoreThanAPipeHolds() throws Exception
	{
		Process proc = new ProcessBuilder("sh", "-c", "head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2").start();
		new CLSThreadedStreamPumper(proc).start();
		assertTrue(proc.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, proc.exitValue());
	}
}
