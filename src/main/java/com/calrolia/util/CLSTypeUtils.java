/*
 * Static helpers that read loosely typed values. coerceBoolean turns Booleans, Numbers and a small
 * table of strings into a boolean, falling back to a caller default. The is* checks report whether
 * a string parses as a given numeric type. The string table is filled once in the static
 * initializer before any method can use it, and is only read afterwards.
 */
package com.calrolia.util;

import java.util.HashMap;

public class CLSTypeUtils
{
    //******************************************************************************************************************************
    //  Defaults
    
    public static final boolean DEFAULT_BOOLEAN_VALUE = false;

    //******************************************************************************************************************************
    //  Variables
    
    // Maps lower-case strings to their boolean meaning
    private static final HashMap<String, Boolean> stringToBoolMap = new HashMap<>();

    //******************************************************************************************************************************
    //  Initializer
    static 
    {
        initDefaults();
    }
    
    //******************************************************************************************************************************
    //  Private methods - setters
    
    @SuppressWarnings( "unchecked" )
    private static void initDefaults()
    {
        // Keys are stored lower-case because coerceBoolean lower-cases its input before the
        // lookup, so "YES" and "Yes" both match "yes".
        mapKeys( stringToBoolMap, Boolean.TRUE, "1", "true", "yes" );
        mapKeys( stringToBoolMap, Boolean.FALSE, "0", "false", "no" );
    }
    
    @SuppressWarnings( "unchecked" )
    private static void mapKeys( @SuppressWarnings( "rawtypes" ) HashMap map, Object value, Object ... keys )
    {
        // Each key is put with the same value; a key given twice keeps the value of the later put.
        for ( var key : keys )
            map.put( key, value );
    }
    
    //******************************************************************************************************************************
    //  Public methods - getters
    public static boolean coerceBoolean( Object value, boolean bDefaultValue )
    {
        if ( value == null )
            return bDefaultValue;
        
        if ( value instanceof Boolean )
            return (boolean) value;
        
        // intValue truncates before the test, so 0.5 becomes 0 and gives false, while -2 gives
        // true.
        if ( value instanceof Number )
            return ( (Number) value ).intValue() != 0;
        
        if ( value instanceof String )
        {
            Boolean bValue = stringToBoolMap.get( ( (String) value ).toLowerCase() );
            
            // Strings outside the table, such as "on" or "", get the caller's default rather than
            // false.
            if ( bValue == null )
                return bDefaultValue;
            else
                return bValue;
        }

        // Any other type, a Character for example, also gets the default.
        return bDefaultValue;
    }
    
    //******************************************************************************************************************************
    //  Public static methods
    
    public static boolean isDouble( String str )
    {
        if ( str == null || str.length() == 0 )
            return false;

        try
        {
            // parseDouble trims surrounding whitespace and accepts forms like "1e3", "NaN" and
            // "Infinity", so all of these count as doubles.
            Double.parseDouble( str );
            return true;
        }
        catch ( NumberFormatException nfe )
        {
        }

        return false;
    }

    public static boolean isLong( String str )
    {
        if ( str == null || str.length() == 0 )
            return false;

        try
        {
            Long.parseLong( str );
            return true;
        }
        catch ( NumberFormatException nfe )
        {
        }

        return false;
    }

    public static boolean isInteger( String str )
    {
        if ( str == null || str.length() == 0 )
            return false;

        try
        {
            Integer.parseInt( str );
            return true;
        }
        catch ( NumberFormatException nfe )
        {
        }

        return false;
    }

    public static boolean isByte( String str )
    {
        if ( str == null || str.length() == 0 )
            return false;

        try
        {
            // The parse enforces the range, so "127" passes and "128" fails for a byte; the int
            // and long checks above work the same way.
            Byte.parseByte( str );
            return true;
        }
        catch ( NumberFormatException nfe )
        {
        }

        return false;
    }

    public static boolean isNumeric( String str )
    {
        // Because this delegates to isDouble, any string Double accepts counts as numeric, "NaN"
        // included.
        return isDouble( str );
    }

    // ------------------------------------------------------------------------

    public static boolean isAddressPart(String str)
    {
        if (str == null || str.length() == 0)
            return false;

        try
        {
            int b = Integer.parseInt(str);

            // One decimal octet: "255" passes, while "256" and "-1" fail; parseInt also takes a
            // leading plus, so "+7" passes.
            return b >= 0 && b <= 255;
        }
        catch (NumberFormatException nfe)
        {
        }

        return false;
    }
}
