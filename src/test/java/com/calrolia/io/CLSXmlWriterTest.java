/*
 * Builds a small XML tree with CLSXmlWriter, saves it with and without a password, and reads it
 * back through path lookups, attributes, node deletion and text replacement. Elements added
 * without a parent land under the first element added, which is why "/settings/user" and
 * "/root/item" resolve.
 */
package com.calrolia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Element;

public class CLSXmlWriterTest
{
	@Test
	public void documentIsSavedEncryptedAndReadBack() throws Exception
	{
		CLSXmlWriter xml = new CLSXmlWriter(null);
		xml.addElement("settings");
		Element user = xml.addElement("user", "alice");
		xml.addAttribute(user, "id", "7");
		xml.addElement("port", "4172", user);
		File file = File.createTempFile("doc", ".xml");
		assertTrue(xml.writeFile(file, "secret"));
		// Decoded as ISO-8859-1 so every byte of the encrypted file becomes exactly one character,
		// and the search cannot be upset by byte sequences that are invalid in other charsets.
		assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("alice"));

		CLSXmlWriter read = new CLSXmlWriter(null);
		assertTrue(read.readFile(file, "secret"));
		assertEquals("4172", read.getNodeValue("/settings/user/port"));
		assertEquals("7", read.getAttributeVlaue("/settings/user", "id"));
		assertFalse(new CLSXmlWriter(null).readFile(file, "wrong"));

		assertTrue(xml.writeFile(file));
		CLSXmlWriter plain = new CLSXmlWriter(null);
		assertTrue(plain.readFile(file));
		// The expected value shows that the lookup joins the element's own text with its child's
		// text.
		assertEquals("alice4172", plain.getNodeValue("/settings/user"));
		assertTrue(plain.deleteNode("/settings/user/port"));
		assertNull(plain.getNode("/settings/user/port"));
	}

	@Test
	public void setElementValueReplacesTheText()
	{
		CLSXmlWriter xml = new CLSXmlWriter(null);
		xml.addElement("root");
		Element item = xml.addElement("item");
		xml.setElementValue(item, "v1");
		xml.setElementValue(item, "v2");
		assertEquals("v2", xml.getNodeValue("/root/item"));
		xml.addElement("child", "c", item);
		xml.setElementValue(item, "v3");
		// The child's text stays and comes before the replaced value.
		assertEquals("cv3", xml.getNodeValue("/root/item"));
	}
}
