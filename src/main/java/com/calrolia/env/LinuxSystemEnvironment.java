/*
 * Supplies Linux host facts by running system tools and reading sysfs: dmidecode for product name,
 * version, UUID, serial and clock speed, lsblk for disks, lspci for PCoIP cards, and runlevel and
 * pidof. Each dmidecode-based getter first calls isAdministrator, which runs id -u on every call,
 * and returns "" for a non-root user without touching its cache. String results are kept in static
 * fields shared by all instances; each is filled once, with "" on failure, and never refreshed.
 * Drive data flows from getDriveInformation through parseDrives into the static disks list, under
 * a lock on that list.
 */
package com.calrolia.env;

import com.calrolia.CLSProcess;
import com.calrolia.logging.CLSLog;
import com.calrolia.util.CLSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Class to retrieve/detect the system environmental resources
 */
class LinuxSystemEnvironment extends CLSSystemEnvironment
{
	// Cached host information
	private static String serialNumber = null;
	private static String deviceName = null;
	private static String deviceVersion = null;
	private static String hostUUID = null;
	private static String maxClockSpeed = null;
	/**
	 * Filled by getDriveInformation and returned to callers as this same object; while it is
	 * empty, the next call runs lsblk again.
	 */
	private static final List<CLSDrive> disks = new ArrayList<CLSDrive>();

	@Override
	public String getDeviceName()
	{
		// A non-root caller gets "" and leaves the cache null, so a later call made as root still
		// runs dmidecode.
		if(!isAdministrator())
		{
			return "";
		}

		if(deviceName == null)
		{
			deviceName = CLSProcess.tryExecAndRead(new String[] { "/usr/sbin/dmidecode", "-s", "system-product-name" }, 0L);
			// Output containing "invalid" in any case counts as no answer; "" is then cached, so
			// dmidecode is not run again.
			if((deviceName == null) || deviceName.toLowerCase().contains("invalid"))
			{
				deviceName = "";
			}
		}

		return deviceName;
	}

	@Override
	public String getDeviceVersion()
	{
		if(!isAdministrator())
		{
			return "";
		}

		if(deviceVersion == null)
		{
			deviceVersion = CLSProcess.tryExecAndRead(new String[] { "/usr/sbin/dmidecode", "-s", "system-version" }, 0L);
			// Falls back to bios-version when system-version is missing, invalid or literally
			// "none"; if both fail, "" is cached.
			if((deviceVersion == null) || deviceVersion.toLowerCase().contains("invalid") || deviceVersion.equalsIgnoreCase("none"))
			{
				deviceVersion = CLSProcess.tryExecAndRead(new String[] { "/usr/sbin/dmidecode", "-s", "bios-version" }, 0L);
				if((deviceVersion == null) || deviceVersion.toLowerCase().contains("invalid") || deviceVersion.equalsIgnoreCase("none"))
				{
					deviceVersion = "";
				}
			}
		}

		return deviceVersion;
	}

	@Override
	public String getHostUUID()
	{
		if(!isAdministrator())
		{
			return "";
		}

		if(hostUUID == null)
		{
			// This method only works if the program has sudo permissions
			hostUUID = CLSProcess.tryExecAndRead(new String[] { "/usr/sbin/dmidecode", "-s", "system-uuid" }, 0L, "#");
			// Three sources are tried in turn: dmidecode, then the sysfs product_uuid file, then
			// hal-get-property from /usr/sbin or /usr/bin.
			if((hostUUID == null) || hostUUID.toLowerCase().contains("invalid"))
			{
				hostUUID = CLSUtils.readFileToString(new File("/sys/class/dmi/id/product_uuid"));
				if(hostUUID != null)
				{
					hostUUID = hostUUID.trim();
				}
				else
				{
					File halDumpExec = new File("/usr/sbin/hal-get-property");
					if(!halDumpExec.exists())
					{
						halDumpExec = new File("/usr/bin/hal-get-property");
					}

					if(halDumpExec.exists())
					{
						hostUUID = CLSProcess.tryExecAndRead(new String[] { halDumpExec.getAbsolutePath(), "--udi",
								"/org/freedesktop/Hal/devices/computer", "--key", "system.hardware.uuid" }, 0L);
						// HAL output that mentions "error" or contains a space is treated as a
						// message rather than a UUID and discarded.
						if((hostUUID == null) || hostUUID.toLowerCase().contains("error")
								|| (hostUUID.split(" ").length > 1))
						{
							hostUUID = "";
						}
					}
					else
					{
						hostUUID = "";
					}
				}
			}
		}

		return hostUUID;
	}

