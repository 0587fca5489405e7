/*
 * Checks CLSNetUtils against the live machine and against canned command output: reachability with
 * its error text, IPv4 string checks, hostname, local address and MAC lookups compared with
 * java.net, name resolution, and parsers for ip addr and two ifconfig styles that collect MACs or
 * IP and MAC pairs.
 */
package com.calrolia.util.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrolia.CLSErrorInfo;
import com.calrolia.CLSProcess;
import com.calrolia.util.CLSRefPtr;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CLSNetUtilsTest
{
	@Test
	public void isReachableTellsWhyNot() throws Exception
	{
		CLSRefPtr<String> error = new CLSRefPtr<String>();
		int closedPort;
		// Port 0 lets the OS pick a free port; the socket only needs to accept one probe.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			closedPort = server.getLocalPort();
			assertTrue(CLSNetUtils.isReachable("127.0.0.1", closedPort, 2000, error));
		}
		// Once try-with-resources closes the socket the port refuses connections, and the error
		// names address and port.
		assertFalse(CLSNetUtils.isReachable("127.0.0.1", closedPort, 2000, error));
		assertEquals("Connection was refused to 127.0.0.1:" + closedPort, error.get());
		// An empty host gets its own message.
		assertFalse(CLSNetUtils.isReachable("", 80, 2000, error));
		assertEquals("Invalid address specified", error.get());
	}

	@Test
	public void checksIPv4Strings()
	{
		assertTrue(CLSNetUtils.isIPAddress("192.168.0.255"));
		assertFalse(CLSNetUtils.isIPAddress("256.1.1.1"));
		assertTrue(CLSNetUtils.isValidInet4Address("10.0.0.1"));
		assertFalse(CLSNetUtils.isValidInet4Address("1.2.3"));
		assertFalse(CLSNetUtils.isValidInet4Address("1.2.3.400"));
		assertFalse(CLSNetUtils.isValidInet4Address("a.b.c.d"));
	}

	@Test
	public void inet4CheckRejectsSignsAndTrailingDot()
	{
		// Only plain decimal octets pass: a trailing dot or a sign on any part is rejected.
		for (String bad : new String[] { "1.2.3.4.", "-1.2.3.4", "+1.2.3.4", "1.2.3.-0" })
			assertFalse(bad, CLSNetUtils.isValidInet4Address(bad));
	}

	@Test
	public void findsLocalNamesAndAddresses() throws Exception
	{
		assertEquals(CLSProcess.tryExecAndRead(new String[] { "hostname" }, 5000), CLSNetUtils.getHostname());
		List<String> local = new ArrayList<String>();
		// Non-loopback 4-byte addresses in java.net's interface order; getAllLocalAddresses must
		// list the same ones in that order.
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress addr : Collections.list(nic.getInetAddresses()))
				if (!addr.isLoopbackAddress() && addr.getAddress().length == 4)
					local.add(addr.getHostAddress());
		String[][] pairs = CLSNetUtils.getAllLocalAddresses();
		List<String> found = new ArrayList<String>();
		for (String[] pair : pairs)
			found.add(pair[CLSNetUtils.INDEX_IP]);
		assertEquals(local, found);
		assertTrue(pairs.length > 0);
		// The first pair's MAC maps back to its IP, and getMACAddress returns that first MAC.
		assertEquals(pairs[0][CLSNetUtils.INDEX_IP], CLSNetUtils.getIPFromMAC(pairs[0][CLSNetUtils.INDEX_MAC]));
		assertEquals(pairs[0][CLSNetUtils.INDEX_MAC], CLSNetUtils.getMACAddress());
		// Loopback is accepted too as the local IP.
		assertTrue(local.contains(CLSNetUtils.getLocalIPAddress(null)) || "127.0.0.1".equals(CLSNetUtils.getLocalIPAddress(null)));
		assertNotNull(CLSNetUtils.getLocalHostIP());
	}

	@Test
	public void resolvesAllAddressesOfAName()
	{
		CLSErrorInfo error = new CLSErrorInfo();
		assertTrue(Arrays.asList(CLSNetUtils.getHostAddresses("localhost", error)).contains("127.0.0.1"));
		// A null hostname gives null and sets the error text instead of throwing.
		assertNull(CLSNetUtils.getHostAddresses(null, error));
		assertEquals("Hostname was null", error.errorText);
	}

	@Test
	public void ipAddrOutputGivesOnlyHardwareAddresses()
	{
		List<String> macs = new ArrayList<String>();
		// Only the link/ether address is kept; brd, inet and inet6 addresses are skipped.
		CLSNetUtils.parseIpAddrOutput(Arrays.asList(
				"2: eth0: <BROADCAST,MULTICAST,UP> mtu 1500 qdisc pfifo_fast state UNKNOWN qlen 1000",
				"    link/ether 02:00:00:00:00:01 brd ff:ff:ff:ff:ff:ff",
				"    inet 10.1.7.182/24 brd 10.1.7.255 scope global eth0",
				"    inet6 fe80::fc:ff:fe00:1/64 scope link"), macs);
		assertEquals(Arrays.asList("02:00:00:00:00:01"), macs);
	}

	@Test
	public void ifconfigOutputGivesEachInterfacesOwnAddresses()
	{
		List<String[]> pairs = new ArrayList<String[]>();
		CLSNetUtils.parseMacOSIfconfigOutput(Arrays.asList(
				"en0: flags=8863<UP,BROADCAST,SMART,RUNNING,SIMPLEX,MULTICAST> mtu 1500",
				"\tinet 192.168.1.5 netmask 0xffffff00 broadcast 192.168.1.255",
				"\tether 00:16:cb:aa:bb:cc"), pairs, null);
		assertEquals("192.168.1.5 00:16:cb:aa:bb:cc", pairs.get(0)[0] + " " + pairs.get(0)[1]);
		// The parser appends to the list it is given, so it is emptied between cases.
		pairs.clear();
		CLSNetUtils.parseMacOSIfconfigOutput(Arrays.asList(
				"lo0: flags=8049<UP,LOOPBACK,RUNNING,MULTICAST> mtu 16384",
				"\tinet 127.0.0.1 netmask 0xff000000",
				"en1: flags=8863<UP,BROADCAST,SMART,RUNNING,SIMPLEX,MULTICAST> mtu 1500",
				"\tether 8c:85:90:aa:bb:cc",
				"\tinet6 fe80::1%en1 prefixlen 64 scopeid 0x6",
				"\tinet 192.168.1.23 netmask 0xffffff00 broadcast 192.168.1.255",
				"\tinet 192.168.1.24 netmask 0xffffff00 broadcast 192.168.1.255"), pairs, null);
		// lo0 has no ether line and gets 00:00:00:00:00:00; en1 gives one pair per inet line, each
		// with the MAC from its earlier ether line, and inet6 is skipped, making 3.
		assertEquals(3, pairs.size());
		assertEquals("127.0.0.1 00:00:00:00:00:00", pairs.get(0)[0] + " " + pairs.get(0)[1]);
		assertEquals("192.168.1.24 8c:85:90:aa:bb:cc", pairs.get(2)[0] + " " + pairs.get(2)[1]);
		pairs.clear();
		CLSNetUtils.parseDefaultIfconfigOutput(Arrays.asList(
				"eth0      Link encap:Ethernet  HWaddr 00:30:48:D1:45:24",
				"          UP BROADCAST RUNNING MULTICAST  MTU:1500  Metric:1",
				"          inet addr:172.16.44.10",
				"",
				"eth1      Link encap:Ethernet  HWaddr 00:30:48:D1:45:25",
				"          inet addr:172.16.45.10"), pairs, null);
		// Here the MAC follows HWaddr on the header line and the IP follows inet addr:, giving one
		// pair per interface block.
		assertEquals(2, pairs.size());
		assertEquals("172.16.44.10 00:30:48:D1:45:24", pairs.get(0)[0] + " " + pairs.get(0)[1]);
		assertEquals("172.16.45.10 00:30:48:D1:45:25", pairs.get(1)[0] + " " + pairs.get(1)[1]);
	}
}
