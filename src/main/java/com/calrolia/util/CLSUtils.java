/*
 * Static helpers for formatting the current time, bit masks, Deflate compression, emptiness and
 * boolean checks, and colour parsing. They also create random identifiers, wrap text for HTML,
 * build a power-off or reboot command, read and write whole files as text, split "name@domain"
 * strings and ask CLSProcess for a user's home directory. The two date formatters and the located
 * shutdown executable are static state. The formatters are used only inside methods synchronized
 * on the class, and once the shutdown path is found it is reused by later calls.
 */
package com.calrolia.util;

import com.calrolia.CLSOperatingSystem;
import com.calrolia.CLSProcess;
import com.calrolia.logging.GLog;

import java.awt.Color;
import java.awt.SystemColor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.Deflater;

public class CLSUtils
{
    //******************************************************************************************************************************
    //  Variables
    private static String shutdownFilename = null;
    /**
     * 1 selects systemctl arguments and 2 selects shutdown arguments; it is set together with
     * shutdownFilename during the first lookup.
     */
    private static int shutdownCommandOption = 1;
    
    private static final SimpleDateFormat utcDateFormatter;
    private static final SimpleDateFormat localDateFormatter;
    
    //******************************************************************************************************************************
    //  Initializer
    static
    {
        utcDateFormatter = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" );
        // The UTC formatter is pinned to UTC, while the local one keeps the default time zone it
        // was created with.
        utcDateFormatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        
        localDateFormatter = new SimpleDateFormat( "HH:mm" );
    }

    //******************************************************************************************************************************
    //  Public static methods
    public static synchronized String getUTCDateTime()
    {
        // SimpleDateFormat keeps mutable state, so both getters are synchronized on the class and
        // share that one lock.
        return utcDateFormatter.format( new Date() ) + " UTC";
    }
    
    public static synchronized String getLocalTime()
    {
        return localDateFormatter.format( new Date() );
    }
    
    public static long setBit( long bitIndex )
    {
        // Returns a one-bit mask: for example, 3 gives 8 (binary 1000), and a negative index gives
        // 0.
        return bitIndex < 0 ? 0 : 1L << bitIndex;
    }
    
    public static byte[] compress( byte[] data ) throws IOException
    {
        Deflater deflater = null;
        ByteArrayOutputStream outputStream = null;
        
        try
        {
            deflater = new Deflater();
            deflater.setInput( data );
        
            // The input length is only an initial size; the stream grows if the compressed output
            // is larger.
            outputStream = new ByteArrayOutputStream( data.length );
         
            // finish has to come before the loop, or deflate keeps waiting for more input and
            // finished never becomes true.
            deflater.finish();
            byte[] buffer = new byte[ 1024 ];
            
            while ( ! deflater.finished() )
            {
               int count = deflater.deflate( buffer ); // number of compressed bytes written to buffer
               outputStream.write( buffer, 0, count );   
            }

            return outputStream.toByteArray();
        }
        finally
        {
            if ( outputStream != null )
                outputStream.close();
            
            // end releases the native zlib memory held by the Deflater, whether compression
            // succeeded or threw.
            if ( deflater != null )
                deflater.end();
        }
    }
    
    public static boolean isNullOrEmpty( Object obj )
    {
        if ( obj == null )
            return true;
        
        if ( obj instanceof String )
        {
            return CLSStringUtils.isStringNullOrEmpty( (String) obj );
        }
        else if ( obj instanceof Number )
        {
            // Any number equal to zero counts as empty, so 0, 0L and -0.0 do; NaN does not, since
            // NaN == 0 is false.
            return ( (Number) obj ).doubleValue() == 0;
        } 
        
        return false;
    }
    