	@Override
	public String getSerialNumber()
	{
		if(!isAdministrator())
		{
			return "";
		}

		if(serialNumber == null)
		{
			// This method only works if the program has sudo permissions
			serialNumber = CLSProcess.tryExecAndRead(
					new String[] { "/usr/sbin/dmidecode", "-s", "system-serial-number" }, 0L, "#");
			if(serialNumber == null)
			{
				serialNumber = "";
			}
		}

		return serialNumber;
	}

	@Override
	public String getMaxClockSpeed()
	{
		if(!isAdministrator())
		{
			return "";
		}

		if(maxClockSpeed == null)
		{
			maxClockSpeed = CLSProcess.tryExecAndRead(
					new String[] { "/usr/sbin/dmidecode", "-s", "processor-frequency" }, 0L, "#");
			if(maxClockSpeed == null)
			{
				maxClockSpeed = "";
			}

			if(maxClockSpeed.length() > 0)
			{
				// Keeps only the first space-separated token, so "3000 MHz" becomes "3000"; an
				// empty result skips the split and stays "".
				String[] line = maxClockSpeed.split(" ");
				maxClockSpeed = line[0];
			}
		}

		return maxClockSpeed;
	}

	@Override
	public List<CLSDrive> getDriveInformation()
	{
		synchronized(disks)
		{
			if(disks.isEmpty())
			{
				int numberColumns = 4; // KNAME, SIZE, TYPE, MOUNTPOINT

				List<String> output = new ArrayList<String>();
				// stderr is captured too, where lsblk complains about an unknown column.
				int result = CLSProcess.tryExecAndWait2(new String[] { "/bin/lsblk", "-lno", "KNAME,SIZE,TYPE,MOUNTPOINT" },
						output, true, true);
				// A non-zero exit whose first output line reports an unknown column named type
				// means this lsblk lacks TYPE, so a three-column run is tried and parseDrives has
				// to guess each type from the name.
				if((result != 0) && (output.size() > 0))
				{
					String line = output.get(0).toLowerCase();
					if(line.contains("unknown column") && line.contains("type"))
					{
						result = CLSProcess.tryExecAndWait(
								new String[] { "/bin/lsblk", "-lno", "KNAME,SIZE,MOUNTPOINT" }, output);
						if(result != 0)
						{
							// Only a failed retry returns null; any other failure leaves disks
							// empty and returns it.
							return null;
						}
						numberColumns = 3;
					}
				}

				if(result == 0)
				{
					parseDrives(output, numberColumns, disks);
				}
			}

			return disks;
		}
	}

