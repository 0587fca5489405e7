import com.calrolia.CLSLocalization;
import com.calrolia.CLSOperatingSystem;
import com.calrolia.CLSProcess;
import com.calrolia.logging.CLSLog;
import com.calrolia.util.network.CLSNetUtils;

import java.io.File;

/**
 * A short tour of the library: a log file, the OS, a localised string, the host name and the
 * output of one command.
 */
public class Example
{
	public static void main(String[] args)
	{
		File logFile = new File(System.getProperty("java.io.tmpdir"), "calrolia-example.log");
		CLSLog log = new CLSLog(logFile.getAbsolutePath(), CLSLog.LSLOG_DEFAULT);
		log.open();

		log.logInfo("Operating system: %s %s (%s)", CLSOperatingSystem.getOS(), CLSOperatingSystem.getOSVersion(), CLSOperatingSystem.getArch());
		log.logInfo("Title: %s", CLSLocalization.getString(CLSLocalization.APPLICATION_TITLE));
		log.logInfo("Host name: %s", CLSNetUtils.getHostname());
		log.logInfo("uname -a: %s", CLSProcess.tryExecAndRead(new String[] { "uname", "-a" }, 5000));

		log.close();
		System.out.println("Log written to " + logFile.getAbsolutePath());
	}
}
