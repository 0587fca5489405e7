package com.calrolia.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes primitive values to an output stream in a chosen byte order: big-endian like
 * java.io.DataOutputStream, or little-endian as native Windows structures expect.
 */
public class CLSDataOutputStream extends FilterOutputStream
{
	private final boolean bigEndian;
	
	public CLSDataOutputStream(OutputStream out, boolean bigEndian)
	{
		super(out);
		this.bigEndian = bigEndian;
	}
	
	public void writeShort(int v) throws IOException
	{
		writeBytes(v, 2);
	}
	
	public void writeChar(int v) throws IOException
	{
		writeBytes(v, 2);
	}
	
	public void writeInt(int v) throws IOException
	{
		writeBytes(v, 4);
	}
	
	/**
	 * Writes the low count bytes of v, most significant first when big-endian.
	 */
	private void writeBytes(int v, int count) throws IOException
	{
		for (int i = 0; i < count; i++)
		{
			int shift = bigEndian ? 8 * (count - 1 - i) : 8 * i;
			out.write((v >>> shift) & 0xFF);
		}
	}
}
