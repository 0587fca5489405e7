/*
 * Checks operating system detection against /etc/os-release and os.arch in this JVM. Windows names
 * are checked by starting a child JVM with a forced os.name, whose main prints what getOS returns,
 * so detection starts afresh there.
 */
package com.calrolia;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class CLSOperatingSystemTest
{
	/**
	 * Entry point of the child JVM started by osFor; print without a newline leaves only the enum
	 * name in the output.
	 */
	public static void main(String[] args)
	{
		System.out.print(CLSOperatingSystem.getOS());
	}

	/** Runs getOS in a new JVM that sees the given os.name. */
	static String osFor(String osName)
	{
		String java = System.getProperty("java.home") + "/bin/java";
		List<String> out = new ArrayList<String>();
		// The child gets this JVM's class path so it finds both the library and this test class.
		CLSProcess.tryExecAndWait2(new String[] { java, "-Dos.name=" + osName, "-cp", System.getProperty("java.class.path"), CLSOperatingSystemTest.class.getName() }, out, false, false);
		return String.join("", out);
	}

	@Test
	public void agreesWithOsReleaseAndArch() throws Exception
	{
		Properties release = new Properties();
		try (FileInputStream in = new FileInputStream("/etc/os-release"))
		{
			release.load(in);
		}
		assertEquals(release.getProperty("ID").replace("\"", ""), CLSOperatingSystem.getOS().name().toLowerCase());
		assertEquals(release.getProperty("VERSION_ID").replace("\"", ""), CLSOperatingSystem.getOSVersion());
		// Only amd64 is expected to map to X86_64; on any other architecture the test expects
		// UNKNOWN.
		assertEquals(System.getProperty("os.arch").equals("amd64") ? CLSOperatingSystem.CLSOSArchitecture.X86_64 : CLSOperatingSystem.CLSOSArchitecture.UNKNOWN, CLSOperatingSystem.getArch());
	}

	@Test
	public void windowsVersionsThatContainAnotherAreTold()
	{
		// "Windows 8.1" contains "Windows 8", so it must come out as WIN8_1, while plain "Windows
		// 8" must still give WIN8.
		assertEquals("WIN8_1", osFor("Windows 8.1"));
		assertEquals("WIN2012R2", osFor("Windows 2012 R2"));
		assertEquals("WIN8", osFor("Windows 8"));
	}
}
