/*
 * Checks that a CLSConfig subclass writes typed values to a properties file and reads them back
 * through a fresh instance on the same file. It also checks that defaults from installDefaults
 * fill in a key set to null, that a TraceLevel list of level names turns into OR-ed CLSLog flags,
 * and that a change saved alone to a second file is still there after a later save.
 */
package com.calrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrolia.logging.CLSLog;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class CLSConfigTest
{
	/** A caller's configuration, as the library expects it to be subclassed. */
	static class AppConfig extends CLSConfig
	{
		AppConfig(File file)
		{
			super(file);
		}

		@Override
		protected void installDefaults()
		{
			setDefaultInt("retries", 3);
		}

		@Override
		public String getDescription()
		{
			return "test settings";
		}

		@Override
		public CLSVersion getVersion()
		{
			return new CLSVersion("1.0");
		}
	}

	@Test
	public void typedValuesSurviveSaveAndLoad() throws Exception
	{
		// The "new/folder" part does not exist yet, so the save at the end of this block is
		// expected to create the missing folders.
		File file = new File(Files.createTempDirectory("cfg").toFile(), "new/folder/app.properties");
		AppConfig config = new AppConfig(file);
		// The file does not exist before the first save, so nothing can have been loaded.
		assertFalse(config.isLoaded());
		config.setIntProperty("count", 7);
		config.setBooleanProperty("flag", true);
		config.setDoubleProperty("ratio", 0.5);
		config.setColorProperty("colour", new Color(255, 128, 0));
		config.setBrokerAddressList(Arrays.asList("b1.example.test", "b2.example.test"));
		// Setting null removes the caller's value; the reloaded copy is expected to return 3 from
		// installDefaults, not the 0 passed as fallback.
		config.setProperty("retries", null);
		assertTrue(config.save());

		// The constructor is expected to load the file by itself, since no load call comes before
		// isLoaded.
		AppConfig loaded = new AppConfig(file);
		assertTrue(loaded.isLoaded());
		assertEquals(7, loaded.getIntProperty("count", 0));
		assertTrue(loaded.getBooleanProperty("flag", false));
		assertEquals(0.5, loaded.getDoubleProperty("ratio", 0), 0);
		assertEquals(new Color(255, 128, 0), loaded.getColorProperty("colour", Color.BLACK));
		assertEquals(Arrays.asList("b1.example.test", "b2.example.test"), loaded.getBrokerAddressList());
		assertEquals("b1.example.test", loaded.getBrokerAddress());
		assertEquals(3, loaded.getIntProperty("retries", 0));
		assertEquals(9, loaded.getIntProperty("missing", 9));

		// The file is replaced behind the config's back, so only an explicit load sees
		// "error,info", which becomes LSLOG_ERROR | LSLOG_INFO.
		Files.write(file.toPath(), "TraceLevel=error,info\n".getBytes("UTF-8"));
		assertTrue(loaded.load());
		assertEquals(CLSLog.LSLOG_ERROR | CLSLog.LSLOG_INFO, loaded.getTraceLevel(0));
		loaded.setTraceLevel("warn");
		assertEquals(CLSLog.LSLOG_WARN, loaded.getTraceLevel(0));

		// A change saved alone stays in the saved file when it is saved again.
		File changes = new File(file.getParentFile(), "changes.properties");
		loaded.setProperty("TraceLevel", "info");
		assertTrue(loaded.save(changes, true));
		assertTrue(loaded.save(null, true));
		// A fresh AppConfig on the changes file reads it independently of the one that saved it.
		assertEquals("info", new AppConfig(changes).getProperty("TraceLevel", null));
	}
}
