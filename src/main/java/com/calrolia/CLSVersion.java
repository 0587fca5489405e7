/*
 * Holds a version of up to four numeric parts (major, minor, build, revision), each -1 when
 * unknown, parses it from text split on dots, underscores or hyphens, and orders versions part by
 * part from the major down.
 */
package com.calrolia;

import com.calrolia.util.CLSStringUtils;

public final class CLSVersion implements Comparable<CLSVersion>
{
    /**
     * All parts -1 and no base string, so toString on it returns null.
     */
    public static final CLSVersion	UNKNOWN = new CLSVersion(-1, -1, -1, -1);
    
	public int			maj = -1;
	public int			min = -1;
	public int			build = -1;
	public int			rev = -1;
	
	/**
	 * Text last given to set(String), returned by getBaseString; null after the numeric
	 * constructors.
	 */
	private String		originalStr;
	
	public CLSVersion()
	{
	}
	
	public CLSVersion(int maj, int min, int build, int rev)
	{
		this.maj = maj;
		this.min = min;
		this.build = build;
		this.rev = rev;
	}
	
	public CLSVersion(String ver)
	{
		set(ver);
	}
	
	public boolean set(CLSVersion ver)
	{
		if (ver == null)
			return false;
		
		this.originalStr = ver.originalStr;
		this.maj = ver.maj;
		this.min = ver.min;
		this.build = ver.build;
		this.rev = ver.rev;

		return true;
	}
	
	public boolean set(String ver)
	{
		if ((ver == null) || ver.isEmpty())
			return false;

		this.originalStr = ver;
		// Parts the new text does not give are not kept from the previous version.
		maj = min = build = rev = -1;

		try
		{
			// Splits on '.', '_' or '-' and reads up to four numeric parts.
			String[] value = ver.split("\\.|\\_|\\-");
			for (int i = 0; (i < value.length) && (i <= 3); i++)
			{
				if (i == 0)
				{
					maj = Integer.parseInt(value[i].trim());
				}
				else if (i == 1)
				{
					min = Integer.parseInt(value[i].trim());
				}
				else if (i == 2)
				{
					build = Integer.parseInt(value[i].trim());
				}
				else if (i == 3)
				{
					rev = Integer.parseInt(value[i].trim());
				}
			}
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}

		if ((maj != -1) && (min != -1))
		{
			if (build == -1)
				build = 0;

			if (rev == -1)
				rev = 0;
		}

		return true;
	}
	
	public boolean setByUsingRegexp(String text, String regexp)
	{
		return this.set(CLSStringUtils.substringByRegexp(text, regexp));
	}
	
	public String getBaseString()
	{
		return originalStr;
	}
	
	/**
	 * "1.2" passes after defaulting; "7" does not.
	 */
	public boolean isValid()
	{
		return (maj != -1) && (min != -1) && (build != -1) && (rev != -1);
	}
	
	public String toString(int nParts)
	{
		if (this == UNKNOWN)
			return originalStr;
		
		StringBuilder buf = new StringBuilder();
		
		if (nParts > 0)
			buf.append(maj);
		
		if (nParts > 1)
		{
			buf.append('.');
			buf.append(min);
		}
		
		if (nParts > 2)
		{
			buf.append('.');
			buf.append(build);
		}
		
		if (nParts > 3)
		{
			buf.append('.');
			buf.append(rev);
		}
		
		return buf.toString();
	}
	
	@Override
	public String toString()
	{
		return toString(4);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if ((obj == null) || !(obj instanceof CLSVersion))
			return false;
		
		CLSVersion ver = (CLSVersion)obj;

		return ((maj == ver.maj) && (min == ver.min) && (build == ver.build) && (rev == ver.rev));
	}
	
    @Override
    public int hashCode()
    {
        return (maj * 100000) + (min * 1000) + (build * 10) + (rev);
    }

	/**
	 * A null argument sorts below any version, and an unknown part of -1 sorts below 0.
	 */
	@Override
	public int compareTo(CLSVersion version)
	{
		if (version == null)
			return 1;
		
		if (maj > version.maj)
			return 1;
		else if (version.maj > maj)
			return -1;

		if (min > version.min)
			return 1;
		else if (version.min > min)
			return -1;

		if (build > version.build)
			return 1;
		else if (version.build > build)
			return -1;

		if (rev > version.rev)
			return 1;
		else if (version.rev > rev)
			return -1;

		return 0;
	}
	
	/**
	 * Text that fails to parse compares by the parts read before the failure, the rest being -1.
	 */
	public int compareTo(String version)
	{
		CLSVersion ver = new CLSVersion(version);
		return compareTo(ver);
	}
}