    public static Color extractColor( String strColor )
    {
        if ( strColor == null || strColor.length() == 0 )
            return null;
        
        int red;
        int green;
        int blue;
        
        strColor = strColor.trim();
        
        char ch = strColor.charAt( 0 );
        
        // One optional bracket of any of the three kinds is stripped from each end, and the two
        // need not match, so "(255, 0, 0]" and "255,0,0" both give pure red.
        if ( ch=='(' || ch=='[' || ch=='{' )
            strColor = strColor.substring( 1 );
            
        ch = strColor.charAt( strColor.length() - 1 );
        
        if ( ch==')' || ch==']' || ch=='}' )
            strColor = strColor.substring( 0, strColor.length()-1 );
            
        StringTokenizer stk = new StringTokenizer( strColor, "," );
        
        // Fewer than three comma-separated parts means no colour, and any parts after the third
        // are ignored.
        if ( stk.countTokens() < 3 )
            return null;
        
        try
        {
            red = Integer.parseInt( stk.nextToken().trim() );
            green = Integer.parseInt( stk.nextToken().trim() );
            blue = Integer.parseInt( stk.nextToken().trim() );
            
            return new Color( red, green, blue );
        }
        catch ( NumberFormatException nfe )
        {
            // A part that is not an integer gives the system window colour, while too few parts
            // give null.
            return SystemColor.window;
        }
    }
    
    private static final Object[][] BOOLEAN_STRING_VALUES =
    {
        {"1", true},
        {"true", true},
        {"yes", true},

        {"0", false},
        {"false", false},
        {"no", false}
    };
    
    public static Boolean coerceBoolean( String str )
    {
        if ( CLSStringUtils.isStringNullOrEmpty( str ) )
            return null;
        
        // Matching ignores case; unlike CLSTypeUtils.coerceBoolean, an unmatched or empty string
        // gives null rather than a default.
        for (Object[] pair : BOOLEAN_STRING_VALUES)
            if ( ( (String) pair[0] ).equalsIgnoreCase( str ) )
                return (Boolean) pair[1];
        
        return null;
    }
    
    // ------------------------------------------------------------------------

    public static String generateUUID()
    {
        String uuid = UUID.randomUUID().toString().toUpperCase();

        // Removing the dashes leaves 32 upper-case hex digits.
        return uuid.replaceAll("-", "");
    }
    
    // ------------------------------------------------------------------------

    public static String generateAndTrimUUID(int length)
    {
        String uuid = UUID.randomUUID().toString().toUpperCase();

        uuid = uuid.replaceAll("-", "");

        // Keeps the last length characters of the 32; length must lie between 0 and 32 or
        // substring throws.
        uuid = uuid.substring(uuid.length() - length);

        return uuid;
    }
    
    // ------------------------------------------------------------------------

    /**
     * Wraps text into HTML. Introduces line breaks when lines are longer than
     * maxLineLength characters.
     *
     * @param text Input text to split/ wrap.
     * @param maxLineLength Maximum number of characters on a line after
     * wrapping.
     * @return HTML with line breaks, in case the text exceeds maxLineLength
     * characters between two spaces.
     */
    public static String wrapHTMLText(String text, int maxLineLength)
    {
        StringBuilder buf = new StringBuilder();
        // A space ends the line early when the line already holds more than 85% of the limit; for
        // a limit of 20 that means a space at offset 18 or 19.
        int minWrappedLength = (int) (maxLineLength * 0.85f);
        int lastWrap = 0;
        int lastSpace = 0;

        for (int i = 0; i < text.length(); ++i)
        {
            char ch = text.charAt(i);

            // Line is over the limit with no whitespace to break at: cut the word at the limit.
            if ((i - lastWrap) > maxLineLength && lastSpace <= lastWrap)
            {
                // With a limit of 10 and "abcdefghijklmno", no space has been seen by i = 11, so
                // "abcdefghij<br>" is written here and "klmno" is appended after the loop.
                buf.append(text.substring(lastWrap, lastWrap + maxLineLength));
                buf.append("<br>");

                i = lastWrap = lastWrap + maxLineLength;
            }
            else if ((i - lastWrap) > maxLineLength)
            {
                // Otherwise the line breaks at the last space seen, and that space is dropped
                // because the next line starts one past it.
                buf.append(text.substring(lastWrap, lastSpace));
                buf.append("<br>");

                i = lastWrap = lastSpace + 1;
            }
            else if (Character.isWhitespace(ch))
            {
                lastSpace = i;

                if (((lastSpace - lastWrap) > minWrappedLength)
                        && ((lastSpace - lastWrap) < maxLineLength))
                {
                    buf.append(text.substring(lastWrap, lastSpace));
                    buf.append("<br>");

                    lastWrap = lastSpace + 1;
                }
            }
        }

        // Whatever follows the last break is appended unchanged; the text itself is not
        // HTML-escaped.
        if (lastWrap < text.length())
            buf.append(text.substring(lastWrap));

        return buf.toString();
    }

