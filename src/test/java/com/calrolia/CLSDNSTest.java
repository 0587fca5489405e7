package com.calrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against dnsmasq on a free port of 127.0.0.1; the resolver is pointed there by the dns.server
 * property (pom.xml) and setPort.
 */
public class CLSDNSTest
{
	static Process dnsmasq;
	static int port;

	@BeforeClass
	public static void startDnsmasq() throws Exception
	{
		// Binding port 0 lets the system choose a free port; the socket is closed again so that
		// dnsmasq can bind the same number.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// The _svc records have priorities 10, 10 and 20 with weights 60, 40 and 0; _tie holds two
		// equal weights and _zero two weights of zero.
		dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--pid-file=", "--user=root",
				"--listen-address=127.0.0.1", "--port=" + port, "--bind-interfaces", "--no-resolv", "--no-hosts",
				"--srv-host=_svc._tcp.example.test,host1.example.test,4172,10,60",
				"--srv-host=_svc._tcp.example.test,host2.example.test,4172,10,40",
				"--srv-host=_svc._tcp.example.test,host3.example.test,4173,20,0",
				"--srv-host=_tie._tcp.example.test,tie1.example.test,4172,5,1",
				"--srv-host=_tie._tcp.example.test,tie2.example.test,4172,5,1",
				"--srv-host=_zero._tcp.example.test,zero1.example.test,4172,5,0",
				"--srv-host=_zero._tcp.example.test,zero2.example.test,4172,5,0").inheritIO().start();
		// No readiness check follows, so this pause is all the time dnsmasq gets to start
		// listening before the first query.
		Thread.sleep(500);
	}

	@AfterClass
	public static void stopDnsmasq()
	{
		dnsmasq.destroy();
	}

	/**
	 * The resolver is built with a null argument and pointed at the dnsmasq port; the assertion
	 * makes any failed query fail the calling test.
	 */
	static CLSDNS lookup(String service, boolean tcp) throws Exception
	{
		CLSDNS dns = new CLSDNS(null);
		assertTrue(dns.setPort(port));
		dns.setTCP(tcp);
		assertTrue(dns.readServiceInformation(service, "example.test"));
		return dns;
	}

	@Test
	public void findsServersByPriority() throws Exception
	{
		for (boolean tcp : new boolean[] { false, true })
		{
			CLSDNS dns = lookup("_svc._tcp", tcp);
			assertEquals(3, dns.getRecordCount());
			// Host names keep their trailing dot; host1 is expected before host2 at priority 10,
			// and each call consumes an entry, so after host3 the next call gives null.
			CLSDNS.ServerEntry first = dns.getNextEntryByPriority();
			assertEquals("host1.example.test. 4172 10", first.host + " " + first.port + " " + first.priority);
			assertEquals("host2.example.test.", dns.getNextEntryByPriority().host);
			assertEquals("host3.example.test.", dns.getNextEntryByPriorityAndWeight().host);
			assertNull(dns.getNextEntryByPriority());
		}
	}

	@Test
	public void weightedPickFollowsTheWeights() throws Exception
	{
		CLSDNS dns = lookup("_tie._tcp", false);
		Map<String, Integer> picks = new HashMap<String, Integer>();
		// The false argument is expected to leave the entries in place, since 2000 calls on two
		// records keep returning a host.
		for (int i = 0; i < 2000; i++)
			picks.merge(dns.getNextEntryByPriorityAndWeight(false).host, 1, Integer::sum);
		// Each weight is 1, so each host should get about 1000 of 2000 picks; 800 leaves a margin
		// for random variation.
		assertTrue(picks.toString(), picks.getOrDefault("tie2.example.test.", 0) > 800);
		assertTrue(picks.toString(), picks.getOrDefault("tie1.example.test.", 0) > 800);
		// Records whose weights are all zero must still yield an entry rather than null.
		assertNotNull(lookup("_zero._tcp", false).getNextEntryByPriorityAndWeight());
	}

	@Test
	public void portMustBeInRange() throws Exception
	{
		CLSDNS dns = new CLSDNS(null);
		// Valid ports run from 1 to 65535; both 0 and 65536 are refused.
		assertTrue(dns.setPort(65535));
		assertFalse(dns.setPort(65536));
		assertFalse(dns.setPort(0));
	}

	@Test
	public void resolvConfFieldsMaySeparateByTabs() throws Exception
	{
		List<String> suffixes = new ArrayList<String>();
		// Fields are split by tabs as well as spaces; the domain entry comes first, then the
		// search entries in order, and the nameserver line adds nothing.
		new CLSDNS(null).readSuffixes(new BufferedReader(new StringReader("domain\texample.test\nsearch\tcorp.test  other.test\nnameserver 127.0.0.1\n")), suffixes);
		assertEquals(Arrays.asList("example.test", "corp.test", "other.test"), suffixes);
	}
}
