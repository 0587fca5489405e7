/*
 * Supplies macOS host facts from system_profiler, ioreg, id and who, and gives fixed empty answers
 * for device name, version, drives, PCoIP devices and process ids. The UUID and serial number are
 * looked up once and cached in static fields shared by all instances, with "" stored on failure so
 * the lookup is not repeated. Clock speed and runlevel are read again on every call.
 */
package com.calrolia.env;

import com.calrolia.CLSProcess;
import com.calrolia.logging.CLSLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class to retrieve/detect the system environmental resources
 */
public class MacOsSystemEnvironment extends CLSSystemEnvironment
{
	// Cached host information
	private static String hostUUID = null;
	private static String serialNumber = null;
	/**
	 * Never filled, so getDriveInformation always returns this same empty list.
	 */
	private static final List<CLSDrive> disks = new ArrayList<CLSDrive>();


	@Override
	public String getDeviceName()
	{
		return "";
	}

	@Override
	public String getDeviceVersion()
	{
		return "";
	}

	@Override
	public String getHostUUID()
	{
		if (hostUUID == null)
		{
			List<String> output = new ArrayList<String>();
			if (CLSProcess.tryExecAndWait(new String[] { "system_profiler", "SPHardwareDataType" }, "UUID", output) == 0
					&& output.size() > 0)
			{
				// For a line "Hardware UUID: 12AB-34CD", the third field is 12AB-34CD, which
				// becomes 12AB34CD once the dashes are removed.
				String[] uuidLineFields = output.get(0).trim().split(" ");
				if(uuidLineFields.length >= 3)
				{
					hostUUID = uuidLineFields[2];
				}
			}
			
			// remove the dashes
			if (hostUUID != null)
			{
				hostUUID = hostUUID.replace("-", "");
			}

			// No value, or one with any character that is not a hex digit, is cached as "".
			if (!validateUUID(hostUUID))
			{
				hostUUID = "";
			}
		}

		return hostUUID;
	}

	@Override
	public String getSerialNumber()
	{
		if (serialNumber == null)
		{
			List<String> output = new ArrayList<String>();
			int result = CLSProcess.tryExecAndWait(new String[] { "ioreg", "-l" }, "IOPlatformSerialNumber", output);
			if (result == 0 && output.size() > 0)
			{
				// For a line like "IOPlatformSerialNumber" = "XYZ", splitting on quotes puts the
				// key at index 1 and the value at index 3.
				String[] fields = output.get(0).split("\"");
				if(fields.length >= 4)
				{
					serialNumber = fields[3];
				}
			}

			if (serialNumber == null)
			{
				serialNumber = "";
			}
		}

		return serialNumber;
	}

	@Override
	public String getMaxClockSpeed()
	{
		try
		{
			List<String> output = new ArrayList<String>();
			String[] command = { "system_profiler", "SPHardwareDataType" };
			if (CLSProcess.tryExecAndWait(command, "Speed:", output) == 0 && output.size() > 0)
			{
				String[] lines = output.get(0).trim().split(" ");
				if (lines.length <= 1)
				{
					return "";
				}

				// The number is the second-to-last token, with a comma read as a decimal point. A
				// GHz value is converted to whole MHz, so "2,5 GHz" gives 2500; any other unit is
				// returned unconverted.
				String clockSpeed = lines[lines.length - 2].replace(",", ".");
				if (!lines[lines.length - 1].equalsIgnoreCase("GHz"))
				{
					return clockSpeed;
				}

				return String.valueOf((int) (Float.parseFloat(clockSpeed) * 1000));
			}
		}
		catch (Exception ex)
		{
			// unparsable output, report no clock speed
		}

		return "";
	}

	@Override
	public List<CLSDrive> getDriveInformation()
	{
		return disks;
	}

	@Override
	public boolean isAdministrator()
	{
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
		return false;
	}

	@Override
	public int getCurrentRunLevel(CLSLog log)
	{
		File runLevel = new File("/usr/bin/who");
		if(!runLevel.exists() || !runLevel.isFile())
		{
			runLevel = new File("who");
		}

		String output = CLSProcess.tryExecAndRead(new String[] { runLevel.getPath(), "-r" }, 0L);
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
				// The third whitespace-separated token is read, so output beginning ". run-level
				// 3" gives 3; fewer tokens or a non-number gives 2.
				String[] level = output.split("\\s+");
				if(level.length < 3)
				{
					return 2;
				}

				return Integer.parseInt(level[2]);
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
		return null;
	}

	private boolean validateUUID(String uuid)
	{
		// Checks only that every character is a hex digit; the length is not checked.
		if(uuid == null || uuid.isEmpty())
			return false;

		for(int i = 0; i < uuid.length(); i++)
		{
			char c = uuid.charAt(i);
			if(!((c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F') || (c >= '0' && c <= '9')))
			{
				return false;
			}
		}

		return true;
	}
}
