/*
 * Checks that a CLSSerializable subclass survives serialize and deserialize, transient data
 * included through its hooks. It also checks that empty input gives null and that a serialized
 * object of another class is refused with InvalidClassException.
 */
package com.calrolia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class CLSSerializableTest
{
	/**
	 * x goes through default serialization; label is transient, so it survives only because the
	 * two hooks write and read it.
	 */
	static class Point extends CLSSerializable
	{
		int x;
		transient String label;

		@Override
		protected boolean serializeObject(ObjectOutputStream out) throws IOException
		{
			out.writeUTF(label);
			return true;
		}

		@Override
		protected boolean deserializeObject(ObjectInputStream in) throws IOException
		{
			label = in.readUTF();
			return true;
		}
	}

	@Test
	public void objectTurnsIntoBytesAndBack() throws Exception
	{
		Point point = new Point();
		point.x = 4;
		point.label = "corner";
		Point copy = (Point) CLSSerializable.deserialize(point.serialize());
		assertEquals(4, copy.x);
		assertEquals("corner", copy.label);
		// Empty input gives null rather than an exception.
		assertNull(CLSSerializable.deserialize(new byte[0]));
	}

	@Test(expected = InvalidClassException.class)
	public void foreignClassesAreRefusedBeforeTheyAreBuilt() throws Exception
	{
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(sink))
		{
			// File is serializable but not a CLSSerializable, so deserialize is expected to refuse
			// it with InvalidClassException.
			out.writeObject(new File("x"));
		}
		CLSSerializable.deserialize(sink.toByteArray());
	}
}