	/**
	 * Adds the drives in lines of "lsblk -lno KNAME,SIZE[,TYPE],MOUNTPOINT" output to disks, each
	 * partition to its own drive.
	 */
	void parseDrives(List<String> output, int numberColumns, List<CLSDrive> disks)
	{
		for(String line : output)
		{
			// For example, "sda1 100G part /boot" with a limit of 4 gives sda1, 100G, part and
			// /boot.
			String[] parts = line.split("\\s+", numberColumns);
			// One column fewer is accepted because an empty MOUNTPOINT yields no
			// token. The split stops at the last column, so a mountpoint keeps its spaces.
			if(parts.length < (numberColumns - 1))
			{
				continue;
			}

			String name = parts[0];
			String type = "";
			// Without TYPE, only sdX, hdX and xvdX disks and their numbered partitions are
			// recognised; names starting with "dm" become lvm, and anything else, such as nvme0n1,
			// stays "", so both are skipped below.
			if(numberColumns == 3)
			{
				if(name.matches("(sd|hd|xvd)[a-z]"))
				{
					type = "disk";
				}
				else if(name.matches("(sd|hd|xvd)[a-z][1-9][0-9]*"))
				{
					type = "part";
				}
				else if(name.startsWith("dm"))
				{
					type = "lvm";
				}
			}
			else
			{
				type = parts[2];
			}

			if(type.equalsIgnoreCase("disk"))
			{
				// A disk whose name contains "fd", such as fd0, is left out.
				if(name.contains("fd"))
				{
					continue;
				}

				CLSDrive disk = new CLSDrive();

				disk.name = name;
				disk.size = parts[1];
				disks.add(disk);
			}
			else if(type.equalsIgnoreCase("part"))
			{
				CLSPartition partition = new CLSPartition();

				partition.name = name;
				partition.size = parts[1];
				// With no mountpoint token the array is one entry short, so "sdb1 20G part" gives
				// three parts and the mountpoint is "".
				partition.mountpoint = (parts.length == numberColumns) ? parts[numberColumns - 1] : "";
				// A partition is attached to the disk whose name, followed by its number
				// (with a "p" before it for names like nvme0n1p1), makes the partition's name.
				// This relies on each disk row coming before its partitions; a partition with
				// no such disk is dropped.
				for(CLSDrive disk : disks)
				{
					if(partition.name.matches(Pattern.quote(disk.name) + "p?[0-9]+"))
					{
						disk.partitions.add(partition);
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean isAdministrator()
	{
		// Root is recognised by a user id of 0; missing or non-numeric output counts as not root.
		String output = CLSProcess.tryExecAndRead(new String[] { "id", "-u" }, 0L);
		if(output != null)
		{
			try
			{
				return (Integer.parseInt(output.trim()) == 0);
			}
			catch(NumberFormatException ex)
			{
				return false;
			}
		}

		return false;
	}

	@Override
	public boolean getPCoIPDeviceList(List<HashMap<String, String>> o_deviceList, CLSLog log)
	{
		if(o_deviceList == null)
		{
			return false;
		}

		// Tries /sbin/lspci, then /usr/bin/lspci, then the bare name, which getAbsolutePath
		// resolves against the working directory.
		File lspci = new File("/sbin/lspci");
		if(!lspci.exists() || !lspci.isFile())
		{
			if(log != null)
			{
				log.logDiag(lspci.getAbsolutePath() + " not found");
			}
			lspci = new File("/usr/bin/lspci");
			if(!lspci.exists() || !lspci.isFile())
			{
				if(log != null)
				{
					log.logDiag(lspci.getAbsolutePath() + " not found");
				}
				lspci = new File("lspci");
				if(log != null)
				{
					log.logDiag("Using: " + lspci.getAbsolutePath());
				}
			}
			else
			{
				if(log != null)
				{
					log.logDiag("Using: " + lspci.getAbsolutePath());
				}
			}
		}

		if(log != null)
		{
			log.logDiag("Execute command(" + lspci.getAbsolutePath() + " -xxxx -d 6549:*)");
		}
		CLSProcess.setLog(log);
		String output = CLSProcess.tryExecAndRead(new String[] { lspci.getAbsolutePath(), "-xxxx", "-d", "6549:*" },
				10000L);
		if((output == null) || output.isEmpty())
		{
			if(log != null)
			{
				log.logDiag("Command result: <empty>");
			}
			return false;
		}

		if(log != null)
		{
			log.logDiag("Command result length: " + output.length() + " bytes");
			log.logDump("Command result: \n" + output);
		}

		List<String> processedDevices = new ArrayList<String>();
		try
		{
			// Devices are separated by blank lines in the output. The first line of each block is
			// the device header, so data[1] is the first hex dump row.
			String[] deviceList = output.split("\n\\s*\n");
			for(String device : deviceList)
			{
				device = device.trim();

				if(!device.isEmpty())
				{
					String[] data = device.split("\n");
					if((data.length != 0) && data[0].toLowerCase().contains("usb controller"))
					{
						if(log != null)
						{
							log.logDiag("Parsing " + data.length + " lines");
						}

						// The prefix of the first dump row selects which of the two layouts is
						// parsed; any other matched USB controller is only logged.
						if((data.length > 1) && data[1].startsWith("00: 49 65 00 12")) // Should be
																						// PCoIP
																						// Device
																						// 1200
						{
							if(data.length < 4)
							{
								if(log != null)
								{
									log.logWarn("Unable to parse PCoIP(1200) data: " + device);
								}
								continue;
							}
							if(log != null)
							{
								log.logDiag("Getting device(1200) id");
							}

							String deviceId = new String();
							// Takes the fourth line from index 40 onwards and rejects it if it
							// holds more than four tokens. The tokens are joined last to first, so
							// "aa bb cc dd" becomes "DDCCBBAA".
							String[] idBytes = data[3].substring(40).toUpperCase().split(" ");
							if(idBytes.length > 4)
							{
								if(log != null)
								{
									log.logWarn("Unable to parse device id, line: " + data[3]);
								}
								continue;
							}

							for(int i = (idBytes.length - 1); i >= 0; i--)
							{
								deviceId = deviceId + idBytes[i];
							}

							// Empty and all-zero IDs are dropped, and processedDevices stops a
							// card that appears twice from being added twice.
							if(!deviceId.isEmpty() && !deviceId.contentEquals("00000000")
									&& !processedDevices.contains(deviceId))
							{
								processedDevices.add(deviceId);

								HashMap<String, String> deviceMap = new HashMap<String, String>();
								deviceMap.put("vendor", "6549");
								deviceMap.put("device", "1200");
								deviceMap.put("deviceid", deviceId);

								if(log != null)
								{
									log.logDiag("Found device(" + deviceId + ")");
								}
								o_deviceList.add(deviceMap);
							}
						}
						else if((data.length > 1) && data[1].startsWith("00: 49 65 00 22")) // Should be
																						// PCoIP
																						// Device
																						// 2200
						{
							if(data.length < 20)
							{
								if(log != null)
								{
									log.logWarn("Unable to parse PCoIP(2200) data: " + device);
								}
								continue;
							}
							if(log != null)
							{
								log.logDiag("Getting device(2200) id");
							}

							String deviceId = new String();
							// Here the ID is the 11 characters at indexes 17 to 27 of the
							// twentieth line, the width of four two-character tokens with single
							// spaces, reversed in the same way.
							String[] idBytes = data[19].substring(17, 28).toUpperCase().split(" ");
							if(idBytes.length > 4)
							{
								if(log != null)
								{
									log.logWarn("Unable to parse device id, line: " + data[19]);
								}
								continue;
							}

							for(int i = (idBytes.length - 1); i >= 0; i--)
							{
								deviceId = deviceId + idBytes[i];
							}

							if(!deviceId.isEmpty() && !deviceId.contentEquals("00000000")
									&& !processedDevices.contains(deviceId))
							{
								processedDevices.add(deviceId);

								HashMap<String, String> deviceMap = new HashMap<String, String>();
								deviceMap.put("vendor", "6549");
								deviceMap.put("device", "2200");
								deviceMap.put("deviceid", deviceId);

								if(log != null)
								{
									log.logDiag("Found device(" + deviceId + ")");
								}
								o_deviceList.add(deviceMap);
							}
						}
						else
						{
							if(log != null)
							{
								log.logDiag("Ignoring unknown PCoIP device: "
										+ ((data.length > 1) ? data[1] : data[0]));
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any exception, such as a substring index past the end of a short line, ends parsing;
			// devices already added stay in the list.
			if(log != null)
			{
				log.logError(ex, "Failed to pasrse PCoIP data");
			}
		}

		// The result reflects the whole list, so entries the caller added beforehand also make it
		// true.
		return !o_deviceList.isEmpty();
	}

	@Override
	public int getCurrentRunLevel(CLSLog log)
	{
		File runLevel = new File("/sbin/runlevel");
		if(!runLevel.exists() || !runLevel.isFile())
		{
			runLevel = new File("runlevel");
		}

		String output = CLSProcess.tryExecAndRead(new String[] { runLevel.getAbsolutePath() }, 0L);
		if(output != null)
		{
			output = output.trim();
		}
		if((output != null) && !output.isEmpty())
		{
			if(log != null)
			{
				log.logDump("runlevel output: " + output);
			}
			try
			{
				// runlevel prints the previous and current level, so "N 5" gives 5; a single
				// token, a non-numeric second token or no output all give 2.
				String[] level = output.split("\\s+");
				if(level.length < 2)
				{
					return 2;
				}

				return Integer.parseInt(level[1]);
			}
			catch(NumberFormatException ex)
			{
				if(log != null)
				{
					log.logError(ex, "unable to parse output");
				}
				return 2;
			}
		}
		return 2;
	}

	@Override
	public String getPid(String processname)
	{
		File pidof = new File("/sbin/pidof");
		if(!pidof.exists())
		{
			pidof = new File("/bin/pidof");
		}

		if(pidof.exists())
		{
			// The pidof output is returned as-is and may list several ids separated by spaces;
			// null is returned when neither /sbin/pidof nor /bin/pidof exists.
			return CLSProcess.tryExecAndRead(new String[] { pidof.getAbsolutePath(), processname }, 0L);
		}

		return null;
	}
}
