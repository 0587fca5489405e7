package com.calrolia.util.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for the client side. It wraps another SSL socket factory and
 * forces selection of TLSv1.2, TLSv1.1, TLSv1 when establishing SSL communication
 * to the server.
 */
public class CLSClientSocketFactory extends SSLSocketFactory
{
    /** SSL factory that does the actual work of creating a socket */
    private final SSLSocketFactory parent;
    /** Cached protocols to allow on a new connection */
    private static volatile String[] enabledProtocols = null;

    public CLSClientSocketFactory(SSLSocketFactory parent)
    {
        this.parent = parent;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return this.configureSocket(parent.createSocket(socket, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return parent.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return parent.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
        return this.configureSocket(parent.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException,
        UnknownHostException
    {
        return this.configureSocket(parent.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException
    {
        return this.configureSocket(parent.createSocket(address, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException
    {
        return this.configureSocket(parent.createSocket(address, port, localAddress, localPort));
    }

    protected SSLSocket configureSocket(Socket s) throws IOException
    {
        final SSLSocket socket = (SSLSocket)s;

        //Enable the default ciphers of the parent factory
        final String[] suites = parent.getDefaultCipherSuites();
        socket.setEnabledCipherSuites(suites);
        socket.setEnableSessionCreation(true);

        //Create the list of all protocols on first invocation
        if (enabledProtocols == null) {
            final String[] enable = new String[] {"TLSv1.2", "TLSv1.1", "TLSv1"};
            final String[] protocols = new String[enable.length];
            final String[] supported = socket.getSupportedProtocols();
            int index = 0;
            for (final String protocol : enable) {
                //Verify the protocol is among the supported list
                for (final String supportedProtocol : supported) {
                    if (supportedProtocol.contentEquals(protocol)) {
                        //Found supported protocol version, enable it
                        protocols[index++] = protocol;
                        break;
                    }
                }
            }
            //Drop the unused slots of protocols that are not supported, and share only the
            //finished list with other threads
            enabledProtocols = Arrays.copyOf(protocols, index);
        }
        socket.setEnabledProtocols(enabledProtocols);
        return socket;
    }
}
