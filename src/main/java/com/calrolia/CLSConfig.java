package com.calrolia;

import com.calrolia.logging.CLSLogLevel;
import com.calrolia.util.CLSStringUtils;
import com.calrolia.util.CLSTypeUtils;
import com.calrolia.util.CLSUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class CLSConfig
{
	// List of common parameters
	public static final String PROPERTY_LOCAL_XMLRPC_PORT = "agent_local_port";
	public static final String PROPERTY_TRACE_LEVEL = "trace_level";
	public static final String PROPERTY_CONNECTION_BROKER_ADDRESS = "connection_broker_address";
	public static final String PROPERTY_CONNECTION_BROKER_AUTO_DISCOVERY = "connection_broker_auto_discovery";
	public static final String PROPERTY_SSO_DESKTOP = "sso_desktop";
	public static final String PROPERTY_VNC_SHELL = "vnc_shell";
	
	private File configFile = null;
	private final Properties cfg;
	/**
	 * Values as they were read from the configuration file. save(file, true) compares against them
	 * to decide which keys have changed.
	 */
	private final Map<String, String> sharedValues;
	/**
	 * Defaults are only used when setProperty() gets a null value. The getters never fall back to
	 * them, and hasProperty() ignores them.
	 */
	private final Map<String, String> defaultValues;
	private boolean loaded = false;

	/**
	 * One shared instance that each failed load or save overwrites. A later success does not clear
	 * it.
	 */
	private final CLSErrorInfo errorInfo = new CLSErrorInfo();


	public CLSConfig(File configFile)
	{
		this.configFile = configFile;
		this.cfg = new Properties();
		this.sharedValues = new HashMap<String, String>();
		this.defaultValues = new HashMap<String, String>();
		
		// installDefaults() is called from here through load(), so a subclass override runs before
		// that subclass's own field initializers and constructor body.
		load();
	}

	protected void installDefaults()
	{}

	public abstract String getDescription();
	
	public abstract CLSVersion getVersion();


	public void setTraceLevel(String level)
	{
		setProperty(PROPERTY_TRACE_LEVEL, level);
	}
	
	/**
	 * Return the current trace levels flag.
	 * 
	 * @param defaultFlags Flag value if not found in the configuration file.
	 * @return the current trace flags.
	 */
	public long getTraceLevel(long defaultFlags)
	{
		// The new key wins over the legacy ones, so an old "TraceLevel" entry only counts while
		// "trace_level" is absent.
		String traceLevel = getProperty (PROPERTY_TRACE_LEVEL, // new format
			   getProperty("TraceLevel", // legacy format
			   getProperty("TraceLevels", // older legacy format
		       null)));

		// Returns the default only when no value is set. If a value is set but every token is
		// unknown, the result is 0.
		if (traceLevel != null && !traceLevel.isEmpty())
		{
			long flags = 0;

			StringTokenizer stk = new StringTokenizer (traceLevel, ",");

			while (stk.hasMoreTokens())
			{
				String token = stk.nextToken();

				try
				{
					// Names match case-insensitively and unknown names are skipped, so
					// "error,info" gives ERROR|INFO. Tokens are not trimmed, so "error, info"
					// drops " info".
					CLSLogLevel level = CLSLogLevel.valueOf(token.toUpperCase());
					flags |= level.getFlag();
				}
				catch (IllegalArgumentException iae)
				{
				}
			}

			return flags;
		}
		else
		{
			return defaultFlags;
		}
	}

	public int getLocalXmlRpcPort()
	{
		// Resolved as "agent_local_port", then the legacy "AgentLocalServerPort", then 7730.
		return getIntProperty(PROPERTY_LOCAL_XMLRPC_PORT, // new format 
			   getIntProperty("AgentLocalServerPort",  // legacy format
		       CLSDefines.DEFAULT_LOCAL_XMLRPC_PORT
			));
	}

	/**
	 * 
	 * @return The first broker address in the list of broker addresses to connect to.
	 */
	public String getBrokerAddress()
	{
		List<String> addressList = getBrokerAddressList();
		return addressList == null || addressList.size() < 1 ? "" : addressList.get(0);
	}

	public void setBrokerAddress(String address)
	{
		setBrokerAddressListPlain(address);
	}

	/**
	 * 
	 * @return a list of broker addresses to connect to.
	 */
	public List<String> getBrokerAddressList()
	{
		// Spaces count as separators too, so "a b,c" gives [a, b, c]. Two separators in a row
		// produce an empty entry in between.
		String addressList = getBrokerAddressListPlain().replace(' ', ',');
		// A value shorter than 2 characters, including an empty one, yields an empty list. Both
		// branches return a new LinkedList that the caller may modify.
		return addressList.length() < 2 
		         ? new LinkedList<>()
		         : new LinkedList<>(Arrays.asList(addressList.split(",")));
	}
	
	public String getBrokerAddressListPlain()
	{
		return getProperty(PROPERTY_CONNECTION_BROKER_ADDRESS, "").trim();
	}
	
	public void setBrokerAddressList(List<String> addressList)
	{
		setBrokerAddressListPlain(CLSStringUtils.join(addressList, ","));
	}
	
	public void setBrokerAddressListPlain(String addresses)
	{
		setProperty(PROPERTY_CONNECTION_BROKER_ADDRESS, addresses);
	}

	/**
	 * 
	 * @return true if the client is configured to attempt auto detection of the
	 *         broker address.
	 */
	public boolean isAutoDetectEnabled()
	{
		return getBooleanProperty(PROPERTY_CONNECTION_BROKER_AUTO_DISCOVERY, true);
			
	}

	public void setAutoDetectEnabled(boolean bEnabled)
	{
		setBooleanProperty (PROPERTY_CONNECTION_BROKER_AUTO_DISCOVERY, bEnabled);
	}

	/**
	 * 
	 * @return The Single Sign On (SSO) settings for the desktop session.
	 * <p>The default is 'auto'.</p>
	 */
	public String getSsoDesktop()
	{
		return getProperty(PROPERTY_SSO_DESKTOP, "auto");
	}

	/**
	 * 
	 * @return The command stored in the <B>vnc_shell</B> property, or an empty
	 *         string if no command is defined.
	 */
	public String getVncShell()
	{
		return getProperty (PROPERTY_VNC_SHELL, "");
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public CLSErrorInfo getLastError()
	{
		return errorInfo;
	}

	public File getConfigurationFile()
	{
		return configFile;
	}
	
	protected boolean CanWrite()
	{ 
		return configFile.canWrite();
	}

	public boolean hasProperty(String key)
	{
		return cfg.containsKey(key);
	}

	public String getProperty(String key, String default_value)
	{
		return cfg.getProperty(key, default_value);
	}

	public String getProperty(String key)
	{
		return cfg.getProperty(key);
	}

	public void setProperty(String key, String value)
	{
		// A null value resets the key to its registered default, or removes the key if it has
		// none.
		String valueDefault = defaultValues.get(key);
		
		if(value == null)
		{
			if(valueDefault == null)
			{
				cfg.remove(key);
				return;
			}
			
			// reset to default value if no value is provided
			value = valueDefault;
		}
		else
		{
			String valueCurrent = cfg.getProperty(key);
			// If the key has no value and the new one is empty, we don't change anything
			// If the key has an value and it is the same as the new one, we don't change anything
			if( valueCurrent != null && valueCurrent.compareTo(value) == 0 ||
				valueCurrent == null && value.isEmpty())
				return;
		}

		cfg.setProperty(key, value);
	}

	/**
	 * Get an {@code int} property value. If the provided property does not exist then
	 * a default value is returned.
	 * @param key The property name.
	 * @param defaultValue The default value for the property, if not found.
	 * @return The property value as {@code int}.
	 */
	public int getIntProperty(String key, int defaultValue)
	{
		// An empty value is treated the same as a missing one. Text that cannot be parsed also
		// returns defaultValue, and nothing is logged.
		String strValue = cfg.getProperty(key, "");
		if (strValue.length() == 0)
			return defaultValue;

		try
		{
			return Integer.parseInt(strValue);
		}
		catch(NumberFormatException nfe)
		{}
		
		return defaultValue;
	}
	
	public void setIntProperty(String key, int value)
	{
		setProperty(key, Integer.toString(value));
	}
	
	/**
	 * Get an {@code float} property value. If the provided property does not exist then
	 * a default value is returned.
	 * @param key The property name.
	 * @param defaultValue The default value for the property, if not found.
	 * @return The property value as {@code float}, or the default value if failed.
	 */
	public float getFloatProperty(String key, float defaultValue)
	{
		String strValue = cfg.getProperty(key, "");
		if (strValue.length() == 0)
			return defaultValue;

		try
		{
			return Float.parseFloat(strValue);
		}
		catch(NumberFormatException nfe)
		{}
		
		return defaultValue;
	}

	public void setFloatProperty(String key, float value)
	{
		setProperty(key, Float.toString(value));
	}
	
	/**
	 * Get an {@code long} property value. If the provided property does not exist then
	 * a default value is returned.
	 * @param key The property name.
	 * @param defaultValue The default value for the property, if not found.
	 * @return The property value as {@code long}, or the default value if failed.
	 */
	public long getLongProperty(String key, long defaultValue)
	{
		String strValue = cfg.getProperty(key, "");
		if (strValue.length() == 0)
			return defaultValue;

		try
		{
			return Long.parseLong(strValue);
		}
		catch(NumberFormatException nfe)
		{}
		
		return defaultValue;
	}

	public void setLongProperty(String key, long value)
	{
		setProperty(key, Long.toString(value));
	}
	
	/**
	 * Get an {@code double} property value. If the provided property does not exist then
	 * a default value is returned.
	 * @param key The property name.
	 * @param defaultValue The default value for the property, if not found.
	 * @return The property value as {@code double}, or the default value if failed.
	 */
	public double getDoubleProperty(String key, double defaultValue)
	{
		String strValue = cfg.getProperty(key, "");
		if (strValue.length() == 0)
			return defaultValue;

		try
		{
			return Double.parseDouble(strValue);
		}
		catch(NumberFormatException nfe)
		{}
		
		return defaultValue;
	}

	public void setDoubleProperty(String key, double value)
	{
		setProperty(key, Double.toString(value));
	}
	
	/**
	 * Get an {@code boolean} property value. If the provided property does not exist then
	 * a default value is returned.
	 * @param key The property name.
	 * @param defaultValue The default value for the property, if not found.
	 * @return The property value as {@code boolean}, or the default value if failed.
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue)
	{
		String strValue = cfg.getProperty(key, "");
		if (strValue.length() == 0)
			return defaultValue;

		return CLSTypeUtils.coerceBoolean(strValue, defaultValue);
	}

	public void setBooleanProperty(String key, boolean value)
	{
		setProperty(key, value ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
	}

	/**
	 * Get an {@code Color} property value. If the provided property does not exist then
	 * a default value is returned.
	 * @param key The property name.
	 * @param defaultColor The default value for the property, if not found.
	 * @return The property value as {@code Color}, or the default value if failed.
	 */
	public Color getColorProperty(String key, Color defaultColor)
	{
		String strColor = getProperty(key);
		if (CLSStringUtils.isStringNullOrEmpty(strColor))
			return defaultColor;
		
		Color parsedColor = CLSUtils.extractColor(strColor);
		return parsedColor == null ? defaultColor : parsedColor;
	}

	/**
	 * Set a {@code Color} value as "(red,green,blue)".
	 * @param key The property identifier.
	 * @param value The value of the property.
	 */
	public void setColorProperty(String key, Color value)
	{
		// Only red, green and blue are stored, so alpha is lost when the value is read back.
		setProperty(key, "(" + value.getRed() + "," + value.getGreen() + "," + value.getBlue() + ")");
	}

	
	protected String removeProperty(String key)
	{
		return (String)cfg.remove(key);
	}

	protected void setDefault(String key, String defaultValue)
	{
		defaultValues.put(key, defaultValue);
	}
	
	protected void setDefaultInt(String key, int defaultValue)
	{
		defaultValues.put(key, Integer.toString(defaultValue));
	}
	
	protected void setDefaultLong(String key, long defaultValue)
	{
		defaultValues.put(key, Long.toString(defaultValue));
	}
	
	protected void setDefaultFloat(String key, float defaultValue)
	{
		defaultValues.put(key, Float.toString(defaultValue));
	}
	
	protected void setDefaultDouble(String key, double defaultValue)
	{
		defaultValues.put(key, Double.toString(defaultValue));
	}
	
	protected void setDefaultBoolean(String key, boolean defaultValue)
	{
		defaultValues.put(key, Boolean.toString(defaultValue));
	}

	protected void setDefaultColor(String key, Color defaultValue)
	{
		// stored in the same "(red,green,blue)" form as setColorProperty
		defaultValues.put(key, defaultValue == null ? null
			: "(" + defaultValue.getRed() + "," + defaultValue.getGreen() + "," + defaultValue.getBlue() + ")");
	}

	public String getContent()
	{
		return getContent(configFile);
	}

	public String getContent(File cfgFile)
	{
		if (!loaded)
			return "parameters have not been loaded";
		
		if (cfgFile == null)
			return "configuration file path not specified";

		if (cfgFile.exists() == false)
			return "file(" + cfgFile.getAbsolutePath() + ") not found, using default values";
		
		try
		(
			FileInputStream fis = new FileInputStream(cfgFile);
		)
		{			
			// The whole file is read in one read() call into a buffer sized from the file length.
			byte[] buffer = new byte[(int)cfgFile.length()];
			fis.read(buffer);
			return new String(buffer);
		}
		catch (IOException ioe)
		{
			return "Unable to load file data: " + ioe.getMessage();
		}
	}


	public boolean load()
	{
		// The defaults are reinstalled and the properties cleared first, so keys that were deleted
		// from the file do not survive a reload.
		defaultValues.clear();
		cfg.clear();
		sharedValues.clear();
		installDefaults();
		return load(configFile);
	}
	
	protected boolean load(File cfgFile)
	{
		loaded = false;

		// A missing file leaves loaded false with empty properties and does not set errorInfo.
		if (cfgFile.exists())
		{
			try
			{
				try
				(
					FileInputStream fis = new FileInputStream(cfgFile);
				)
				{
					cfg.load(fis);
				}

				loaded = true;
				
				// This is a reference comparison. Only loading the object's own file records the
				// values that change detection compares against.
				if (cfgFile == configFile)
				{
					Enumeration keys = cfg.keys();
					
					while (keys.hasMoreElements())
					{
						String key = (String)keys.nextElement();
						sharedValues.put(key, cfg.getProperty(key));
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				errorInfo.error = fnfe;
				errorInfo.errorText = "Unable to load configuration file(" + configFile + "), not found";
			}		
			catch (IOException ioe)
			{
				errorInfo.error = ioe;
				errorInfo.errorText = "Unable to load configuration, I/O Exception: " + ioe.getMessage();
			}
		}
		
		return loaded;
	}
	
	protected boolean canSave()
	{
		return true;
	}

	public boolean save()
	{
		return save(configFile, false);
	}

	protected boolean save(File cfgFile, boolean changesOnly)
	{
		// A null file means the loaded file, or a file of the same name in the installation
		// directory if nothing was loaded.
		if (loaded && cfgFile == null)
			cfgFile = configFile;

		if (cfgFile == null)
			cfgFile = new File(CLSDefines.INSTALLATION_DIRECTORY, configFile.getName());

		try
		{
			// Creates the parent directories so that saving to a fresh location works.
			if (!cfgFile.exists())
				cfgFile.getAbsoluteFile().getParentFile().mkdirs();

			try
			(
				FileOutputStream fos = new FileOutputStream(cfgFile);
			)
			{
				Properties saveProperties = new Properties();
				Enumeration keys = cfg.keys();

				while (keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					String value = cfg.getProperty(key);

					if (changesOnly)
					{
						// A key counts as changed when its value differs from the value read from
						// the file, so every changes-only save writes it again.
						if (sharedValues.containsKey(key))
						{
							String originalValue = sharedValues.get(key);

							if ((originalValue == null && value != null && !value.isEmpty()) ||
							      (originalValue != null && (value == null || !originalValue.contentEquals(value))))
							{
								// the value has changed, record it
								saveProperties.setProperty (key, value);
							}
						}
						else
						{
							// this is a new key
							saveProperties.setProperty (key, value);
						}
					}
					else
					{
						saveProperties.setProperty(key, value);
					}
				}

				saveProperties.store(fos, getDescription());
			}
			
			// After a successful save this object reads and writes the new file.
			configFile = cfgFile;
			loaded = true;

			return true;
		}
		catch (FileNotFoundException fnfe)
		{
			errorInfo.error = fnfe;
			errorInfo.errorText = "Unable to save configuration(" + cfgFile + "), file not found";
		}
		catch ( IOException | NullPointerException ioe)
		{
			errorInfo.error = ioe;
			errorInfo.errorText = "Unable to save configuration: " + ioe.getMessage();
		}

		return false;
	}
}
