/*
 * Checks that CLSVersion parses version strings into four numbers, prints and compares them, and
 * refuses text that is not numeric.
 */
package com.calrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CLSVersionTest
{
	@Test
	public void parsesAndOrdersVersions()
	{
		// "-" and "_" count as separators and only four parts are kept, so the fifth part 9 is
		// dropped.
		CLSVersion version = new CLSVersion("3.2-7_1.9");
		assertEquals("3.2.7.1", version.toString());
		assertTrue(version.isValid());
		// toString(2) prints only the first two of the four parts.
		assertEquals("3.2", new CLSVersion("3.2").toString(2));
		assertTrue(new CLSVersion(Version.LSC_VERSION).compareTo(new CLSVersion(Version.LSA_VERSION)) > 0);
		// Parts compare as numbers, so 10 ranks above 9.
		assertTrue(new CLSVersion("1.10").compareTo(new CLSVersion("1.9")) > 0);
		assertEquals(0, new CLSVersion("2.0").compareTo(new CLSVersion(2, 0, 0, 0)));
		assertFalse(new CLSVersion().set("x.1"));
	}

	@Test
	public void setReplacesThePreviousVersion()
	{
		CLSVersion version = new CLSVersion("1.2.3.4");
		assertTrue(version.set("5.6"));
		assertEquals(new CLSVersion("5.6"), version);
		// set replaces all four parts: the old 3 and 4 become 0 rather than staying.
		assertEquals("5.6.0.0", version.toString());
	}
}
