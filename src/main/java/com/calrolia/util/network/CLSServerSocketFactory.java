/*
 * Wraps another SSL server socket factory and passes every server socket it creates through
 * configureSocket, which enables the parent's default cipher suites, allows session creation and
 * limits the protocols to TLSv1.2 if the socket supports it. The protocol list is worked out once,
 * on the first configured socket, and kept in a static field shared by all instances. Cipher suite
 * queries go straight to the parent.
 */
package com.calrolia.util.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class CLSServerSocketFactory extends SSLServerSocketFactory {
    /** Creates a new instance of CLSServerSocketFactory */
    public CLSServerSocketFactory(SSLServerSocketFactory parent) {
        this.parent = parent;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.parent.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.parent.getSupportedCipherSuites();
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return configureSocket(this.parent.createServerSocket(port));
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return configureSocket(this.parent.createServerSocket(port, backlog));
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress)
        throws IOException {
        return configureSocket(this.parent.createServerSocket(port, backlog, ifAddress));
    }

    /**
     * The cast is unchecked, so the parent must return SSLServerSocket instances or this throws
     * ClassCastException.
     */
    protected SSLServerSocket configureSocket(ServerSocket serverSocket) throws IOException {
        SSLServerSocket socket = (SSLServerSocket)serverSocket;
        String[] suites = this.parent.getDefaultCipherSuites();
        socket.setEnabledCipherSuites(suites);
        socket.setEnableSessionCreation(true);
        // Two threads may both see null and build the list, but each builds the same result.
        if (enabledProtocols == null) {
            String enable[] = { "TLSv1.2" };
            String protocols[] = new String[enable.length];
            int index = 0;
            // Only the first socket's supported protocols are consulted, because later sockets
            // reuse the cached list. If that socket lacks TLSv1.2, index stays 0 and the cached
            // list is empty.
            String supportedProtocols[] =  socket.getSupportedProtocols();
            for (String target : enable) {
                for (String possible : supportedProtocols) {
                    if (possible.contentEquals(target)) {
                        protocols[index++] = target;
                        break;
                    }
                }
            }
            // Unsupported ones leave no empty slot, and other threads see only the finished list.
            enabledProtocols = Arrays.copyOf(protocols, index);
        }
        socket.setEnabledProtocols(enabledProtocols);
        return socket;
    }
    
    private final SSLServerSocketFactory parent;
    /**
     * Static, so the list computed by one factory applies to sockets from every factory.
     */
    static private volatile String[] enabledProtocols = null;
}
