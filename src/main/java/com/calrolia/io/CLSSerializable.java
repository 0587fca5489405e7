package com.calrolia.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Subclasses take over their encoding by overriding serializeObject or deserializeObject to return
 * true. False falls back to default field serialization.
 */
public class CLSSerializable implements Serializable {

    /**
     * Besides CLSSerializable classes, the data may hold only java.lang, java.util and java.time
     * values; any other class is refused before it is built.
     */
    private static final ObjectInputFilter PLAIN_TYPES = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;java.time.*;!*");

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
     * Returns null for null or empty data and for objects that are not CLSSerializable. Data that
     * holds any other class throws InvalidClassException.
     */
    public static CLSSerializable deserialize (byte[] data) throws IOException, ClassNotFoundException {
        if (data == null || data.length == 0) return null;
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        in.setObjectInputFilter(info -> info.serialClass() != null && CLSSerializable.class.isAssignableFrom(info.serialClass()) ? ObjectInputFilter.Status.ALLOWED : PLAIN_TYPES.checkInput(info));
        Object obj = in.readObject();
        if (obj instanceof CLSSerializable) return (CLSSerializable)obj;
        else return null;
    }
}
