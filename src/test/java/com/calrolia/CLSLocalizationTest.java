/*
 * Checks that the string resources are loaded, that the application title resolves, and that an
 * unknown key yields a text starting "<unknown-resource:" followed by the key.
 */
package com.calrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CLSLocalizationTest
{
	@Test
	public void titleIsLoadedAndMissingKeyIsMarked()
	{
		assertTrue(CLSLocalization.isLoaded());
		assertEquals("Desktop Application", CLSLocalization.getString(CLSLocalization.APPLICATION_TITLE));
		assertFalse(CLSLocalization.hasResource("no.such.key"));
		assertTrue(CLSLocalization.getString("no.such.key").startsWith("<unknown-resource:no.such.key"));
	}
}
