/*
 * Saves a list of strings as one delimited line in a temporary file and reads it back, checking
 * that the delimiter is taken literally and that empty fields survive.
 */
package com.calrolia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OneLineCsvFileTest
{
	static List<String> roundTrip(String delimiter, List<String> saved) throws Exception
	{
		OneLineCsvFile csv = new OneLineCsvFile(File.createTempFile("line", ".csv").getPath(), delimiter, null);
		assertTrue(csv.save(saved));
		// The list starts with a leftover entry, so the equality checks also prove that read
		// replaces the list's contents rather than appending to them.
		List<String> read = new ArrayList<String>(Arrays.asList("stale"));
		assertTrue(csv.read(read));
		return read;
	}

	@Test
	public void savedListIsReadBack() throws Exception
	{
		assertEquals(Arrays.asList("a", "b", "c"), roundTrip(";", Arrays.asList("a", "b", "c")));
	}

	@Test
	public void delimiterIsLiteralAndEmptyFieldsStay() throws Exception
	{
		List<String> saved = Arrays.asList("a", "b", "", "");
		assertEquals(saved, roundTrip(",", saved));
		// "|" and "." are special characters in regular expressions, and used as patterns they
		// would split at every position, so these cases fail unless the delimiter is matched
		// literally.
		assertEquals(saved, roundTrip("|", saved));
		assertEquals(saved, roundTrip(".", saved));
		// A leading empty field must survive, just as the trailing ones above do.
		assertEquals(Arrays.asList("", "x"), roundTrip(",", Arrays.asList("", "x")));
	}
}
