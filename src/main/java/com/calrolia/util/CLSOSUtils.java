package com.calrolia.util;

import com.calrolia.CLSDefines;
import com.calrolia.CLSOperatingSystem;
import com.calrolia.CLSProcess;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Amorphous class. Gathers together assorted utilities relating to OS query/control
 * that defy easy categorisation.
 */
public class CLSOSUtils {
	/**
	 * Cached result; -1 means not yet computed. The first call sets it to 1 before the lookup, so
	 * a failed lookup leaves 1 cached and is never retried.
	 */
	private static int processorCount = -1;

	/**
	 * Cached result; null means not yet computed. The first call sets it to zero before the
	 * lookup, so a failed lookup leaves 0 cached.
	 */
	private static BigInteger totalRAM = null;

	private static synchronized ThreadGroup getTopLevelThreadGroup() {
		/* walk up the chain to the top of the tree */
		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		// Stops at the root group, the only group whose parent is null.
		while (tg.getParent() != null) {
			tg = tg.getParent();
		}
		return tg;
	}

	/**
	 * @return the number of processes running on the computer, or -1 if unknown
	 */
	public static synchronized int getNumberOfProcesses() {
		List<String> output = new ArrayList<String>();

		/* ps axo pid --no-headers | wc -l */
		/* currently only works in UNIX . . . */
		if (CLSOperatingSystem.getOS().isUnix() && (CLSProcess.tryExecAndWait(new String[] {"ps", "axo", "pid", "--no-headers"}, output) == 0))
			return output.size();

		
		// Returned on non-Unix systems, or when ps exits with a non-zero code.
		return -1;
	}

	/**
	 * @return the number of active threads in the top-level thread group of this JVM,
	 * or -1 if unknown
	 */
	public static synchronized int getNumberOfThreads() {

		/* walk up the chain to the top of the tree */
		ThreadGroup tg = getTopLevelThreadGroup();

		/* return active threads of the whole tree */
		if (tg != null)
			return tg.activeCount();
		else
			return -1;
	}

	/**
	 * @return the number of seconds since boot
	 */
	public static synchronized int getSystemUpTime() {
		/* number of seconds since boot, read from /proc/uptime */
		if (CLSOperatingSystem.getOS().isUnix()) {

			List<String> output = new ArrayList<String>();
			if (CLSProcess.tryExecAndWait(new String[] {"cat", "/proc/uptime"}, null, output) == 0) {
				String[] lines = output.get(0).split(" ");
				// The first field of /proc/uptime is seconds with a fraction, and the cast
				// truncates it, e.g. "3600.75" gives 3600. Note that failure returns 0 here, not
				// -1.
				return (int) Float.parseFloat(lines[0]);
			}
		}
		return 0;
	}

	/**
	 * @return the amount of system RAM in bytes
	 */
	public static synchronized BigInteger getSystemTotalRAM() {
		if (totalRAM != null) {
			return totalRAM;
		} else {
			// Assigned before the lookup, so an exception or a failed command leaves 0 cached and
			// later calls never retry.
			totalRAM = new BigInteger("0");
		}

		try {
			if (CLSOperatingSystem.getOS().isMacOS()) {
				List<String> output = new ArrayList<String>();
				String[] command = new String[] { "system_profiler", "SPHardwareDataType" };

				if ((CLSProcess.tryExecAndWait(command, "Memory:", output) == 0) && (output.size() > 0)) {
					// Expects a line like "Memory: 16 GB": token 1 is the amount and token 2 the
					// unit, so 16 GB gives 17179869184 bytes.
					String[] lines = output.get(0).trim().split(" ");
					if (lines.length > 2) {
						totalRAM = RAMtoBytes(lines[1], lines[2]);
					}
				}
			} else if (CLSOperatingSystem.getOS().isUnix()) {

				List<String> output = new ArrayList<String>();
				if (CLSProcess.tryExecAndWait(new String[] { "cat", "/proc/meminfo" }, "MemTotal", output) == 0) {
					String line = output.get(0).toLowerCase();
					// Reduces a line like "MemTotal: 8048576 kB" to "8048576", which becomes
					// 8241741824 bytes.
					line = line.replace("memtotal", "").replace(":", "").replace("kb", "").trim();

					totalRAM = RAMtoBytes(line, "kb");
				}
			}
		} catch (Exception e) { /* swallow */ }

		return totalRAM;
	}

	public static synchronized int getProcessorCount() {
		if (processorCount != -1)
			return processorCount;
		else
			processorCount = 1;

		try {
			if (CLSOperatingSystem.getOS().isMacOS()) {
				List<String> output = new ArrayList<String>();

				String[] command = new String[] { "system_profiler", "SPHardwareDataType" };

				if ((CLSProcess.tryExecAndWait(command, "Cores:", output) == 0) && (output.size() > 0)) {

					String[] lines = output.get(0).trim().split(" ");
					if (lines.length > 0) {
						// Takes the last token of the "Cores:" line. A non-numeric value throws,
						// the exception is swallowed, and the cached count stays 1.
						processorCount = new Integer(lines[lines.length - 1]);
					}
				}
			} else if (CLSOperatingSystem.getOS().isUnix()) {

				List<String> output = new ArrayList<String>();
				if (CLSProcess.tryExecAndWait(new String[] { "cat", "/proc/cpuinfo" }, "processor", output) == 0) {
					// Counts one processor for each line returned for the "processor" filter.
					processorCount = output.size();
				}
			}
		} catch (Exception e) { /* swallow */ }

		return processorCount;
	}

	/**
	 * @return the hardware model reported by "sysctl hw.model" on Mac OS, else empty
	 */
	public static synchronized String getComputerModel() {
		String result = "";
		if (CLSOperatingSystem.getOS().isMacOS()) {
			List<String> output = new ArrayList<String>();
			String[] command = new String[] {"sysctl", "hw.model"};

			if ((CLSProcess.tryExecAndWait(command, null, output) == 0) && (output.size() > 0)) {
				String[] lines = output.get(0).trim().split(" ");
				if (lines.length > 1) {
					result= lines[1].trim();
				}
			}
		}
		return result;
	}

	/**
	 * The suffix is matched ignoring case, and an unknown suffix treats the amount as bytes. A
	 * non-numeric amount throws NumberFormatException, which both callers swallow.
	 */
	private static BigInteger RAMtoBytes(String ram, String suffix) {
		if (suffix.equalsIgnoreCase("gb"))
			return new BigInteger(ram).multiply(BigInteger.valueOf(CLSDefines.BYTES_PER_GIGABYTE));
		else if (suffix.equalsIgnoreCase("mb"))
			return new BigInteger(ram).multiply(BigInteger.valueOf(CLSDefines.BYTES_PER_MEGABYTE));
		else if (suffix.equalsIgnoreCase("kb"))
			return new BigInteger(ram).multiply(BigInteger.valueOf(CLSDefines.BYTES_PER_KILOBYTE));
		else
			return new BigInteger(ram);
	}
}
