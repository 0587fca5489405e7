/*
 * Checks that CLSTimeZone writes the default zone as a 172-byte little-endian Windows-style
 * structure, and that SYSTEMTIME takes its fields from a Calendar.
 */
package com.calrolia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class CLSTimeZoneTest
{
	@Test
	public void toBytesWritesTheWindowsLayoutLittleEndian()
	{
		// The default zone is JVM-wide, so it is restored in finally for other tests.
		TimeZone saved = TimeZone.getDefault();
		TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
		TimeZone.setDefault(berlin);
		try
		{
			ByteBuffer bytes = ByteBuffer.wrap(new CLSTimeZone().toBytes()).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(172, bytes.capacity());
			// Berlin is UTC+1; the bias is minutes added to local time to reach UTC, so -60.
			assertEquals(-60, bytes.getInt(0));
			String name = berlin.getDisplayName(false, TimeZone.LONG);
			byte[] nameBytes = new byte[name.length() * 2];
			bytes.position(4);
			bytes.get(nameBytes);
			assertArrayEquals(name.getBytes(StandardCharsets.UTF_16LE), nameBytes);
			assertEquals(-60, bytes.getInt(168));
		}
		finally
		{
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void systemtimeTakesWindowsRanges()
	{
		CLSTimeZone.SYSTEMTIME time = new CLSTimeZone().new SYSTEMTIME(new GregorianCalendar(2024, Calendar.MARCH, 15, 14, 30, 5));
		// Month is 1-based (MARCH gives 3) and Sunday is day 0, so Friday 15 March gives 5.
		assertEquals("2024-3-15 dow 5 14:30:5", time.wYear + "-" + time.wMonth + "-" + time.wDay + " dow " + time.wDayOfWeek + " " + time.wHour + ":" + time.wMinute + ":" + time.wSecond);
	}
}
