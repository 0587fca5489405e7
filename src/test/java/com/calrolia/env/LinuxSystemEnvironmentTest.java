/*
 * Checks LinuxSystemEnvironment on the running machine against lsblk, id, a started sleep process
 * and the run level range 0 to 6. It also feeds parseDrives fixed lsblk-style lines, with and
 * without a TYPE column, and checks which drive each partition lands on and that mount points are
 * kept.
 */
package com.calrolia.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrolia.CLSProcess;
import com.calrolia.env.CLSSystemEnvironment.CLSDrive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LinuxSystemEnvironmentTest
{
	/**
	 * The column count tells parseDrives whether the lines carry a TYPE column (4) or not (3).
	 */
	static List<CLSDrive> parse(int columns, String... lines)
	{
		List<CLSDrive> drives = new ArrayList<CLSDrive>();
		new LinuxSystemEnvironment().parseDrives(Arrays.asList(lines), columns, drives);
		return drives;
	}

	/**
	 * Renders drives as "name:partition=mountpoint," groups separated by spaces, so an empty mount
	 * point shows as "=,".
	 */
	static String describe(List<CLSDrive> drives)
	{
		StringBuilder text = new StringBuilder();
		for (CLSDrive drive : drives)
		{
			text.append(drive.name).append(':');
			for (CLSSystemEnvironment.CLSPartition partition : drive.partitions)
				text.append(partition.name).append('=').append(partition.mountpoint).append(',');
			text.append(' ');
		}
		return text.toString().trim();
	}

	@Test
	public void machineFactsComeFromTheLinuxBackEnd() throws Exception
	{
		CLSSystemEnvironment env = CLSSystemEnvironment.getSystemEnvironment();
		List<String> expected = new ArrayList<String>();
		// Only disk rows are expected, in lsblk's order, as "name size", matching
		// getDriveInformation one for one.
		for (String line : CLSProcess.tryExecAndRead(new String[] { "/bin/lsblk", "-lno", "KNAME,SIZE,TYPE" }, 10000).split("\n"))
		{
			String[] parts = line.trim().split("\\s+");
			if (parts[2].equals("disk"))
				expected.add(parts[0] + " " + parts[1]);
		}
		List<String> actual = new ArrayList<String>();
		for (CLSDrive drive : env.getDriveInformation())
			actual.add(drive.name + " " + drive.size);
		assertEquals(expected, actual);
		// Administrator is expected exactly when id -u prints 0.
		assertEquals("0".equals(CLSProcess.tryExecAndRead(new String[] { "id", "-u" }, 5000)), env.isAdministrator());
		Process sleep = new ProcessBuilder("sleep", "30").start();
		try
		{
			// getPid may list several pids separated by spaces, since other sleep processes can
			// run; only the started one must be among them.
			assertTrue(Arrays.asList(env.getPid("sleep").split(" ")).contains(String.valueOf(sleep.pid())));
		}
		finally
		{
			sleep.destroy();
		}
		int level = env.getCurrentRunLevel(null);
		assertTrue(level >= 0 && level <= 6);
	}

	@Test
	public void partitionGoesToItsOwnDrive()
	{
		// sda1 must not join sdaa despite the shared prefix, and nvme0n10p1 must join nvme0n10
		// although nvme0n1 also prefixes it.
		assertEquals("sda:sda1=, sdaa:sdaa1=,", describe(parse(4, "sda 1G disk", "sdaa 1G disk", "sda1 1G part", "sdaa1 1G part")));
		assertEquals("nvme0n1:nvme0n1p1=/boot, nvme0n10:nvme0n10p1=,", describe(parse(4, "nvme0n1 1G disk", "nvme0n10 1G disk", "nvme0n10p1 1G part", "nvme0n1p1 1G part /boot")));
	}

	@Test
	public void mountpointKeepsItsSpaces()
	{
		// Everything after the type column is one mount point, spaces included.
		assertEquals("sdb:sdb1=/media/My Disk,", describe(parse(4, "sdb 100G disk", "sdb1 100G part /media/My Disk")));
	}

	@Test
	public void withoutTypeColumnPartitionsWithAZeroAreTyped()
	{
		// Without TYPE, sda is taken as the drive and sda1 and sda10 as its partitions, while dm-0
		// ends up in no drive.
		assertEquals("sda:sda1=/,sda10=,", describe(parse(3, "sda 1T", "sda1 10G /", "sda10 20G", "dm-0 5G")));
	}
}
