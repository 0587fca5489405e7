package com.calrolia.util.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrolia.util.CLSRefPtr;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class CLSNetUtilsTest
{
	@Test
	public void isReachableTellsWhyNot() throws Exception
	{
		CLSRefPtr<String> error = new CLSRefPtr<String>();
		int closedPort;
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			closedPort = server.getLocalPort();
			assertTrue(CLSNetUtils.isReachable("127.0.0.1", closedPort, 2000, error));
		}
		assertFalse(CLSNetUtils.isReachable("127.0.0.1", closedPort, 2000, error));
		assertEquals("Connection was refused to 127.0.0.1:" + closedPort, error.get());
		assertFalse(CLSNetUtils.isReachable("", 80, 2000, error));
		assertEquals("Invalid address specified", error.get());
	}
}
