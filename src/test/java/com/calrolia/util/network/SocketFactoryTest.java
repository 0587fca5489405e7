/*
 * Checks that sockets made through the wrapping server and client factories negotiate TLSv1.2. It
 * creates a throwaway RSA key in a PKCS12 store with the JDK keytool and builds one SSL context
 * from it. It then opens a loopback server on a free port and lets a background thread accept one
 * peer, handshake and write a byte for the client to read.
 */
package com.calrolia.util.network;

import static org.junit.Assert.assertEquals;

import com.calrolia.CLSProcess;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class SocketFactoryTest
{
	@Test
	public void tlsHandshakeUsesTheForcedProtocols() throws Exception
	{
		// Appending ".p12" gives keytool a path of its own, next to the empty temp file.
		File store = new File(File.createTempFile("tls", ".dir").getPath() + ".p12");
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		assertEquals(0, CLSProcess.tryExecAndWait2(new String[] { keytool, "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit" }, null, true, false));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store))
		{
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trusting the same store lets the client accept the server's self-signed certificate.
		tmf.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// Port 0 asks for any free port, and the backlog of 1 fits the single peer.
		try (SSLServerSocket server = (SSLServerSocket) new CLSServerSocketFactory(context.getServerSocketFactory()).createServerSocket(0, 1, loopback))
		{
			assertEquals("[TLSv1.2]", java.util.Arrays.toString(server.getEnabledProtocols()));
			// The server handshakes on its own thread because both ends must handshake at the same
			// time.
			Thread accept = new Thread(() -> {
				try (SSLSocket peer = (SSLSocket) server.accept())
				{
					peer.startHandshake();
					peer.getOutputStream().write(42);
				}
				catch (Exception e)
				{
				}
			});
			accept.start();
			try (SSLSocket client = (SSLSocket) new CLSClientSocketFactory(context.getSocketFactory()).createSocket(loopback, server.getLocalPort()))
			{
				client.startHandshake();
				assertEquals("TLSv1.2", client.getSession().getProtocol());
				// Reading back 42 shows data crosses the negotiated session.
				assertEquals(42, client.getInputStream().read());
			}
			// The five-second bound keeps a stuck accept thread from hanging the test.
			accept.join(5000);
		}
	}
}
