package com.calrolia.util;

import com.calrolia.io.CLSDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class represents time zone and daylight saving info, laid out like the Windows TIME_ZONE_INFORMATION structure.
 * Daylight saving rules are not filled in; only the names and biases are.
 */
public class CLSTimeZone 
{
    /**
     * The Windows SYSTEMTIME data structure.
     */
    public class SYSTEMTIME
    {
        /**
         * Fields follow the Windows SYSTEMTIME order, and writeToStream writes them in this same
         * order.
         */
        public short wYear = 0;
        public short wMonth = 0;
        public short wDayOfWeek = 0;
        public short wDay = 0;
        public short wHour = 0;
        public short wMinute = 0;
        public short wSecond = 0;
        public short wMilliseconds = 0;
        
        /**
         * Creates an empty SYSTEMTIME structure.
         */
        public SYSTEMTIME()
        {
        }
        
        /**
         * Each field takes the Calendar value narrowed to short, with the month moved to 1-12, the
         * day of week to 0-6 from Sunday and the hour taken from the 24-hour clock.
         */
        public SYSTEMTIME( Calendar cal )
        {
            wYear = (short) cal.get( Calendar.YEAR );
            wMonth = (short) ( cal.get( Calendar.MONTH ) + 1 );
            wDayOfWeek = (short) ( cal.get( Calendar.DAY_OF_WEEK ) - 1 );
            wDay = (short) cal.get( Calendar.DATE );
            
            wHour = (short) cal.get( Calendar.HOUR_OF_DAY );
            wMinute = (short) cal.get( Calendar.MINUTE );
            wSecond = (short) cal.get( Calendar.SECOND );
            wMilliseconds = (short) cal.get( Calendar.MILLISECOND );
        }
        
        /**
         * Copies field by field, so later changes to src do not affect this copy.
         */
        public SYSTEMTIME( SYSTEMTIME src )
        {
            if ( src == null )
                throw new IllegalArgumentException( "Cannot clone a null SYSTEMTIME object" );
            
            wYear = src.wYear;
            wMonth = src.wMonth;
            wDayOfWeek = src.wDayOfWeek;
            wDay = src.wDay;
            
            wHour = src.wHour;
            wMinute = src.wMinute;
            wSecond = src.wSecond;
            wMilliseconds = src.wMilliseconds;
        }
        
        /**
         * Writes the eight fields as shorts in declaration order; the order must match the native
         * layout.
         */
        public void writeToStream( CLSDataOutputStream out ) throws IOException
        {
            out.writeShort( wYear );
            out.writeShort( wMonth );
            out.writeShort( wDayOfWeek );
            out.writeShort( wDay );
            
            out.writeShort( wHour );
            out.writeShort( wMinute );
            out.writeShort( wSecond );
            out.writeShort( wMilliseconds );
        }
    }

    /**
     * The Windows TIME_ZONE_INFORMATION data structure.
     */
    public int Bias = 0;
    /**
     * Names are fixed at 32 chars, matching the native field width; shorter names are zero-padded.
     */
    public char[] StandardName = new char[32];
    public SYSTEMTIME StandardDate = new SYSTEMTIME();
    public int StandardBias = 0;
    public char[] DaylightName = new char[32];
    public SYSTEMTIME DaylightDate = new SYSTEMTIME();
    /**
     * Holds the negated DST saving in minutes, e.g. a 60 minute saving gives -60.
     */
    public int DaylightBias = 0;
    
    /**
     * Flag for caller code that needs to track whether the bias was adjusted for DST.
     */
    public boolean biasDSTAdjusted = false;
    
    /**
     *  Creates a TIME_ZONE_INFORMATION from the Java local time zone. 
     */
    public CLSTimeZone()
    {
        //  The Bias from GMT
        //  The local system time differs from the UTC time by Bias minutes.

        TimeZone tz = TimeZone.getDefault();
        
        // Converts the raw offset to minutes with the sign flipped, e.g. UTC+2 (7200000 ms) gives
        // Bias -120.
        Bias = 0 - (tz.getRawOffset() / (60*1000) );

        //  The two timezone names

        char[] displayName = tz.getDisplayName( false, TimeZone.LONG ).toCharArray();

        // Zeroing first makes any tail after a shorter name read as null chars.
        Arrays.fill( StandardName, (char) 0 );
        // Longer names are cut to 32 chars.
        System.arraycopy( displayName, 0, StandardName, 0, Math.min( StandardName.length, displayName.length ) );

        displayName = tz.getDisplayName( true, TimeZone.LONG ).toCharArray();

        Arrays.fill( DaylightName, (char) 0 );
        System.arraycopy( displayName, 0, DaylightName, 0, Math.min( DaylightName.length, displayName.length ) );

        //  Daylight saving details

        int dts = tz.getDSTSavings() / (60*1000);

        // Both transition dates stay all zero, so no DST switch rule is carried.
        StandardBias = 0;
        StandardDate = new SYSTEMTIME();

        // The saving is negated here, e.g. 60 minutes gives -60.
        DaylightBias = dts == 0 ? 0 : ( 0 - dts );
        DaylightDate = new SYSTEMTIME();
    }

    /**
     * Writes the structure into a byte array, little-endian style as the native layout expects.
     * 
     * @return The current object written into an array of bytes, or an empty array on error.
     */
    public byte[] toBytes()
    {
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            CLSDataOutputStream out = new CLSDataOutputStream( bout, false );
            
            // Write order must match TIME_ZONE_INFORMATION exactly.
            out.writeInt( Bias );
            // All 32 chars are always written, padding included, so later fields keep fixed
            // offsets.
            for ( int i=0; i< StandardName.length; i++ )
                out.writeChar( StandardName[ i ] );
            
            StandardDate.writeToStream( out );
            
            out.writeInt( StandardBias );
            for ( int i=0; i< DaylightName.length; i++ )
                out.writeChar( DaylightName[ i ] );
        
            DaylightDate.writeToStream( out );
            
            out.writeInt( DaylightBias );
            
            out.flush();
            out.close();
            return bout.toByteArray();
        }
        catch ( IOException ioe )
        {
            // Callers must treat an empty array as failure.
            return new byte[ 0 ];
        }
    }
}
