/*
 * Checks the short and verbose text of CLSErrorInfo and its clear, and the cause, metadata and
 * message handling of CLSException.
 */
package com.calrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class CLSErrorInfoTest
{
	@Test
	public void errorRecordAndExceptionCarryTheirData()
	{
		IOException io = new IOException("x");
		CLSErrorInfo info = new CLSErrorInfo(io, 5, "Login failed");
		// The short form joins message, code and cause as "caused by:"; the verbose form below
		// writes "caused by" with no colon and then the stack trace.
		assertEquals("Login failed, error 5, caused by: java.io.IOException: x", info.toString());
		assertTrue(info.toVerboseString().startsWith("Login failed, error 5, caused by java.io.IOException: x: \njava.io.IOException: x\n\tat "));
		info.clear();
		assertTrue(info.isEmpty());

		CLSException ex = new CLSException("outer", io);
		assertSame(io, ex.getCause());
		assertFalse(ex.hasMetaData());
		assertTrue(ex.setMetaData("user", "bob"));
		// With false as third argument an existing key is not overwritten, so "bob" stays.
		assertFalse(ex.setMetaData("user", "eve", false));
		assertEquals("bob", ex.getMetaData("user"));
		// Wrapping only a cause takes over its message and its stack trace.
		CLSException wrapped = new CLSException(io);
		assertEquals("x", wrapped.getMessage());
		assertEquals(io.getStackTrace()[0], wrapped.getStackTrace()[0]);
	}
}
