/*
 * Checks CLSIPCManager and CLSSocketIPC over loopback sockets. A server manager hands each message
 * type to a Recorder callback, and the test waits on the Recorder's queue with timeouts. It also
 * checks the byte layout of typed writes, direct processMessage calls, and that stopServer closes
 * every connection and frees the port for a restart.
 */
package com.calrolia.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CLSIPCManagerTest
{
	/** Records what reaches the caller's callback. */
	static class Recorder implements CLSIPCManager.ILSIPCCallback
	{
		final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		public void bringToFront() { events.add("front"); }
		public void exitApplication() { events.add("exit"); }
		public void updateSettings(byte[] data) { events.add(data); }
		public void lockSession(byte[] data) { events.add(data); }
		public void unlockSession(byte[] data) { events.add(data); }
		public void logoffSession(byte[] data) { events.add(data); }
	}

	/**
	 * Binds port 0 to learn a free port, then closes it so the server can bind that number.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	@Test
	public void messagesReachTheServersCallback() throws Exception
	{
		Recorder recorder = new Recorder();
		CLSIPCManager server = new CLSIPCManager(recorder, null);
		int port = freePort();
		server.startServer(port);
		// This manager has no callback; it only serves to open a client on the port.
		CLSSocketIPC client = new CLSIPCManager(null, null).startClient(port, false);
		try
		{
			assertTrue(client.writeMessage(CLSIPCManager.IPCMessageType.BRINGTOFRONT.getValue()));
			assertEquals("front", recorder.events.poll(5, TimeUnit.SECONDS));
			char[] text = new char[2000];
			Arrays.fill(text, 'x');
			assertTrue(client.writeMessage(CLSIPCManager.IPCMessageType.SETTINGSCHANGED.getValue(), new String(text)));
			// The 2000 characters are all 'x', so the received bytes match getBytes in any
			// ASCII-compatible charset.
			assertArrayEquals(new String(text).getBytes(), (byte[]) recorder.events.poll(5, TimeUnit.SECONDS));

			CLSSocketIPC.IPCMessage msg = client.createMessage(CLSIPCManager.IPCMessageType.LOCKSESSION.getValue());
			msg.writeInt(42);
			msg.writeLong(7L);
			assertTrue(client.writeMessage(msg));
			CLSSocketIPC.IPCMessage copy = client.new IPCMessage();
			copy.data = (byte[]) recorder.events.poll(5, TimeUnit.SECONDS);
			// 12 bytes are the 4-byte int plus the 8-byte long, so the payload holds nothing else.
			assertEquals(12, copy.data.length);
			// Calling processMessage directly skips the socket; a LOGOFFSESSION message with no
			// payload is expected to be handled.
			assertTrue(server.processMessage(client.createMessage(CLSIPCManager.IPCMessageType.LOGOFFSESSION.getValue())));
			CLSSocketIPC.IPCMessage typed = client.createMessage(1);
			typed.writeInt(42);
			typed.writeBoolean(true);
			// The values are read back only after pack.
			typed.pack();
			assertEquals(42, typed.readInt());
			assertTrue(typed.readBoolean());
		}
		finally
		{
			client.close();
			server.stopServer();
		}
	}

	@Test
	public void stoppingClosesEveryConnectionAndTheServerStartsAgain() throws Exception
	{
		int port = freePort();
		// All rounds use the same port, so each stopServer must free it for the next startServer.
		for (int round = 0; round < 5; round++)
		{
			CLSIPCManager manager = new CLSIPCManager(new Recorder(), null);
			CLSSocketIPC server = manager.startServer(port);
			CLSSocketIPC[] clients = new CLSSocketIPC[5];
			for (int i = 0; i < clients.length; i++)
				clients[i] = new CLSSocketIPC(port, null);
			// The pause gives the server time to accept the five clients before it stops.
			Thread.sleep(200);
			manager.stopServer();
			assertTrue(server.isClosed());
			for (CLSSocketIPC client : clients)
				assertEquals(null, client.readMessage());
			CLSSocketIPC again = manager.startServer(port);
			// A restart is expected to hand out a new server object, not the stopped one.
			assertTrue(again != server);
			CLSSocketIPC client = new CLSSocketIPC(port, null);
			assertNotNull(client);
			client.close();
			manager.stopServer();
		}
	}
}
