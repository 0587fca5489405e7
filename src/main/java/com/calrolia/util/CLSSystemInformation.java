/*
 * Takes a one-time snapshot of runtime, operating-system, hardware, network and security details
 * in the constructor, storing each in a final field, and log() later writes them as info lines to
 * a CLSLog. The network and SSL lookups go through private helpers. Each helper catches its
 * failure, reports it to the same log when one is present, and falls back to an empty string, so
 * construction does not fail because of them. The helpers read the log field, so the constructor
 * must assign it before calling them. Because the values are captured once, log() reports state as
 * of construction, not as of the call.
 */
package com.calrolia.util;

import com.calrolia.CLSDefines;
import com.calrolia.CLSOperatingSystem;
import com.calrolia.env.CLSSystemEnvironment;
import com.calrolia.logging.CLSLog;
import com.calrolia.util.network.CLSNetUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Logs a bunch of useful system information.
 */
public class CLSSystemInformation
{
        /**
         * May be null; every use below checks for null first, and a null log makes log() a no-op.
         */
        private final CLSLog log;
        private final String javaVersion;
        private final String javaRunTimeVersion;
        private final String javaHome;
        private final String logFileName;
        private final String sunArchDataModel;
        private final String osName;
        private final String osArch;
        private final String os;
        private final String osVersion;
        private final String kernelVersion;
        /**
         * Seconds, as the "sec" suffix in log() shows.
         */
        private final int systemUptime;
        private final String timezone;
        private final File workingDirectory;
        private final String computerModel;
        private final BigInteger totalRAM;
        private final int numberOfProcessors;
        private final String maximumClockSpeed;
        private final String deviceName;
        private final String deviceVersion;
        private final String hostUUID;
        private final String serialNumber;
        private final String localHostname;
        private final String localAddress;
        private final String localIPAddress;
        private final String localIPInfo;
        private final File installDirectory;
        private final String supportedSSLProtocols;
        private final String availableSecurityProviders;
    
        /**
         * Constructs a system information object.
         * @param log the log file to gather information about system
         */
        public CLSSystemInformation(CLSLog log)
        {
            this.log = log;
            // A null log yields an empty file name rather than failing, so the object can still be
            // built without a log.
            this.logFileName =  log != null ? log.getLogFilename() : "";
            this.javaVersion = CLSDefines.JAVA_VERSION.toString();
            // Unlike the properties below, these two lookups have no default, so an absent
            // property is stored as null and later prints as "null".
            this.javaRunTimeVersion = System.getProperty("java.runtime.version");
            this.javaHome = System.getProperty("java.home");
            // An empty default keeps a missing property from printing as "null" in the log output.
            this.sunArchDataModel = System.getProperty("sun.arch.data.model", "");
            this.osName = System.getProperty("os.name", "");
            this.osArch = System.getProperty("os.arch", "");
            this.os = CLSOperatingSystem.getOS().toString();
            this.osVersion = CLSOperatingSystem.getOSVersion();
            this.kernelVersion = CLSOperatingSystem.getKernelVersion();
            this.systemUptime = CLSOSUtils.getSystemUpTime();
            this.timezone = TimeZone.getDefault().getDisplayName();
            // Resolved from user.dir at construction, so a later change to that property is not
            // reflected.
            this.workingDirectory = new File(System.getProperty("user.dir"));
            this.computerModel = CLSOSUtils.getComputerModel();
            this.totalRAM = CLSOSUtils.getSystemTotalRAM();
            this.numberOfProcessors = CLSOSUtils.getProcessorCount();
            this.maximumClockSpeed = CLSSystemEnvironment.getSystemEnvironment().getMaxClockSpeed();
            this.deviceName = CLSSystemEnvironment.getSystemEnvironment().getDeviceName();
            this.deviceVersion = CLSSystemEnvironment.getSystemEnvironment().getDeviceVersion();
            this.hostUUID = CLSSystemEnvironment.getSystemEnvironment().getHostUUID();
            this.serialNumber = CLSSystemEnvironment.getSystemEnvironment().getSerialNumber(); 
            // These helpers read this.log, which is why the log is assigned at the very top of the
            // constructor.
            this.localHostname = getLocalHostname();
            this.localAddress = getLocalAddress();
            this.localIPAddress = getLocalIPAddress();
            this.localIPInfo = getLocalIPInfo();
            this.installDirectory = CLSDefines.INSTALLATION_DIRECTORY;
            this.supportedSSLProtocols = getSupportedSSLProtocols();
            this.availableSecurityProviders = getAvailableSecurityProviders();
        }
        
