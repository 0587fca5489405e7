package com.calrolia.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Subclasses take over their encoding by overriding serializeObject or deserializeObject to return
 * true. False falls back to default field serialization.
 */
public class CLSSerializable implements Serializable {

    /**
     * Returns null rather than throwing if encoding fails.
     */
    public byte[] serialize () {
        try {
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(sink);
            out.writeObject(this);
            out.close();
            return sink.toByteArray();
        } catch (IOException ioe) {
            return null;
        }
    }

    protected boolean serializeObject (ObjectOutputStream out) throws IOException {
        return false;
    }

    protected boolean deserializeObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
        return false;
    }

    private void writeObject (ObjectOutputStream out) throws IOException {
        if (!serializeObject(out)) out.defaultWriteObject();
    }

    private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
        if (!deserializeObject(in)) in.defaultReadObject();
    }

    /**
     * Returns null for null or empty data and for objects that are not CLSSerializable.
     */
    public static CLSSerializable deserialize (byte[] data) throws IOException, ClassNotFoundException {
        if (data == null || data.length == 0) return null;
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        Object obj = in.readObject();
        if (obj instanceof CLSSerializable) return (CLSSerializable)obj;
        else return null;
    }
}
