/*
 * Compares the processor count and total RAM that CLSOSUtils reports with values read from /proc,
 * so it needs a Linux host, and checks process, thread and uptime figures only for plausibility.
 */
package com.calrolia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class CLSOSUtilsTest
{
	@Test
	public void systemFactsAgreeWithProc() throws Exception
	{
		// Each logical CPU has its own line starting with "processor" in /proc/cpuinfo.
		long processors = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream().filter(l -> l.startsWith("processor")).count();
		assertEquals(processors, CLSOSUtils.getProcessorCount());
		List<String> meminfo = Files.readAllLines(Paths.get("/proc/meminfo"));
		// The first meminfo line is MemTotal in kB, so stripping every non-digit leaves that
		// number, and times 1024 gives bytes.
		String kb = meminfo.get(0).replaceAll("[^0-9]", "");
		assertEquals(new BigInteger(kb).multiply(BigInteger.valueOf(1024)), CLSOSUtils.getSystemTotalRAM());
		assertTrue(CLSOSUtils.getNumberOfProcesses() > 1);
		assertTrue(CLSOSUtils.getNumberOfThreads() > 1);
		assertTrue(CLSOSUtils.getSystemUpTime() > 0);
		assertEquals("", CLSOSUtils.getComputerModel());
	}
}