    // ------------------------------------------------------------------------
    public static String getShutdownCommand( boolean reboot, boolean force )
    {
        // The located executable is cached; option 1 is systemctl syntax, option 2 is shutdown syntax
        if ( shutdownFilename == null )
        {
            // macOS gets a fixed command and returns before the cache is set, so the command is
            // rebuilt on every call.
            if ( CLSOperatingSystem.getOS().isMacOS() )
                return "shutdown " + ( reboot ? "-r" : "-h" ) + " now";

            shutdownCommandOption = 1;
            shutdownFilename = "/usr/bin/systemctl";
            
            if ( ! new File( shutdownFilename ).exists() )
            {
                // The lookup order is systemctl at its usual path, then systemctl found by which,
                // then shutdown at its usual path, then shutdown found by which.
                shutdownFilename = CLSProcess.tryExecAndRead( new String[] { "which", "systemctl" }, 0L );
         
                // which gives null when it finds nothing.
                if ( shutdownFilename == null || ! new File( shutdownFilename ).exists() )
                {
                    shutdownCommandOption = 2;
                    shutdownFilename = "/sbin/shutdown";
                    
                    if ( ! new File( shutdownFilename ).exists() )
                    {
                        shutdownFilename = CLSProcess.tryExecAndRead( new String[] { "which", "shutdown" }, 0L );
                        
                        // An empty path marks that nothing was found, and because it is cached,
                        // later calls return null without searching again.
                        if ( shutdownFilename == null || ! new File( shutdownFilename ).exists() )
                            shutdownFilename = "";
                    }
                }
            }
        }

        if ( shutdownFilename.length() > 0 )
        {
            String shutdownCommand = shutdownFilename;
            
            // Option 1 with reboot and no force gives "/usr/bin/systemctl reboot --no-wall";
            // option 2 ignores force and gives "/sbin/shutdown -r now" or "/sbin/shutdown -P now".
            if ( shutdownCommandOption == 1 )
            {
                shutdownCommand += reboot ? " reboot" : " poweroff";
                
                shutdownCommand += force ? " --force" : "";
                
                shutdownCommand += " --no-wall";
            }
            else
                shutdownCommand += reboot ? " -r now" : " -P now";
                
            return shutdownCommand;
        }

        return null;
    }
    
    public static String readFileToString(File file)
    {
        try
        {
            // The bytes are decoded with the platform default charset; on a read error the failure
            // is logged and null is returned.
            return new String( Files.readAllBytes(file.toPath()) );
        }
        catch (IOException e)
        {
                GLog.logError(e, "Can't read file '%s'", file.getAbsolutePath());
        }
       
        return null;
    }
    
    public static boolean writeStringToFile(File file, String data)
    {
           try
           {
                   // Files.write with no options creates the file or truncates an existing one,
                   // and the string is encoded with the platform default charset.
                   Files.write(file.toPath(), data.getBytes());
                   
                   return true;
           }
           catch (IOException e)
           {
                GLog.logError(e, "Can't write to file '%s'", file.getAbsolutePath());
           }
           
           return false;
    }
    
    public static String GetUsernameFromFullname(String username)
    {
            if (CLSStringUtils.isStringNullOrEmpty(username))
                    return "";
            
            // Splits at the first '@', so "user@host" gives "user"; a string without '@' is
            // returned whole.
            int atSign = username.indexOf('@');
            if (atSign < 0)
                    return username;
            
            return username.substring(0, atSign);
    }
    
    public static String GetDomainFromFullname(String username)
    {
            if (CLSStringUtils.isStringNullOrEmpty(username))
                    return "";
            
            int atSign = username.indexOf('@');
            // A missing '@' or one at the very end, as in "user@", gives an empty domain;
            // otherwise everything after the first '@' is returned, so "a@b@c" gives "b@c".
            if (atSign < 0 || (atSign + 1) >= username.length())
                    return "";
            
            return username.substring(atSign + 1);
    }

   
    public static String GetHomeDirectory( String username)
    {
            List<String> output = new ArrayList<>();
            // The command goes to execSuCommand with the username and /bin/bash; only a zero
            // result code with at least one output line yields a path, taken from the first line,
            // and anything else gives an empty string.
            int resultCode = CLSProcess.execSuCommand("echo $HOME", username, "/bin/bash", output, false);

            if (resultCode == 0 && output.size() > 0)
                    return output.get(0);

            return "";
    }
}
