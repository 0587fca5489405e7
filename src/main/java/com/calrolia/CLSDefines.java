package com.calrolia;

import com.calrolia.util.CLSUtils;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Some common defines.
 */
public class CLSDefines {
	/**
	 * Platform line ending, such as "\r\n" on Windows.
	 */
	public static final String LINE_SEPARATOR = System.getProperty ("line.separator");
	
	/** Indicates that an operation should have an infinite timeout. */
	public static final int TIMEOUT_INFINITE = 0;
	
	/** Indicates that an integer value should be set to infinite. */
	public static final int INFINITE = -1;
	
	/** 
	 * Path separator used by the operating system for file names
	 */
	public static final String pathSeparator = System.getProperty ("file.separator");
	
	/** 
	 * An all-empty, invalid UUID string.
	 */
	public static final String EMPTY_UUID = "00000000-0000-0000-0000-000000000000";
	
	/**
	 * Java version.
	 */
	public static final CLSVersion JAVA_VERSION = new CLSVersion (System.getProperty ("java.version"));
	
	/**
	 * Java version, Java 1.6.
	 */
	public static final CLSVersion JAVA_VERSION_1_6 = new CLSVersion ("1.6.0.0");
	
	/**
	 * Java version, Java 1.7.
	 */
	public static final CLSVersion JAVA_VERSION_1_7 = new CLSVersion ("1.7.0.0");
	
	/**
	 * Java version, Java 1.8.
	 */
	public static final CLSVersion JAVA_VERSION_1_8 = new CLSVersion ("1.8.0.0");
	
	// Four-character client abbreviation.
	public static final String CLIENT_ABBREVIATION = "LSCj";
	
	// Name of the company publishing the application
	public static final String COMPANY_NAME = "Calrolia Corporation";
	
	// Default port number of the XML-RPC server on the broker.
	public static final int DEFAULT_XMLRPC_PORT = 8080;
	
	/** Default port used for XML-RPC service by the Desktop Agent */
	public static final int DEFAULT_LOCAL_XMLRPC_PORT = 7730;
	
	public static final int DEFAULT_HTTP_PORT = 80;
	
	/** Default SSL port number for clients connecting to the broker. */
	public static final int DEFAULT_BROKER_SSL_PORT = 443;
	
	public static final int DEFAULT_USB_PORT = 20020;
	
	public static final int DEFAULT_RGS_PORT = 42966;
	
	public static final int DEFAULT_TGX_PORT = 40001;
	public static final int DEFAULT_NX_PORT = 4000;
	
	// Default RDP port
	public static final int DEFAULT_RDP_PORT = 3389;
	
	//
	// Connect - Desktop Connect IPC
	//
	
	/** Base port used to establish an IPC connection from Calrolia Desktop to Calrolia Connect */
	public static final int CALROLIA_CONNECT_IPC_PORT = 34501;
	
	/** Base port used to establish an IPC connection from Calrolia Connect to Calrolia Desktop. */
	public static final int CALROLIA_DESKTOP_IPC_PORT_BASE = 34502;
	
	// Conversion factors for bytes to kb, mb, gb.
	public static final long BYTES_PER_KILOBYTE = 1024;
	public static final long BYTES_PER_MEGABYTE = 1024 * 1024;
	/**
	 * The int product 1073741824 fits an int before widening to long. One more factor of 1024 in
	 * int arithmetic would overflow, so a larger unit needs a long operand.
	 */
	public static final long BYTES_PER_GIGABYTE = 1024 * 1024 * 1024;
	
	/** Default DNS service record that is used to find Connection Brokers on a network */
	public static final String DEFAULT_CB_DNS_SERVICE_RECORD = "_connection_broker._tcp";
	
	//
	// CLIENT PARAMETERS
	//
	
	/** Whether or not rendering the remote desktop on the screen is enabled. */
	public static final boolean DEFAULT_VIEWER_SCREEN_RENDER_ENABLED = true;
	
	/** Default bits to use when rendering the remote desktop on the screen. */
	public static final int DEFAULT_VIEWER_SCREEN_COLOR_QUALITY = 32;
	
	/** Default timeout to wait for a TCP/UDP address to respond */
	public static final int DEFAULT_ADDRESS_CHECK_TIMEOUT = 8 * 1000;
	
	/** Name of the transport to use for client HTTP connections */
	public static final String CLIENT_HTTP_TRANSPORT_NAME = "CalroliaClientJava";
	
	/** Name of the transport to use for agent HTTP connections */
	public static final String AGENT_HTTP_TRANSPORT_NAME = "CalroliaAgentJava";
	
	/** Null MAC address */
	public static final String EMPTY_MAC_ADDRESS = "00:00:00:00:00:00";
	
	//
	// Installation paths
	//
	
	public static final File INSTALLATION_DIRECTORY = getJarDirectory ();
	
	public static final String AGENT_LOG_FILENAME = "leostreamagent.log";
	/**
	 * Static fields initialize in textual order; INSTALLATION_DIRECTORY must stay declared above
	 * this line, or it is still null here.
	 */
	public static final String AGENT_LOG_DIRECTORY = CLSOperatingSystem.getOS ().isWindows () ?
			INSTALLATION_DIRECTORY.getAbsolutePath () : "/var/log";
	
	public static final String AGENT_CONFIG_FILENAME = "leostreamagent.conf";
	/**
	 * The desktop uses the same configuration file name as the agent.
	 */
	public static final String DESKTOP_CONFIG_FILENAME = AGENT_CONFIG_FILENAME;
	
	public static final String DEFAULT_SSL_KEY_FILE = "key.der";
	public static final String DEFAULT_SSL_CERT_FILE = "cert.der";
	public static final String DEFAULT_KEY_STORE_FILENAME = "leokeys.jks";
	
	/** Default SSL protocol */
	public static final String DEFAULT_SSL_PROTOCOL = "TLSv1.2";
	
	/**
	 * Get the directory two levels above the jar file containing the
	 * application classes, or the current directory if it cannot be found.
	 */
	private static File getJarDirectory () {
		// Two levels up from the code source of CLSUtils, so /opt/app/lib/app.jar gives /opt/app.
		try {
			File jarFile = new File (CLSUtils.class.getProtectionDomain ().getCodeSource ().getLocation ().toURI ());
			File jarDir = jarFile.getParentFile ();
			jarDir = jarDir.getParentFile ();
			return jarDir;
		} catch (URISyntaxException e) {
			// The fallback is the absolute working directory.
			return new File (".").getAbsoluteFile ();
		}
	}
}
