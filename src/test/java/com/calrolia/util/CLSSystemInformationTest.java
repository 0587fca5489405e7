/*
 * Logs a CLSSystemInformation snapshot to a temporary CLSLog file and checks that the text holds
 * the OS name, the working directory line and the local hostname as the library itself reports
 * them.
 */
package com.calrolia.util;

import static org.junit.Assert.assertTrue;

import com.calrolia.CLSOperatingSystem;
import com.calrolia.logging.CLSLog;
import com.calrolia.util.network.CLSNetUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CLSSystemInformationTest
{
	@Test
	public void snapshotIsLogged() throws Exception
	{
		File file = File.createTempFile("sysinfo", ".log");
		CLSLog log = new CLSLog(file.getAbsolutePath(), CLSLog.LSLOG_DEFAULT);
		log.open();
		new CLSSystemInformation(log).log();
		log.close();
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(text.contains("OS: " + CLSOperatingSystem.getOS()));
		assertTrue(text.contains("Working directory: " + System.getProperty("user.dir") + "\n"));
		assertTrue(text.contains("Local Hostname: " + CLSNetUtils.getHostname()));
	}
}
