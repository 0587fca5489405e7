/*
 * Runs a localhost IPC endpoint and routes incoming messages to a callback. startServer binds a
 * listening CLSSocketIPC and starts a daemon thread that accepts connections; each accepted socket
 * goes through startClient, which starts a daemon message thread that reads framed messages and
 * hands each to processMessage. processMessage maps the message code to a callback method, passing
 * the payload bytes where the method takes them. The threads and stopServer share a synchronized
 * set of live threads: each thread removes itself when it ends, and stopServer closes, interrupts
 * and joins every thread it finds there.
 */
package com.calrolia.io;

import com.calrolia.logging.CLSLog;
import com.calrolia.logging.CLSLogHolder;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CLSIPCManager extends CLSLogHolder {

    /**
     * Methods that take a byte array receive the bytes that readPayload recovers from the message
     * body.
     */
    public interface ILSIPCCallback {
        void bringToFront ();
        void exitApplication ();
        void updateSettings (byte[] data);
        void lockSession (byte[] data);
        void unlockSession (byte[] data);
        void logoffSession (byte[] data);
    }

    /**
     * The value is the int written as the first field of each message frame.
     */
    public enum IPCMessageType {
        SETTINGSCHANGED (1),
        BRINGTOFRONT (2),
        LOCKSESSION (3),
        EXITREQUEST (4),
        UNLOCKSESSION(5),
        LOGOFFSESSION(6);

        private final int value;
        public int getValue() { return value; }
        /**
         * Linear search over the constants; an unknown code such as 7 yields null, which
         * processMessage logs and rejects.
         */
        public static IPCMessageType fromValue(int value) {
            for (IPCMessageType code : IPCMessageType.values())
                if (code.getValue() == value)
                    return code;
            return null;
        }
        IPCMessageType(int value) { this.value = value; }
    }

    /**
     * May be null; messages are then still accepted and acknowledged, but nothing acts on them.
     */
    private final ILSIPCCallback callback;

    /**
     * Holds the accept thread and every message thread so stopServer can reach their sockets.
     */
    private final Set<ILSIPCListenerThread> threads = Collections.synchronizedSet(new HashSet<>());

    /**
     * Set from startServer until stopServer; while set, another startServer call reuses it instead
     * of binding again.
     */
    private CLSSocketIPC server;

    public CLSIPCManager (ILSIPCCallback callback, CLSLog log) {
        super(log);
        this.callback = callback;
    }

    /**
     * If a server already exists, the requested port is ignored and the existing server is
     * returned. A bind failure throws from the CLSSocketIPC constructor before server is assigned,
     * so server stays null and no thread is started.
     */
    public CLSSocketIPC startServer (int port) throws IOException {
        if (server != null) {
            logWarn("Unable to start IPC server on port(" + port + "), when one already exists on port(" + server.getPort() + ")");
            return server;
        }
        logInfo("Starting IPC listener");
        server = new CLSSocketIPC(port, true, getLog());
        // Registered before start so stopServer can find it even if the thread has not begun
        // running.
        CLSIPCServerListenerThread srvThread = new CLSIPCServerListenerThread(server);
        threads.add(srvThread);
        srvThread.start();
        return server;
    }

    public void stopServer () {
        logDiag("Stopping IPC threads");
        // A copy, because each thread removes itself from the set as it ends.
        for (ILSIPCListenerThread lt : new ArrayList<>(threads)) {
            // Closing the socket wakes a thread blocked in accept or read with an IOException,
            // which interrupt alone does not do for blocking socket calls.
            if (lt.sock != null && !lt.sock.isClosed()) {
                try { lt.sock.close(); } catch (IOException ioe) { }
            }
            if (lt.isAlive()) lt.interrupt();
            // A closed socket is released only once its blocked thread wakes, so the port can be
            // bound again after the thread has ended.
            if (lt != Thread.currentThread()) try { lt.join(1000); } catch (InterruptedException ie) { }
        }
        // Cleared so a later startServer binds a new listening socket.
        server = null;
        logInfo("Stopped IPC threads");
    }

    public CLSSocketIPC startClient (int port, boolean bStartThread) throws IOException {
        // The CLSSocketIPC constructor connects to localhost on this port with a 5000 ms timeout
        // and throws if the connection fails.
        return startClient(new CLSSocketIPC(port, getLog()), bStartThread);
    }

    /**
     * With bStartThread false the socket is only returned, for the caller to read and write; with
     * true, a message thread owns all reading from it.
     */
    public CLSSocketIPC startClient (CLSSocketIPC clientSock, boolean bStartThread) throws IOException {
        if (clientSock == null) throw new IOException("Cannot start a client for a null client socket");
        if (bStartThread) {
            logDiag("Received IPC connection: " + clientSock);
            CLSIPCMessageListenerThread msgThread = new CLSIPCMessageListenerThread(clientSock);
            threads.add(msgThread);
            msgThread.start();
        }
        return clientSock;
    }

    /**
     * The result drives the reading loop: true keeps the connection's thread reading, false ends
     * that thread and closes its socket.
     */
    protected boolean processMessage (CLSSocketIPC.IPCMessage msg) {
        final IPCMessageType type = IPCMessageType.fromValue(msg.code);
        if (type == null) {
            logError("Unrecognized IPC message: " + msg.code + ", size(" + msg.size + " bytes)");
            return false;
        }
        logDiag("Received ipc(" + type.name() + ") message");
        // the payload is what was written after beginMessage, read back through the object stream
        final byte[] payload = readPayload(msg);
        // SETTINGSCHANGED and the three session types need a non-empty payload; when it is empty
        // an error is logged but true is still returned, so the connection stays open.
        switch (type) {
            case BRINGTOFRONT:
                if (callback != null) callback.bringToFront();
                return true;
            case SETTINGSCHANGED:
                if (callback != null) {
                    // An empty payload is not dispatched.
                    if (payload.length == 0) logError("Invalid IPC data: ", msg.data == null ? null : new String(msg.data));
                    else callback.updateSettings(payload);
                }
                return true;
            case LOCKSESSION:
                if (callback != null) {
                    if (payload.length > 0) {
                        callback.lockSession(payload);
                    } else logError("Invalid IPC data: ", msg.data == null ? null : new String(msg.data));
                }
                return true;
            case UNLOCKSESSION:
                if (callback != null) {
                    if (payload.length > 0) {
                        callback.unlockSession(payload);
                    } else logError("Invalid IPC data: ", msg.data == null ? null : new String(msg.data));
                }
                return true;
            case LOGOFFSESSION:
                if (callback != null) {
                    if (payload.length > 0) {
                        callback.logoffSession(payload);
                    } else logError("Invalid IPC data: ", msg.data == null ? null : new String(msg.data));
                }
                return true;
            case EXITREQUEST:
                if (callback != null) callback.exitApplication();
                return true;
            // Reached only if a constant is added without a matching case.
            default:
                logError("Unrecognized IPC message: " + msg.code + ", size(" + msg.size + " bytes)");
                return false;
        }
    }

    /**
     * Reads the message's payload to its end; a message without readable data has none.
     */
    private static byte[] readPayload (CLSSocketIPC.IPCMessage msg) {
        final ByteArrayOutputStream payload = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];
        try {
            // Copies in 1024-byte reads until read returns -1 or 0; a 2500-byte body arrives as
            // 1024, 1024 and 452 bytes.
            for (int n; (n = msg.read(buf)) > 0;) payload.write(buf, 0, n);
        } catch (IOException ioe) {
            // nothing more to read
        }
        return payload.toByteArray();
    }

    /**
     * Exposes the socket to stopServer. Thread names take the form
     * "CLSIPCMessageListenerThread:IPCMessageSocket[54321]", using the socket's toString.
     */
    public abstract class ILSIPCListenerThread extends Thread {
        protected CLSSocketIPC sock;
        public ILSIPCListenerThread (CLSSocketIPC sock, String name) {
            super((name == null ? "ILSIPCListenerThread:" : name + ":") + sock);
            this.sock = sock;
        }
    }

    public class CLSIPCServerListenerThread extends ILSIPCListenerThread {

        public CLSIPCServerListenerThread (CLSSocketIPC sock) {
            super(sock, "CLSIPCServerListenerThread");
            // Daemon, so the JVM can exit without stopServer being called.
            setDaemon(true);
        }

        @Override
        public void run () {
            try {
                // readMessage rejects listening sockets, so this thread needs one that can accept.
                if (!sock.isServer()) {
                    logError("Unable to start IPC server listening thread for socket(" + sock + "), not a server socket");
                    return;
                }
                try {
                    while (true) startClient(sock.accept(), true);
                } catch (IOException ioe) {
                    logError(ioe, "IPC socket connection could not be accepted, thread terminated");
                }
            } finally {
                // Closing the listening socket also closes every socket it accepted.
                threads.remove(this);
                try {
                    if (sock != null && !sock.isClosed()) sock.close();
                } catch (IOException ioe2) {
                    logError(ioe2, "Failed to close IPC socket");
                }
            }
        }
    }

    public class CLSIPCMessageListenerThread extends ILSIPCListenerThread {
        public CLSIPCMessageListenerThread (CLSSocketIPC sock) {
            super(sock,"CLSIPCMessageListenerThread");
            setDaemon(true);
        }
        @Override public void run () {
            try {
                try {
                    CLSSocketIPC.IPCMessage msg;
                    while ((msg = sock.readMessage()) != null && processMessage(msg));
                } catch (IOException ioe) {
                    if (getLog() != null) {
                        // Errors caused by a closed socket and end of stream are the normal way a
                        // connection ends, so they are not logged; readExternal throws "socket
                        // closed" once close has cleared the input stream.
                        boolean bSocketClosedError = ioe.getMessage() != null && ioe.getMessage().contains("socket closed");
                        if (!bSocketClosedError && !(ioe instanceof EOFException)) logError(ioe, "Error reading message from IPC socket: " + sock);
                    }
                }
            } finally {
                // Closing here lets the peer see end of stream when processing stops early.
                if (!sock.isClosed()) {
                    try { sock.close(); } catch (IOException ioe2) { logError(ioe2, "Failed to close IPC socket"); }
                }
                threads.remove(this);
            }
        }
    }

}
