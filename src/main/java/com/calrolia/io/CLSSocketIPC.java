/*
 * Wraps either a listening socket or a connected socket on localhost and sends framed messages
 * over it. A message is built by beginMessage plus write calls into an in-memory object stream,
 * pack captures those bytes, and writeExternal sends the code, the size and the bytes;
 * readExternal reads the same frame and the read methods decode the body through an object stream.
 * A listening instance records each socket it accepts so that close can close them too. Errors
 * while building or sending a message are logged through error and reported as a false result
 * rather than thrown.
 */
package com.calrolia.io;

import com.calrolia.logging.CLSLog;
import com.calrolia.logging.CLSLogHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public class CLSSocketIPC extends CLSLogHolder {

    /**
     * Appears in the "IPCError[...]" prefix of each error that error logs.
     */
    public enum IPCError {
        OBJECT_STREAM_INIT,
        MESSAGE_BUILDER_WRITE_ERROR,
        MESSAGE_BUILDER_READ_ERROR,
        SOCKET_WRITE_ERROR,
        SOCKET_READ_ERROR
    }

    /**
     * For a message socket, set together with in and out by init; all three are cleared by close.
     */
    private Socket sock = null;
    /**
     * Set only for a listening instance; isServer and isClosed test it.
     */
    private ServerSocket servSock = null;
    /**
     * The bound port for a server, the target port for a client, the peer's port for an accepted
     * socket, and 0 for one wrapped from a plain Socket.
     */
    private int port;

    private DataInputStream in = null;
    private DataOutputStream out = null;
    /**
     * Once end of stream is seen, readMessage returns null without touching the stream.
     */
    private boolean bEOF;
    /**
     * Created only for a listening instance; accept adds each child so close can close them.
     */
    private Set<CLSSocketIPC> openedSockets = null;

    public CLSSocketIPC (int port, boolean bServer, CLSLog log) throws IOException {
        super(log);
        // Resolves localhost, so only processes on the same machine can connect.
        final InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName("localhost"), port);
        if (bServer) {
            logDiag("Starting IPC listener on port: " + port);
            ServerSocket server = new ServerSocket();
            server.bind(addr);
            init(null, server);
        } else {
            logDiag("Establishing IPC channel to: " + addr);
            Socket socket = new Socket();
            // Waits at most 5000 ms for the connection; a timeout or refusal throws, so no
            // instance is created.
            socket.connect(addr, 5000);
            logDiag("Connected IPC to: " + addr);
            init(socket, null);
        }
        this.port = port;
    }

    public CLSSocketIPC (int port, CLSLog log)throws IOException {
        this(port, false, log);
    }

    /**
     * port stays 0, which toString reports as a custom socket.
     */
    public CLSSocketIPC (Socket socket, CLSLog log) throws IOException {
        super(log);
        init(socket, null);
    }

    private void init (Socket clientSocket, ServerSocket serverSocket) throws IOException {
        this.servSock = serverSocket;
        this.sock = clientSocket;
        if (serverSocket != null) openedSockets = new HashSet<>();
        if (sock != null) {
            // Output is buffered, so every write of a frame needs a flush before the peer sees it.
            out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
            in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
        }
    }

    public boolean isServer () {
        return servSock != null;
    }

    public int getPort () {
        return port;
    }

    public IPCMessage createMessage (int code) {
        final IPCMessage msg = new IPCMessage();
        msg.beginMessage(code);
        return msg;
    }

    /**
     * Sends a message with no body bytes of its own; after packing, the body holds only the 4-byte
     * object stream header, so the frame is 12 bytes.
     */
    public boolean writeMessage (int code) {
        return writeMessage(code, null);
    }

    /**
     * Text is turned into bytes with the platform default charset; null or empty text sends the
     * same frame as writeMessage(code).
     */
    public boolean writeMessage (int code, String text) {
        final IPCMessage msg = createMessage(code);
        if (text != null && text.length() > 0) {
            msg.write(text);
        }
        return writeMessage(msg);
    }

    /**
     * Packs if needed, writes the frame and flushes; an IOException is logged as
     * SOCKET_WRITE_ERROR and returned as false.
     */
    public boolean writeMessage (IPCMessage msg) {
        try {
            if (!msg.isPacked()) msg.pack();
            msg.writeExternal(out);
            out.flush();
            return true;
        } catch (IOException ioe) {
            error(IPCError.SOCKET_WRITE_ERROR, ioe);
            return false;
        }
    }

    /**
     * An EOFException anywhere in the frame, even after the code was read, is treated as end of
     * stream, and every later call returns null.
     */
    public IPCMessage readMessage () throws IOException {
        if (servSock != null) throw new IOException("cannot read messages directly from a IPC listening socket");
        if (bEOF) return null;
        final IPCMessage msg = new IPCMessage();
        try {
            msg.readExternal(in);
        } catch (EOFException ex) {
            bEOF = true;
            return null;
        }
        logDiag("Read IPC message(" + msg.code + "), size: " + msg.size);
        return msg;
    }

    public IPCMessage tryReadMessage () throws IOException {
        if (servSock != null) throw new IOException("messages cannot be tryRead() from a server socket, only from a message socket");
        // Reads only when more than the 8 header bytes are buffered; exactly 8 bytes gives null.
        // The body read that follows can still block until all size bytes arrive.
        if (in.available() > 8) return readMessage();
        return null;
    }

    /**
     * Blocks until a peer connects; the child wraps the accepted socket and shares this instance's
     * log.
     */
    public CLSSocketIPC accept () throws IOException {
        if (servSock == null) throw new IOException("cannot accept message-sending sockets without a server socket installed");
        Socket s = servSock.accept();
        logDiag("Accepted IPC server socket from " + s.getRemoteSocketAddress());
        CLSSocketIPC child = new CLSSocketIPC(s, getLog());
        openedSockets.add(child);
        // Records the peer's port, which toString and hashCode then use.
        child.port = s.getPort();
        return child;
    }

    /**
     * A server counts as open while its listening socket is set; a message socket while both
     * streams are set.
     */
    public boolean isClosed () { return servSock == null && ((in == null || out == null)); }

    /**
     * For a server, each accepted socket is closed first, then the listening socket; the last
     * child error is thrown only after the listening socket is closed, and servSock is cleared
     * either way. The streams and socket are then closed and cleared.
     */
    public void close () throws IOException {
        if (servSock != null) {
            try {
                IOException lastErr = null;
                Set<CLSSocketIPC> socks = new HashSet<>(openedSockets);
                for (CLSSocketIPC s : socks) try { s.close(); } catch (IOException ioe) { lastErr = ioe; }
                servSock.close();
                if (lastErr != null) throw lastErr;
            } finally {
                servSock = null;
            }
        }
        try {
            if (out != null) out.close();
            if (in != null) in.close();
            if (sock != null) sock.close();
        } finally {
            in = null;
            out = null;
            sock = null;
        }
    }

    /**
     * Uses the port when it is positive, else the identity hash; equals is identity, so two
     * sockets with the same port still count as distinct in a set.
     */
    @Override public int hashCode() {
        if (port > 0) return port;
        return super.hashCode();
    }

    @Override public boolean equals (Object obj) {
        if (obj == null || !(obj instanceof CLSSocketIPC)) return false;
        return (obj == this);
    }

    @Override public String toString () {
        if (servSock != null) return "IPCServerSocket[" + port + "]";
        else if (sock != null) return (port == 0 ? "IPCMessageSocket[custom-socket]" : "IPCMessageSocket[" + port + "]");
        else return "IPCMessageSocket[custom-streams]";
    }

    /**
     * The first Throwable becomes the cause and the last String the message. For example,
     * error(SOCKET_WRITE_ERROR, ioe) logs "IPCError[SOCKET_WRITE_ERROR]:" followed by the stack
     * trace on the next line.
     */
    private void error (IPCError errType, Object... detail) {
        Throwable cause = null;
        String message = null;
        for (Object item : detail) {
            if (cause == null && item instanceof Throwable) cause = (Throwable) item;
            else if (item instanceof String) message = (String) item;
        }
        if (getLog() != null) {
            String str = "IPCError[" + errType + "]";
            if (message != null) str += ": " + message;
            if (cause != null) {
                StringWriter sw = new StringWriter();
                try (PrintWriter pw = new PrintWriter(sw)) {
                    cause.printStackTrace(pw);
                }
                if (message != null) str += "\nCause: " + sw.toString();
                else str += ":\n" + sw.toString();
            }
            logError(str);
        }
    }

    /**
     * Used in one of two ways: the sending side calls beginMessage, the write methods and pack;
     * the receiving side calls readExternal and then the read methods. As an inner class, it logs
     * its errors through the socket that created it.
     */
    public class IPCMessage implements Externalizable {

        /**
         * The message type; CLSIPCManager maps it through IPCMessageType.
         */
        public int code;
        /**
         * The byte length of data, both when packed and on the wire.
         */
        public int size;
        /**
         * The bytes of the object stream, including its header; null until packed or read.
         */
        public byte[] data;

        /**
         * Exists only between beginMessage and pack.
         */
        private transient ByteArrayOutputStream bufOut;
        private transient ObjectOutputStream objOut;
        /**
         * Created by the first read and then shared by all later reads.
         */
        private transient DataInputStream bufIn;

        public IPCMessage () { }

        /**
         * Starts a new message. If the object stream cannot be created, objOut stays null and
         * every write returns false.
         */
        public void beginMessage (int code) {
            this.code = code;
            bufOut = new ByteArrayOutputStream();
            bufIn = null;
            try {
                // The buffer in between means bytes reach bufOut only when pack flushes.
                objOut = new ObjectOutputStream(new BufferedOutputStream(bufOut));
            } catch (IOException ioe) {
                error(IPCError.OBJECT_STREAM_INIT, ioe);
            }
        }

        /**
         * Writes only the low 8 bits of i.
         */
        public boolean write (int i) {
            if (objOut != null) {
                try {
                    objOut.write(i);
                    return true;
                } catch (IOException ioe) {
                    error(IPCError.MESSAGE_BUILDER_WRITE_ERROR, ioe);
                }
            }
            return false;
        }

        public boolean writeByte (byte b) {
            if (objOut != null) {
                try {
                    objOut.writeByte(b);
                    return true;
                } catch (IOException ioe) {
                    error(IPCError.MESSAGE_BUILDER_WRITE_ERROR, ioe);
                }
            }
            return false;
        }

        public boolean writeShort (short s) {
            if (objOut != null) {
                try {
                    objOut.writeShort(s);
                    return true;
                } catch (IOException ioe) {
                   error(IPCError.MESSAGE_BUILDER_WRITE_ERROR, ioe);
                }
            }
            return false;
        }

        public boolean writeInt (int i) {
            if (objOut != null) {
                try {
                    objOut.writeInt(i);
                    return true;
                } catch (IOException ioe) {
                    error(IPCError.MESSAGE_BUILDER_WRITE_ERROR, ioe);
                }
            }
            return false;
        }

        public boolean writeLong (long l) {
            if (objOut != null) {
                try {
                    objOut.writeLong(l);
                    return true;
                } catch (IOException ioe) {
                    error(IPCError.MESSAGE_BUILDER_WRITE_ERROR, ioe);
                }
            }
            return false;
        }

        public boolean writeFloat (float f) {
            if (objOut != null) {
                try {
                    objOut.writeFloat(f);
                    return true;
                } catch (IOException ioe) {
                    error(IPCError.MESSAGE_BUILDER_WRITE_ERROR, ioe);
                }
            }
            return false;
        }

        public boolean writeDouble (double d) {
            if (objOut != null) {
                try {
                    objOut.writeDouble(d);
                    return true;
                } catch (IOException ioe) {
                    error(IPCError.MESSAGE_BUILDER_WRITE_ERROR, ioe);
                }
            }
            return false;
        }

        public boolean writeBoolean (boolean b) {
            if (objOut != null) {
                try {
                    objOut.writeBoolean(b);
                    return true;
                } catch (IOException ioe) {
                    error(IPCError.MESSAGE_BUILDER_WRITE_ERROR, ioe);
                }
            }
            return false;
        }

        /**
         * Uses the platform default charset; a null string throws NullPointerException.
         */
        public boolean write (String buf) {
            return write(buf.getBytes());
        }

        public boolean write (byte[] buf) {
            if (objOut != null) {
                try {
                    objOut.write(buf);
                    return true;
                } catch (IOException ioe) {
                    error(IPCError.MESSAGE_BUILDER_WRITE_ERROR, ioe);
                }
            }
            return false;
        }

        public boolean write (byte[] buf, int offset, int length) {
            if (objOut != null) {
                try {
                    objOut.write(buf, offset, length);
                    return true;
                } catch (IOException ioe) {
                    error(IPCError.MESSAGE_BUILDER_WRITE_ERROR, ioe);
                }
            }
            return false;
        }

        /**
         * Data is wrapped lazily with one shared cursor, so each read continues where the last one
         * stopped. The object stream that wrote the data reads it back, so reads start after its
         * stream header and skip its block headers.
         */
        private DataInputStream in () throws IOException {
            // An ObjectInputStream reads and checks the stream header as soon as it is built, so
            // data that does not start with that header fails here with an IOException.
            if (bufIn == null && data != null) bufIn = new DataInputStream(new ObjectInputStream(new ByteArrayInputStream(data)));
            if (bufIn == null) throw new IOException("unable to read message data, message contains no data to be read from buffer");
            return bufIn;
        }

        public int read () throws IOException {
            return in().read();
        }

        public byte readByte () throws IOException {
            return in().readByte();
        }

        public short readShort () throws IOException {
            return in().readShort();
        }

        public int readInt () throws IOException {
            return in().readInt();
        }

        public long readLong () throws IOException {
            return in().readLong();
        }

        public float readFloat () throws IOException {
            return in().readFloat();
        }

        public double readDouble () throws IOException {
            return in().readDouble();
        }

        public boolean readBoolean () throws IOException {
            return in().readBoolean();
        }

        public int read (byte[] buf) throws IOException {
            return in().read(buf);
        }

        public int read (byte[] buf, int offset, int length) throws IOException {
            return in().read(buf, offset, length);
        }

        public void readFully (byte[] buf) throws IOException {
            in().readFully(buf);
        }

        public void readFully (byte[] buf, int offset, int length) throws IOException {
            in().readFully(buf, offset, length);
        }

        /**
         * Takes the snapshot after flushing and before closing, then drops the writer, so later
         * write calls return false. If an IOException occurs, data stays null and isPacked remains
         * false.
         */
        public void pack () {
            if (objOut != null && bufOut != null) {
                try {
                    objOut.flush();
                    data = bufOut.toByteArray();
                    size = data.length;
                    objOut.close();
                    objOut = null;
                    bufOut = null;
                } catch (IOException ioe) {
                    return;
                }
            }
        }

        public boolean isPacked () {
            return data != null;
        }

        public void readExternal (DataInput in) throws IOException {
            // Each message object reads at most one frame; a new one is needed for each.
            if (data != null) throw new IOException("cannot re-read a message that has already been read from the input stream");
            if (in == null) throw new IOException("socket closed");
            code = in.readInt();
            size = in.readInt();
            // Only negative sizes are rejected; any non-negative size is read in full.
            if (size < 0) throw new IOException("invalid IPC message size: " + size);
            data = readData(in, size);
        }

        private byte[] readData (DataInput in, int length) throws IOException {
            // Reads in chunks of at most 8192 bytes, so memory grows with the bytes actually
            // received rather than the announced size. A 20000-byte body is read as 8192, 8192 and
            // 3616; a size of 0 skips the loop and yields an empty array.
            final int chunkSize = Math.min(length, 8192);
            final ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
            final byte[] chunk = new byte[chunkSize];
            int remaining = length;
            while (remaining > 0) {
                int n = Math.min(remaining, chunk.length);
                in.readFully(chunk, 0, n);
                buf.write(chunk, 0, n);
                remaining -= n;
            }
            return buf.toByteArray();
        }

        @Override public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
            readExternal((DataInput)in);
        }

        /**
         * Frame layout: a 4-byte code, a 4-byte size (both big-endian, as DataOutput writes them),
         * then size bytes of data.
         */
        public void writeExternal (DataOutput out) throws IOException {
            if (!isPacked()) pack();
            out.writeInt(code);
            out.writeInt(size);
            out.write(data);
        }

        @Override public void writeExternal (ObjectOutput out) throws IOException {
            writeExternal((DataOutput)out);
        }

        /**
         * Returns the socket whose log and error handling this message uses.
         */
        public CLSSocketIPC getSocket () {
            return CLSSocketIPC.this;
        }
    }
}
