package com.calrolia.env;

import com.calrolia.logging.CLSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract class to retrieve/detect the system environmental resources
 */
public abstract class CLSSystemEnvironment
{
	/**
	 * Methods used to retrieve the OS specific system's names
	 */
	public abstract String getDeviceName();

	public abstract String getDeviceVersion();

	public abstract String getHostUUID();

	public abstract String getSerialNumber();

	public abstract String getMaxClockSpeed();

	/**
	 * The list of disk information class
	 */
	public class CLSPartition
	{
		public String name;
		public String size;
		public String mountpoint;
	}

	/**
	 * This is an inner, non-static class, so each instance needs an enclosing
	 * CLSSystemEnvironment. Implementations create drives from within their own instance methods.
	 */
	public class CLSDrive
	{
		public String name;
		public String size;
		/**
		 * Starts empty. Implementations append each partition to the drive it belongs to.
		 */
		public List<CLSPartition> partitions = new ArrayList<CLSPartition>();
	}

	/**
	 * Get the Disk drive information
	 * 
	 * @return list of drives in the system or null on error
	 */
	public abstract List<CLSDrive> getDriveInformation();

	/**
	 * Get a boolean indicating if the current user is the Administrator
	 * 
	 * @return true if current user has administrator privileges
	 */
	public abstract boolean isAdministrator();

	/**
	 * Get the current devices that have PCoIP features enabled
	 * 
	 * @param o_deviceList
	 *            - list to store the current PCoIP capable devices
	 * @param log
	 *            - logging facility
	 * @return true if at least one device is in the list
	 */
	public abstract boolean getPCoIPDeviceList(List<HashMap<String, String>> o_deviceList, CLSLog log);

	/**
	 * Get the current system's runlevel
	 * 
	 * @param log
	 *            - logging facility
	 * @return current runlevel
	 */
	public abstract int getCurrentRunLevel(CLSLog log);

	/**
	 * Get the PID for the named process
	 * 
	 * @param processname
	 *            - string to match in the process table
	 * @return the pid of the process
	 */
	public abstract String getPid(String processname);

	/**
	 * Returns the singleton instance of this class and creates it if necessary
	 */
	private static CLSSystemEnvironment instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance. The lowercased os.name
	 * is matched by substring, and the result is kept for the life of the JVM. An unknown, missing
	 * or empty os.name falls back to the Linux implementation.
	 */
	public static synchronized CLSSystemEnvironment getSystemEnvironment()
	{
		if(instance == null)
		{
			String osName = System.getProperty("os.name");

			if((osName != null) && !osName.isEmpty())
			{
				osName = osName.toLowerCase();

				if(osName.contains("linux"))
				{
					instance = new LinuxSystemEnvironment();
				}
				else if(osName.contains("windows"))
				{
					instance = new WindowsSystemEnvironment();
				}
				else if(osName.contains("mac os"))
				{
					instance = new MacOsSystemEnvironment();
				}
				else // still don't know. Setting default
				{
					instance = new LinuxSystemEnvironment();
				}
			}
			else // still don't know. Setting default
			{
				instance = new LinuxSystemEnvironment();
			}
		}

		return instance;
	}
}
