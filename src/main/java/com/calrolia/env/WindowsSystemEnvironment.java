package com.calrolia.env;

import com.calrolia.CLSProcess;
import com.calrolia.logging.CLSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class to retrieve/detect the system environmental resources on Windows, through wmic, net and
 * tasklist
 */
class WindowsSystemEnvironment extends CLSSystemEnvironment
{
	/**
	 * Null means not yet probed; "" means probed and nothing usable was found.
	 */
	private static String deviceName = null;
	private static String deviceVersion = null;
	private static String hostUUID = null;
	private static String serialNumber = null;
	private static String maxClockSpeed = null;
	private static final List<CLSDrive> disks = new ArrayList<CLSDrive>();

	@Override
	public String getDeviceName()
	{
		if(deviceName == null)
		{
			deviceName = readWmicValue("csproduct", "name");
		}

		return deviceName;
	}

	@Override
	public String getDeviceVersion()
	{
		if(deviceVersion == null)
		{
			deviceVersion = readWmicValue("csproduct", "version");
		}

		return deviceVersion;
	}

	@Override
	public String getHostUUID()
	{
		if(hostUUID == null)
		{
			hostUUID = readWmicValue("csproduct", "uuid");
		}

		return hostUUID;
	}

	@Override
	public String getSerialNumber()
	{
		if(serialNumber == null)
		{
			serialNumber = readWmicValue("csproduct", "identifyingnumber");
		}

		return serialNumber;
	}

	@Override
	public String getMaxClockSpeed()
	{
		// wmic already gives MHz, e.g. "2400".
		if(maxClockSpeed == null)
		{
			maxClockSpeed = readWmicValue("cpu", "maxclockspeed");
		}

		return maxClockSpeed;
	}

	/**
	 * Runs "wmic ALIAS get PROPERTY" and returns the first non-empty line after the header, or ""
	 * when there is none.
	 */
	private static String readWmicValue(String alias, String property)
	{
		List<String> lines = readWmicLines(new String[] { "wmic", alias, "get", property });

		return lines.isEmpty() ? "" : lines.get(0);
	}

	/**
	 * Runs a wmic query and returns its trimmed, non-empty lines without the header line.
	 */
	private static List<String> readWmicLines(String[] command)
	{
		List<String> output = new ArrayList<String>();
		List<String> lines = new ArrayList<String>();
		if(CLSProcess.tryExecAndWait(command, output) == 0)
		{
			for(String line : output)
			{
				if(!line.trim().isEmpty())
				{
					lines.add(line.trim());
				}
			}
			if(!lines.isEmpty())
			{
				lines.remove(0);
			}
		}

		return lines;
	}

	@Override
	public List<CLSDrive> getDriveInformation()
	{
		synchronized(disks)
		{
			if(disks.isEmpty())
			{
				// wmic prints the columns in alphabetical order: Index, Model, Size for drives and
				// DiskIndex, Name, Size for partitions. Model and Name may hold spaces.
				List<String> driveIndexes = new ArrayList<String>();
				for(String line : readWmicLines(new String[] { "wmic", "diskdrive", "get", "index,model,size" }))
				{
					String[] parts = line.split("\\s+");
					if(parts.length < 3)
					{
						continue;
					}

					CLSDrive disk = new CLSDrive();

					disk.name = line.substring(parts[0].length(), line.lastIndexOf(parts[parts.length - 1])).trim();
					disk.size = parts[parts.length - 1];
					disks.add(disk);
					driveIndexes.add(parts[0]);
				}

				for(String line : readWmicLines(new String[] { "wmic", "partition", "get", "diskindex,name,size" }))
				{
					String[] parts = line.split("\\s+");
					int index = driveIndexes.indexOf(parts[0]);
					if((parts.length < 3) || (index < 0))
					{
						continue;
					}

					CLSPartition partition = new CLSPartition();

					partition.name = line.substring(parts[0].length(), line.lastIndexOf(parts[parts.length - 1])).trim();
					partition.size = parts[parts.length - 1];
					partition.mountpoint = "";
					disks.get(index).partitions.add(partition);
				}
			}

			return disks;
		}
	}

	@Override
	public boolean isAdministrator()
	{
		// "net session" succeeds only for an administrator.
		return CLSProcess.tryExecAndWait(new String[] { "net", "session" }, new ArrayList<String>()) == 0;
	}

	@Override
	public boolean getPCoIPDeviceList(List<HashMap<String, String>> o_deviceList, CLSLog log)
	{
		if(o_deviceList == null)
		{
			return false;
		}

		// Device ids look like PCI\VEN_6549&DEV_1200&SUBSYS_12345678&REV_01\...
		List<String> output = new ArrayList<String>();
		CLSProcess.tryExecAndWait(new String[] { "wmic", "path", "Win32_PnPEntity", "get", "DeviceID" }, "PCI\\VEN_6549",
				output);

		List<String> processedDevices = new ArrayList<String>();
		for(String line : output)
		{
			String device = "";
			String deviceId = "";
			for(String field : line.trim().toUpperCase().split("[&\\\\]"))
			{
				if(field.startsWith("DEV_"))
				{
					device = field.substring(4);
				}
				else if(field.startsWith("SUBSYS_"))
				{
					deviceId = field.substring(7);
				}
			}

			if(!deviceId.isEmpty() && !deviceId.contentEquals("00000000") && !processedDevices.contains(deviceId))
			{
				processedDevices.add(deviceId);

				HashMap<String, String> deviceMap = new HashMap<String, String>();
				deviceMap.put("vendor", "6549");
				deviceMap.put("device", device);
				deviceMap.put("deviceid", deviceId);

				if(log != null)
				{
					log.logDiag("Found device(" + deviceId + ")");
				}
				o_deviceList.add(deviceMap);
			}
		}

		return !o_deviceList.isEmpty();
	}

	@Override
	public int getCurrentRunLevel(CLSLog log)
	{
		// Windows has no run levels: the same default as the other systems.
		return 2;
	}

	@Override
	public String getPid(String processname)
	{
		// Each CSV row reads "name.exe","1234",...; several matches give their pids separated by
		// spaces, as pidof does.
		List<String> output = new ArrayList<String>();
		CLSProcess.tryExecAndWait(new String[] { "tasklist", "/FI", "IMAGENAME eq " + processname, "/FO", "CSV", "/NH" },
				output);

		String pids = null;
		for(String line : output)
		{
			String[] columns = line.trim().split("\",\"");
			if(line.trim().startsWith("\"") && (columns.length > 1))
			{
				pids = (pids == null) ? columns[1] : (pids + " " + columns[1]);
			}
		}

		return pids;
	}
}