        /**
         * Logs system information if log file is enabled.
         */
        public void log()
        {
            // All three conditions must hold; a disabled log or a trace level below info skips the
            // whole dump.
            if (log != null && log.isEnabled() && log.isTraceLevelSet(CLSLog.LSLOG_INFO))
            {
                log.logInfo("Java Version: " + javaVersion);
                log.logInfo("Java Runtime Version: " + javaRunTimeVersion);
                log.logInfo("Java Home: " + javaHome);
                log.logInfo("Log File: " + logFileName);
                log.logInfo("sun.arch.data.model: " + sunArchDataModel);
                log.logInfo("os.name: " + osName);
                log.logInfo("os.arch: " + osArch);
                log.logInfo("OS: " + os);
                log.logInfo("OS Version: " + osVersion);
                log.logInfo("Kernel Version: " + kernelVersion);
                log.logInfo("System uptime: " + systemUptime + " sec");
                log.logInfo("Timezone: " + timezone);
                log.logInfo("Working directory: " + workingDirectory);
                // The model line is left out entirely when the lookup returned an empty string.
                if (!computerModel.isEmpty())
                    log.logInfo("Computer model: " + computerModel);
                log.logInfo("System Total RAM: " + totalRAM + " bytes");
                log.logInfo("Number of processors: " + numberOfProcessors);
                // The administrator check runs at log time, but the values it guards were already
                // gathered in the constructor regardless of rights.
                if (CLSSystemEnvironment.getSystemEnvironment().isAdministrator())
                {
                    log.logInfo("Maximum clock speed: " + maximumClockSpeed + " MHz");
                    log.logInfo("Device name: " + deviceName);
                    log.logInfo("Device version: " + deviceVersion);
                    log.logInfo("Host UUID: " + hostUUID);
                    // Three outcomes: null or empty prints "not found", text containing
                    // "permission denied" in any letter case is shortened to that phrase, and
                    // anything else is printed as is.
                    if (CLSStringUtils.isStringNullOrEmpty(serialNumber))
                        log.logInfo("Serial number: not found");
                    else if (serialNumber.toLowerCase().contains("permission denied"))
                        log.logInfo("Serial number: permission denied");
                    else
                        log.logInfo("Serial number: " + serialNumber);
                }
                log.logInfo("Local Hostname: " + localHostname);
                log.logInfo("Local Address: " + localAddress);
                log.logInfo("Local IP Address: " + localIPAddress);
                log.logInfo("Local IP info: " + localIPInfo);
                log.logInfo("Install Directory: " + installDirectory);
                log.logInfo("Supported SSL protocols: " + supportedSSLProtocols);
                log.logInfo("Available providers: " + availableSecurityProviders);
            }
        }
        
        private String getLocalIPInfo()
        {
            String result = "";
            // A null result leaves the info empty. Otherwise each row contributes its first two
            // entries, so rows {"a","b"} and {"c","d"} produce "a(b), c(d)".
            String[][] addresses = CLSNetUtils.getAllLocalAddresses(log);
            if (addresses != null)
            {
                StringBuilder ipBuf = new StringBuilder();
                for (String[] address : addresses)
                {
                    // The separator is added only once something has been appended, which avoids a
                    // leading comma.
                    if (ipBuf.length() > 0)
                        ipBuf.append(", ");
                    
                    ipBuf.append(address[0]).append("(").append(address[1]).append(")");
                }
                
                result = ipBuf.toString();
            }
            
            return result;
        }
        
        private String getSupportedSSLProtocols()
        {
            String result = "";
            try
            {
                // Null key managers, trust managers and random source make init use the platform
                // defaults, which is enough to ask which protocols the context supports.
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, null, null);

                SSLSocketFactory factory = context.getSocketFactory();
                // The socket is created unconnected and used only to ask for the supported
                // protocol names; it is closed right after.
                SSLSocket socket = (SSLSocket) factory.createSocket();
                String[] protocols = socket.getSupportedProtocols();
                socket.close();
                StringBuilder out = new StringBuilder();
                for (String protocol : protocols)
                {
                    if (out.length() > 0)
                        out.append(", ");

                    out.append(protocol);
                }
                
                result = out.toString();
            }
            catch (NoSuchAlgorithmException | KeyManagementException | IOException e)
            {
                if (log != null)
                    log.logError(e, "Unable to log supported SSL protocol information");
            }
            
            return result;
        }
        
        private String getAvailableSecurityProviders()
        {
            // The platform returns providers in preference order, so the joined names keep that
            // order.
            Provider[] providers = Security.getProviders();
            StringBuilder out = new StringBuilder();
            for (Provider provider : providers)
            {
                if (out.length() > 0)
                    out.append(", ");

                out.append(provider.getName());
            }
            
            return out.toString();
        }
        
        private String getLocalHostname()
        {
            String result = "";
            try
            {
                // Any exception from the lookup is caught and logged when a log exists, and the
                // field falls back to an empty string.
                result = CLSNetUtils.getHostname(log);
            }
            catch (Exception e)
            {
                if (log != null)
                    log.logError(e, "Unable to get canonical hostname, check /etc/hosts file");
            }
            
            return result;
        }
        
        private String getLocalAddress()
        {
            String result = "";
            try
            {
                // Unlike the other network helpers, this lookup takes no log argument, so only its
                // failure is reported here.
                result = CLSNetUtils.getLocalHostIP();
            }
            catch (Exception e)
            {
                if (log != null)
                    log.logError(e, "Unable to get localhost address");
            }
            
            return result;
        }
        

        private String getLocalIPAddress()
        {
            String result = "";
            try
            {
                // Catches any exception just like the hostname helper, so a failing network lookup
                // never aborts construction.
                result = CLSNetUtils.getLocalIPAddress(log);
            }
            catch (Exception e)
            {
                if (log != null)
                    log.logError(e, "Unable to get localhost IP address");
            }
            
            return result;
        }

}
