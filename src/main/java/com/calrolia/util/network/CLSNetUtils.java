package com.calrolia.util.network;

import com.calrolia.CLSDefines;
import com.calrolia.CLSErrorInfo;
import com.calrolia.CLSOperatingSystem;
import com.calrolia.CLSProcess;
import com.calrolia.logging.CLSLog;
import com.calrolia.util.CLSExpiringObject;
import com.calrolia.util.CLSRefPtr;
import com.calrolia.util.CLSStringUtils;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Network helper class containing commonly used network communication functions
 */
public class CLSNetUtils extends TrustingSSLEnabler
{
    /** The index of an array  used for the IP address */
    public static final int INDEX_IP = 0;
    
    /** The index of an array used for the MAC address */
    public static final int INDEX_MAC = 1;
    
    /**
     * Cache update interval in millis
     */
    public static final int MAC_IP_CACHE_DURATION = 30*60000;
    
    /**
     * Performant way to verify if an IP is valid
     */
    private static final Pattern IP_PATTERN = Pattern.
        compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" + // $COVERAGE-OFF$
                "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$"); // $COVERAGE-ON$
    
    /**
     * Used as cache for get local network interfaces.
     */
    private static String[][] cachedLocalAddresses = null;

    /**
     * Used as cache for get local network interface.
     */
    private static String hostIPAddress = null;

    /**
     * Used as cache to know about active <ip:mac address>
     */
    private static final HashMap<String, String> ipToMACCache = new HashMap<String, String>();

    /**
     * Used as cache to know about active <mac:ip address>
     */
    private static final HashMap<String, CLSExpiringObject<String>> macToIPCache = new HashMap<String, CLSExpiringObject<String>>();

    /**
     * Used to get local host name.
     */
    private static final LocalHostnameGetter localHostNameGetter = new LocalHostnameGetter();
    
    /**
     * Performs check if a string is an ipAddress.
     * @param  ip the string to be checked
     * @return <code>true</code> string is a valid ip address and <code>false</code> otherwise
     */
    public static boolean isIPAddress(final String ip)
    {
       if (ip == null)
       {
          return false;
       }
       return IP_PATTERN.matcher(ip).matches();
    }
    
    /**
     * Attempts to connect to the specified server address and port
     * @param addr server address
     * @param port port number
     * @param timeout timeout in milliseconds, 0 for no timeout
     * @param error receives the error description, can be <b>null</b>
     * @return boolean indicating whether the server can be reached.
     */
    public static boolean isReachable(final String addr,
                                      final int port,
                                      final int timeout,
                                      final CLSRefPtr<String> error)
    {
        if (CLSStringUtils.isStringNullOrEmpty(addr))
        {
            if (error != null)
                error.set("Invalid address specified");
            return false;
        }
        if (port <= 0)
        {
            if (error != null)
                error.set("Invalid port specified");
            return false;
        }
        if (timeout < 0)
        {
            if (error != null)
                error.set("Invalid timeout specified");
            return false;
        }

        Socket skt = null;
        try
        {
            //Connect with the given timeout, or without one if it is 0
            skt = new Socket();
            final SocketAddress soAddr = new InetSocketAddress(addr, port);
            if (timeout==0)
            {
                skt.connect(soAddr);
            }
            else
            {
                skt.connect(soAddr, timeout);
            }
            return true;
        }
        catch (Exception ex)
        {
            if (error != null)
            {
                if (ex instanceof NoRouteToHostException)
                {
                    error.set("No route could be found to " + addr +
                              ". Check firewall settings.");
                }
                else if (ex instanceof ConnectException)
                {
                    error.set("Connection was refused to " + addr + ":" +
                              String.valueOf(port));
                }
                else if (ex instanceof SocketTimeoutException)
                {
                    error.set("Timeout connecting to " + addr + ":" +
                              String.valueOf(port) +
                              ", after " + String.valueOf(timeout/1000) + "sec");
                }
                else if (ex instanceof UnknownHostException)
                {
                    error.set("Unable to determine IP address of " +
                              "specified host: " + addr);
                }
                else
                {
                    error.set("Unknown error occurred connecting to " + addr + ":" +
                              String.valueOf(port) + ", " + ex.getMessage());
                }
            }
            return false;
        }
        finally
        {
            if (skt != null)
            {
                try
                {
                    skt.close();
                }
                catch (IOException ioe)
                {
                    if (error != null)
                        error.set("Failed to close socket, " + ioe.getMessage());
                }
            }
        }
    }

    /**
     * @return {@link #getHostname(CLSLog)} without log.
     */
    public static String getHostname ()
    {
        return getHostname(null);
    }

    /**
     * Retrieves the hostname of the local machine as follows:
     *   1. If the OS is Mac OS, run the hostname command and use its output.
     *   2. Get the local host object and read its canonical hostname; if that is blank or a
     *      localhost name, use the local host's hostname instead.
     *   3. If the result is blank or an IPv4 address and the OS is not Windows, run the hostname
     *      command and use its output.
     *   4. Otherwise use the hostname found in step 2.
     *
     * @param log {@link CLSLog} for logging, or <b>null</b> to not log anything.
     */
    public static String getHostname(final CLSLog log)
    {
        //If the OS is Mac OS, then we determine the hostname from the hostname command.
        if (CLSOperatingSystem.getOS().isMacOS()) {
            final String lh = getHostnameByHostname(log);
            if (!CLSStringUtils.isStringNullOrEmpty(lh))
                return lh;
        }

        //Get a local machine/host
        final InetAddress localHost = localHostNameGetter.getLocalHost();

        //Attempt to get the host name of the local host.
        String localHostname = localHostNameGetter.getCanonicalHostName();
        String logMessage = "Using getLocalHost to get hostname";
        if (
            localHost != null &&
            (
                localHostname == null ||
                localHostname.isEmpty() ||
                localHostname.equalsIgnoreCase("localhost") ||
                localHostname.equalsIgnoreCase("localhost.localdomain")
            )
        ) {
            //If the hostname came back with null, an empty string, localhost, or localhost.localdomain then
            //  use localHost's hostname.
            logMessage = "Using localHost.getHostName to get hostname";
            localHostname = localHost.getHostName();
        }

        //If the local hostname is null, empty or an IP v4 address and this is not a Windows OS then
        //  try the hostname command.
        if (
            (
                CLSStringUtils.isStringNullOrEmpty(localHostname) ||
                isValidInet4Address(localHostname)
            ) &&
            !CLSOperatingSystem.getOS().isWindows()
        ) {
            //Attempt to get the hostname via the hostname command.
            final String lh = getHostnameByHostname(log);
            if (!CLSStringUtils.isStringNullOrEmpty(lh))
                return lh;
        }

        //If we got here then we'll use what ever is in the local hostname.
        if (log != null)
            log.logInfo(logMessage);
        return localHostname;
    }

    /**
     * Attempts to get the hostname of the machine by executing the hostname command.
     * @param log The log to write too, or <b>null</b> to not log anything.
     * @return The hostname of the machine, or the empty string if we couldn't get the hostname.
     */
    public static String getHostnameByHostname(final CLSLog log)
    {
        //Set up to use the log in CLSProcess.
        CLSProcess.setLog(log);

        //Build up a list of names to execute.
        final ArrayList<String[]> ExecuteAttempts = new ArrayList<String[]>();

        //Get the full hostname via the hostname -f command
        ExecuteAttempts.add(new String[] {"hostname", "-f"});

        //Get the full name as just tracked by the "hostname" command without any flags.
        ExecuteAttempts.add(new String[] {"hostname"});

        //Attempt to do the executes
        for (final String[] attempt : ExecuteAttempts) {
           //Put together the command to run that we're using in the local host determination.
           final StringBuilder Command = new StringBuilder();
           for (final String param : attempt) {
              if (Command.length() > 0)
                 Command.append(" ");
              Command.append(param);
           }

           //Set up the log message for the execute worked.
           final String logMessage = "Using '" + Command.toString() + "' command to get hostname";

           //Set up a place to put the output of the execute
           final List<String> output = new ArrayList<String>();

           //Execute the command to retrieve the host's name.
           final int result = CLSProcess.tryExecAndWait(attempt, output);
           if (result == 0) {
              //Then tryExec returned successfully.
              for (String line : output) {
                 //Trim off any whitespace
                 line = line.trim();

                 //If hostname is not empty, then we'll try and use it.
                 if (!line.isEmpty()) {
                    if (log != null)
                       log.logInfo(logMessage);
                    return line;
                }
              }
           }
        }
        //If we can't get it then all is lost.
        return "";
    }

    /**
     * Checks if it is a valid Inet4 address. It is valid, if it consist of 4 numbers separated by dots,
     * and each number is at most 255.
     *
     * @param inet4Address Inet4 address to be checked for validity.
     * @return True if this is valid. False if not valid.
     */
    public static boolean isValidInet4Address(String inet4Address){
        //If hostnameIp address is null or empty, return false.
        if (inet4Address == null || inet4Address.isEmpty()){
            return false;
        }

        //Split hostnameIp over dots.
        String[] groups = inet4Address.split("\\.", -1);

        //If there aren't 4 groups, it's not valid.
        if (groups == null || groups.length != 4){
            return false;
        }

        //Check each group, to confirm that it's a number not above 255.
        for (int i = 0; i <= 3; i++){
            String ipSegment = groups[i];
            //If segment is null, length is zero, or it starts with a sign, return false.
            if (ipSegment == null || ipSegment.length() <= 0 || !Character.isDigit(ipSegment.charAt(0))) {
                return false;
            }

            try {
                //Parse segment as an integer, and check that it's not above 255.
                int iIpSegment = Integer.parseInt(ipSegment);
                if (iIpSegment > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                //If segment is not a number, it's not valid.
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the IPv4 binary format to an integer
     * @param byteAddr address in byte array - big endian
     * @return address as 4-byte integer
     */
    public static int getIPAddressAsInt(final byte[] byteAddr) {
        return (((byteAddr[0] & 0xff) << 24) |
                ((byteAddr[1] & 0xff) << 16) |
                ((byteAddr[2] & 0xff) << 8) |
                (byteAddr[3] & 0xff));
    }
    
    /**
     * Returns a string array containing all of the IP addresses for the specified
     * hostname. This will convert a host header to one or more IP addresses.
     * @param hostname hostname to look up
     * @param errorInfo error containing error object return
     * @return array of string IP addresses for the given host name or null if an error occurred
     */
    public static String[] getHostAddresses(final String hostname,
                                            final CLSErrorInfo errorInfo)
    {
        if (hostname == null) {
            if (errorInfo != null)
                errorInfo.errorText = "Hostname was null";
            return null;
        }
        try {
            final InetAddress[] hostAddresses =
                InetAddress.getAllByName(hostname);
            final String[] ipAddresses = new String[hostAddresses.length];
            for (int i=0; i<hostAddresses.length; ++i)
                ipAddresses[i] = hostAddresses[i].getHostAddress();
            return ipAddresses;
        } catch (final UnknownHostException ex) {
            if (errorInfo != null) {
                errorInfo.error = ex;
                errorInfo.errorText =
                    "Exception while looking up addresses for host: " +
                    hostname;
            }
            return null;
        }
    }

    /**
     * Looks up the current local ipAddress using the CLS Log for logging.
     * <br/><br/>
     * NOTE: THE IP ADDRESS CACHE ISN'T RESET, THIS SHOULD BE INVOKED TO INSTANTIATE THE CACHE INSTEAD OF NORMAL STEADY STATE OPERATION.
     * @return  current  the current local ipAddress
     */
    public static synchronized String getLocalIPAddress(@SuppressWarnings("unused") final CLSLog log)
    {
        //Catch if the hostIPAddress isn't null and return right away.
        if (hostIPAddress != null)
        {
            return hostIPAddress;
        }

        //Get the local host IP address.
        hostIPAddress = localHostNameGetter.getHostAddress();

        //Return the empty string if we can't get the IP
        return hostIPAddress == null ? "" : hostIPAddress;
    }

    /**
     * Looks up all local IP addresses and their corresponding MAC addresses
     * @return two-dimensional array. first string is IP address and second is MAC address
     */
    public static synchronized String[][] getAllLocalAddresses()
    {
        return getAllLocalAddresses(null);
    }

    /**
     * Looks up all local IP addresses and their corresponding MAC addresses using
     * the CLS Log for logging. The result is cached.
     * @param log CLSLog instance used for logging
     * @return two-dimensional array. first string is IP address and second is MAC address
     */
    public static synchronized String[][] getAllLocalAddresses(final CLSLog log)
    {
        // On a mac an empty cached result is looked up again
        if (CLSOperatingSystem.getOS().isMacOS())
        {
            if ((cachedLocalAddresses != null) && (cachedLocalAddresses.length > 0))
            {
                return cachedLocalAddresses;
            }
        }
        else
        {
            if (cachedLocalAddresses != null)
            {
                return cachedLocalAddresses;
            }
        }

        List<String> macs = getAllMacAddressesByIp(log);
        if (macs.isEmpty())
        {
            // Fallback method (works with various Unix commands)
            macs = getAllMacAddressesByIfconfig(log);
        }
        cachedLocalAddresses = getAllLocalAddressesByNetworkInterfaces(macs, log);
        return cachedLocalAddresses;
    }

    /**
     * Method to obtain IP and MAC addresses of the local machine using the
     * NetworkInterface API
     * @return array that contains pairs of IP and MAC addresses
     */
    @SuppressWarnings("unchecked")
    private static synchronized String[][] getAllLocalAddressesByNetworkInterfaces(final List<String> macs,
                                                                                   final CLSLog log)
    {
        try
        {
            List<String[]> addrList = new ArrayList<String[]>();
            Enumeration<NetworkInterface> enItfc = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nic : Collections.list(enItfc))
            {
                if (nic.isVirtual())
                {
                    // skip virtual interfaces
                    continue;
                }
                Enumeration<InetAddress> enInet = nic.getInetAddresses();
                for (InetAddress addr : Collections.list(enInet))
                {
                    if (addr.isLoopbackAddress())
                    {
                        continue;
                    }

                    // Only IP v4 addresses are supported
                    if (!(addr instanceof Inet4Address))
                    {
                        continue;
                    }

                    HardwareAddressPolicy policy = new HardwareAddressPolicy(log);
                    final String hwaddr = policy.apply(nic.getName(),
                                                       nic.getHardwareAddress(),
                                                       macs);

                    addrList.add(
                        new String[] {addr.getHostAddress(), hwaddr});
                    addToIPCache(hwaddr, addr.getHostAddress());
                }
            }
            Object[] addrArr = addrList.toArray();
            String[][] localAddresses = new String[addrArr.length][2];
            for (int i = 0; i < addrArr.length; i++)
            {
                localAddresses[i] = (String[])addrArr[i];
            }
            return localAddresses;
        }
        catch (Exception e)
        {
            if (log != null)
                log.logError(e, "Unable to use NetworkInterface api, error: "+e.getMessage());
            return null;
        }
    }

    private static synchronized List<String> getAllMacAddressesByIp(final CLSLog log)
    {
        List<String> result = new ArrayList<String>();
        String[] cmd;

        if (new File("/usr/sbin/ip").exists())
        {
            cmd = new String[] {"/usr/sbin/ip", "addr"};
        }
        else if (new File("/sbin/ip").exists())
        {
            cmd = new String[] {"/sbin/ip", "addr"};
        }
        else
        {
            return result;
        }

        List<String> out = new ArrayList<String>();
        int res = CLSProcess.tryExecAndWait(cmd, out);

        if (log != null)
        {
            log.logDiag("Executed command: '"+CLSStringUtils.join(cmd, " ")+"', exit: "+res);
        }
        if (res == 0)
        {
            // Typical output looks like this:
            //
            // $ /usr/sbin/ip addr
            // 1: lo: <LOOPBACK,UP,LOWER_UP> mtu 16436 qdisc noqueue state UNKNOWN
            //     link/loopback 00:00:00:00:00:00 brd 00:00:00:00:00:00
            //     inet 127.0.0.1/8 scope host lo
            //     inet6 ::1/128 scope host
            //         valid_lft forever preferred_lft forever
            // 2: eth0: <BROADCAST,MULTICAST,UP> mtu 1500 qdisc pfifo_fast state UNKNOWN qlen 1000
            //     link/ether 02:00:00:00:00:01 brd ff:ff:ff:ff:ff:ff
            //     inet 10.1.7.182/24 brd 10.1.7.255 scope global eth0
            //     inet6 fe80::ff:fe00:1/64 scope link
            //         valid_lft forever preferred_lft forever
            //
            parseIpAddrOutput(out, result);
        }
        return result;
    }

    /**
     * Adds the hardware address of each link/... line of "ip addr" output to result, in upper case.
     */
    static void parseIpAddrOutput(final List<String> out, final List<String> result)
    {
        for (String line : out)
        {
            // Only link/... lines carry a hardware address; "inet6 ... scope link" does not
            if (line.trim().startsWith("link/"))
            {
                String[] fields = line.trim().split(" ");
                if (fields.length >= 2)
                {
                    result.add(fields[1].toUpperCase());
                }
            }
        }
    }

    /**
     * This method runs the ifconfig command (ipconfig on Windows) to obtain the current
     * ethernet configuration. Used as a fallback method if the ip command gives no result.
     * @param log CLSLog used for logging
     * @return List containing the MAC addresses found, in upper case
     */
    private static synchronized List<String> getAllMacAddressesByIfconfig(final CLSLog log)
    {
        List<String> result = new ArrayList<String>();

        final String[] cmd;
        if (CLSOperatingSystem.getOS().isLinux())
        {
            cmd = new String[] {"/sbin/ifconfig"};
        }
        else if (CLSOperatingSystem.getOS().isSolaris())
        {
            cmd = new String[] {"/sbin/ifconfig", "-a"};
        }
        else if (CLSOperatingSystem.getOS().isMacOS())
        {
            cmd = new String[] {"/sbin/ifconfig"};
        }
        else if (CLSOperatingSystem.getOS().isWindows())
        {
            cmd = new String[] {"ipconfig.exe", "/all"};
        }
        else
        {
            cmd = new String[] {"ifconfig"};
        }

        List<String> out = new ArrayList<String>();
        int res = CLSProcess.tryExecAndWait(cmd, out);
        if (log != null)
        {
            log.logDiag("Executed command: '"+CLSStringUtils.join(cmd, " ")+"', exit: "+res);
        }

        List<String[]> addresses = new ArrayList<String[]>();
        if (res == 0)
        {
            if (CLSOperatingSystem.getOS().isWindows())
            {
                parseWindowsIpconfigOutput(out, addresses, log);
            }
            else if (CLSOperatingSystem.getOS().isSolaris())
            {
                parseSolarisIfconfigOutput(out, addresses, log);
            }
            else if (CLSOperatingSystem.getOS().isLinux())
            {
                parseLinuxIfconfigOutput(out, addresses, log);
            }
            else if (CLSOperatingSystem.getOS().isMacOS())
            {
                parseMacOSIfconfigOutput(out, addresses, log);
            }
            else
            {
                parseDefaultIfconfigOutput(out, addresses, log);
            }
        }

        for (String[] pair : addresses)
        {
            if (pair.length >= 2)
            {
               result.add(pair[1].toUpperCase());
            }
        }

        return result;
    }

    /**
     * Gets the current primary MAC address of the machine
     * @return MAC address
     */
    public static String getMACAddress()
    {
        String macAddress = null;
        String[][] ipMacPairs = getAllLocalAddresses(null);

        // try to find the primary MAC address out of the list of all MAC addresses returned,
        // preferring a non-localhost address if it exists.
        for (String[] ipMacPair : ipMacPairs)
        {
            macAddress = ipMacPair[1];
            if (!ipMacPair[0].endsWith("localhost"))
            {
                break;
            }
        }
        if (macAddress != null) return macAddress;
        else return CLSDefines.EMPTY_MAC_ADDRESS;
    }

    private static void parseSolarisIfconfigOutput(final List<String> out,
                                                   final List<String[]> addresses,
                                                   final CLSLog log)
    {
        int ix;
        String line;
        for (int i=0; i<out.size(); ++i)
        {
            line = out.get(i);
            ix = line.indexOf("inet ");
            if (ix < 0) continue;
            int space = line.indexOf(' ', ix+5);
            if (space < 0) space = line.length();
            String ip = line.substring(ix+5, space);
            if (ip.contentEquals("localhost")) continue;
            String mac = CLSDefines.EMPTY_MAC_ADDRESS; // initialize to be empty mac

            while ((i+1) < out.size())
            {
                line = out.get(++i);
                if (line.indexOf("flags=") > 0)
                {
                    // Found flags after ipaddress line but not MAC address
                    // exit normally as mac will be set to 0s
                    break;
                }
                if (line.indexOf("inet ") > 0)
                {
                    // found inet in next line, decrement i so outer loop will find it
                    i--;
                    break;
                }
                ix = line.indexOf("ether ");
                if (ix < 0) continue;

                mac = line.substring(ix+6).trim();
                if (log != null)
                {
                    log.logDiag("Found MAC("+mac+") to go with IP("+ip+")");
                }
                break; // found mac address continue with outer loop
            }
            addresses.add(new String[] {ip, mac});
        }
    }

    private static void parseLinuxIfconfigOutput(final List<String> out, final List<String[]> addresses, final CLSLog log)
    {
        for (String line : out)
        {
            if (line.contains("ether"))
            {
                String[] fields = line.trim().split(" ");
                if (fields.length >= 2)
                {
                    addresses.add(new String[] {"", fields[1].toUpperCase()});
                }
            }
        }
    }

    static void parseMacOSIfconfigOutput(final List<String> out,
                                                 final List<String[]> addresses,
                                                 final CLSLog log)
    {
        int ipIndex;
        String line;
        // The MAC of the interface being read; macOS lists its ether line before its inet lines
        String ether = CLSDefines.EMPTY_MAC_ADDRESS;
        for (int i=0; i<out.size(); ++i)
        {
            line = out.get(i);
            // A line that does not start with white space begins the next interface
            if (!line.isEmpty() && !Character.isWhitespace(line.charAt(0)))
            {
                ether = CLSDefines.EMPTY_MAC_ADDRESS;
            }
            if (line.contains("ether "))
            {
                ether = line.trim().split("\\s+")[1];
            }
            ipIndex = line.indexOf("inet ");
            if (ipIndex > 0)
            {
                String[] parts = line.trim().split("\\s+");
                String ip = parts[1];
                if (ip.contentEquals("localhost"))
                {
                    continue;
                }

                String mac = ether;

                if (log != null)
                {
                    log.logDiag("Found IP("+ip+")");
                }

                // check to see that mac address is on the following line
                if (i + 1 < out.size())
                {
                    String ln = out.get(i + 1);
                    if (ln.contains("ether "))
                    {
                        mac = ln.trim().split("\\s+")[1];
                        if (log != null)
                        {
                            log.logDiag("Found MAC("+mac+") to go with IP("+ip+")");
                        }
                        i++;
                    }
                }

                addresses.add(new String[] {ip, mac});
            }
        }
    }

    static void parseDefaultIfconfigOutput(final List<String> out,
                                                   final List<String[]> addresses,
                                                   final CLSLog log)
    {
        int hwIndex;
        int ipIndex;
        String line, ln, mac, ip;
        for (int i=0; i<out.size(); ++i)
        {
            line = out.get(i);
            hwIndex = line.indexOf("HWaddr ");
            ipIndex = line.indexOf("inet addr");
            if ((hwIndex > 0) || (ipIndex > 0))
            {
                // Default values, if nothing found
                mac = CLSDefines.EMPTY_MAC_ADDRESS;
                ip = "localhost";
                int nFoundCount = 0;
                do
                {
                    if (hwIndex > 0)
                    {
                        // Probe for MAC address value
                        // line format is: eth0 Link encap:Ethernet  HWaddr 00:30:48:D1:45:24

                        String[] parts = line.split("\\s+");
                        mac = parts[parts.length - 1];
                        if (log != null)
                        {
                            log.logDiag("Found MAC(" + mac + ")");
                        }
                        nFoundCount++;
                        if (i + 1 < out.size())
                        {
                            // Peek at the next line
                            ln = out.get(i + 1);
                            if (ln.contains("inet addr"))
                            {
                                // Probe for IP address in the following line
                                final int addrStart = ln.indexOf("inet addr") + 10;
                                final int addrEnd = CLSStringUtils.findNextWhitespace(ln, addrStart);
                                ip = addrEnd < 0 ? ln.substring(addrStart) : ln.substring(addrStart, addrEnd);
                                if (ip.contentEquals("localhost"))
                                {
                                    // Skip this mac+ip pair
                                    break;
                                }
                                if (log != null)
                                {
                                    log.logDiag("Found IP(" + ip + ") to go with MAC(" + mac + ")");
                                }
                                nFoundCount++;
                                i++;
                            }
                        }
                    }

                    if (ipIndex > 0)
                    {
                        // Probe for IP address on same line with MAC address
                        // line format:
                        //   eth0      Link encap:Ethernet  HWaddr 00:30:48:D1:45:24
                        //           inet addr:172.16.44.10  Bcast:172.16.44.255  Mask:255.255.255.0

                        final int addrStart = ipIndex + 10;
                        final int addrEnd = CLSStringUtils.findNextWhitespace(line, addrStart);
                        ip = addrEnd < 0 ? line.substring(addrStart) : line.substring(addrStart, addrEnd);
                        if (log != null)
                        {
                            log.logDiag("Found IP(" + ip + ") to go with MAC(" + mac + ")");
                        }
                        nFoundCount++;
                    }

                    if (nFoundCount == 2)
                    {
                        // IP+MAC pair found
                        break;
                    }

                    i++;

                    if (i >= out.size())
                    {
                        break;
                    }

                    // Probe IP+MAC pair next line
                    line = out.get(i);
                    hwIndex = line.indexOf("HWaddr ");
                    ipIndex = line.indexOf("inet addr");
                }
                // Empty line is meaningful result separator between log sections
                while (line.trim().length() != 0);

                if (nFoundCount >= 2)
                {
                    // Process IP+MAC pair
                    addresses.add(new String[] {ip, mac});
                }
            }
        }
    }

    private static void parseWindowsIpconfigOutput(final List<String> out,
                                                   final List<String[]> addresses,
                                                   final CLSLog log)
    {
        String line, mac, ip;
        boolean bFoundIP;
        for (int i=0; i<out.size(); ++i)
        {
            line = out.get(i);
            if (line.toLowerCase().contains("adapter") && line.toLowerCase().contains("connection"))
            {
                // Default values, if nothing found
                mac = CLSDefines.EMPTY_MAC_ADDRESS;
                ip = "localhost";

                // Init probe accumulators
                bFoundIP = false;

                // Process the entire block of relevant log records between the current and the next empty line
                i++;

                while ((i + 1) < out.size())
                {
                    line = out.get(++i);
                    if (line.contains("Physical Address"))
                    {
                        // Physical Address found
                        // line format is:  Physical Address. . . . . : 00-1A-8C-06-EF-0D
                        String[] parts = line.split("\\s+");
                        mac = parts[parts.length - 1].replace("-", ":"); // some MAC address substring
                        if(log != null)
                        {
                            log.logDiag("Found MAC(" + mac + ")");
                        }
                        continue;
                    }

                    if ((line.contains("IP Address") || line.contains("IPv4 Address")))
                    {
                        // IP Address found
                        // line format is:
                        //  IP Address. . . . . . . . . . .  : 172.16.44.10
                        //  IPv4 Address. . . . . . . . . .  : 172.16.44.10

                        String[] parts = line.split("\\s+");
                        ip = parts[parts.length - 1];
                        if (ip.indexOf('(') > 0)
                        {
                            // address followed by a parenthesized suffix, cut it off
                            ip = ip.substring(0, ip.indexOf('('));
                            if (ip.contentEquals("localhost"))
                            {
                                break;  // Skip this MAC+IP pair
                            }
                            if (log != null)
                            {
                                log.logDiag("Found IP(" + ip + ") to go with MAC(" + mac + ")");
                            }
                        }

                        bFoundIP = true;
                        break;  // Full MAC+IP pair found
                    }

                    line = out.get(i).trim();
                    if (line.length() == 0)
                    {
                        break;  // IP information not found in the current block
                    }
                }

                // Detect MAC+IP pair
                if (bFoundIP)
                {
                    addresses.add(new String[] {ip, mac});
                }
            }
        }
    }

    public static String getLocalHostIP()
    {
        String firstIP = null;

        // Java getLocalHost doesn't always return the local address first,
        // so look for a site local address on the network interfaces first.
        try
        {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements())
            {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements())
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (firstIP == null &&
                        !inetAddress.isLoopbackAddress() &&
                        !inetAddress.isLinkLocalAddress() &&
                        inetAddress.isSiteLocalAddress()) {
                        firstIP = inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            // Ignore any error
        }

        // try fallback mechanism on any error
        try
        {
            if (firstIP == null)
            {
                firstIP = InetAddress.getLocalHost().getHostAddress();
            }
        }
        catch (UnknownHostException ex)
        {
            // Ignore any error
        }

        return firstIP;
    }

    /**
     * Gets IP address of the host by its MAC address. If cached (<MAC, IP address> pair
     * is valid, then return it, otherwise return <code>null</code>.
     *
     * @param macAddr MAC address whose IP address needs to be found
     * @param errorInfo Error information will be stored here
     * @return IP address of the host with id (or null)
     */
    public static String getIPFromMAC(final String macAddr, final CLSErrorInfo errorInfo)
    {
        if (CLSStringUtils.isStringNullOrEmpty(macAddr))
        {
            if(errorInfo != null)
            {
                errorInfo.errorText = "MAC address was null";
            }
            return null;
        }

        // Lookup ipAddr in cache
        final CLSExpiringObject<String> ipContainer = macToIPCache.get(macAddr);

        if (ipContainer == null)
        {
            if(errorInfo != null)
            {
                errorInfo.errorText = "Unable to get IP by MAC";
            }
            return null;
        }

        if (ipContainer.isValid() && !CLSStringUtils.isStringNullOrEmpty(ipContainer.get()))
        {
            // cache is valid
            return ipContainer.get();
        }
        
        if (errorInfo != null)
        {
            errorInfo.errorText = "IP address cache is empty";
        }
        
        // Remove expiring IP entry
        ipToMACCache.remove(ipContainer.getInitialValue());
        macToIPCache.remove(macAddr);

        return null;
    }

    /**
     * Convenience method to get the IP for the specified host
     * @param macAddr the mac address
     * @return ipAddr
     */
    public static String getIPFromMAC(final String macAddr)
    {
        return getIPFromMAC(macAddr, null);
    }

    /**
     * Adds an <IP, MAC> to the IP cache.
     *
     * @param macAdress MAC address of node
     * @param ipAddress IP address of node
     */
    static void addToIPCache(final String macAdress, final String ipAddress)
    {
        if (CLSStringUtils.isStringNullOrEmpty(macAdress) ||
            CLSStringUtils.isStringNullOrEmpty(ipAddress))
        {
            return;
        }

        ipToMACCache.put(ipAddress, macAdress);
        macToIPCache.put(macAdress, new CLSExpiringObject<String>(ipAddress, MAC_IP_CACHE_DURATION));
    }
}
