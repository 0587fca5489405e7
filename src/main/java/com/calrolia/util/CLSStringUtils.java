package com.calrolia.util;

import com.calrolia.CLSDefines;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for manipulating strings.
 */
public class CLSStringUtils
{
    public static final int DEFAULT_WRAP_LENGTH = 128;
    
    public static final String DEFAULT_SEPARATOR = ", ";
    
    public static final String INDENTATION = "                                         ";

    public static final String shortenURL(String url)
    {
        if (!CLSStringUtils.isStringNullOrEmpty(url) && url.length() >= 32)
        {
            int i = url.indexOf("//");
            // The check is i > 0, so a "//" at index 0 is not treated as a scheme separator.
            // Likewise a "/" at index 0 is never cut.
            if (i > 0)
                url = url.substring(i + 2);
            
            i = url.lastIndexOf("/");
            if (i > 0)
                url = url.substring(0, i) + "...";
        }
        
        return url;
    }

    /**
     * Returns the string form of each argument that CLSUtils.isNullOrEmpty does not flag, in
     * order. The first pass keeps its flags so the result array is sized exactly and the check
     * runs once per argument.
     */
    public static final String[] toArray(Object... args)
    {
        int nCount = 0;
        boolean[] bIsEmpty = new boolean[args.length];
        for (int i = 0; i < args.length; i++)
        {
            bIsEmpty[i] = CLSUtils.isNullOrEmpty(args[i]);
            if (!bIsEmpty[i])
                nCount++;
            
        }
        
        String[] res = new String[nCount];
        int index = 0;
        for (int i = 0; i < args.length; i++)
        {
            if (!bIsEmpty[i])
                res[index++] = args[i].toString();
        }
        
        return res;
    }
    
    /**
     * Concatenates a1 then a2 and keeps duplicates. A null array counts as empty, so two nulls
     * give an empty array, not null.
     */
    public static String[] mergeArrays(String[] a1, String[] a2)
    {
        String[] ca1 = a1;
        if (ca1 == null)
            ca1 = new String[0];
        
        String[] ca2 = a2;
        if (ca2 == null)
            ca2 = new String[0];
        
        try
        {
            String[] result = new String[ca1.length + ca2.length];
            System.arraycopy(ca1, 0, result, 0, ca1.length);
            System.arraycopy(ca2, 0, result, ca1.length, ca2.length);
            return result;
        }
        catch (Exception e)
        {
            return new String[0];
        }
    }
    
    /**
     * Returns the items of one, in order and with their own duplicates, then the items of two that
     * do not occur in one. Both inputs are copied, so neither is modified. For example, [a, b] and
     * [b, c, c] give [a, b, c, c].
     */
    public static List<String> mergeListUnique(List<String> one, List<String> two)
    {
        List<String> oneCopy = new ArrayList<String>(one);
        List<String> twoCopy = new ArrayList<String>(two);
        twoCopy.removeAll(oneCopy);
        oneCopy.addAll(twoCopy);
        return oneCopy;
    }
    
    /**
     * Reads the stream to its end as text in the platform default charset. The try-with-resources
     * closes the reader and with it the given stream, so the caller cannot read from it
     * afterwards.
     */
    public static String readContents(InputStream in) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
        {
            char[] chBuf = new char[1024];
            StringBuilder buf = new StringBuilder();
            int read;
            while ((read = reader.read(chBuf)) > 0)
                buf.append(chBuf, 0, read);
            
            return buf.toString();
        }
    }
    
    /**
     * Removes runs of ch from the start and/or the end. The trailing scan stops at startIndex, so
     * a string made only of ch yields "" without the indices crossing. strip("xxaxx", 'x', true,
     * false) gives "axx".
     */
    public static String strip(String str, char ch, boolean bLeading, boolean bTrailing)
    {
        int len = str.length();
        
        int startIndex = 0;
        if (bLeading)
        {
            while (startIndex < len && str.charAt(startIndex) == ch)
                startIndex++;
        }

        int endIndex = str.length();
        if (bTrailing)
        {
            while (endIndex > startIndex && str.charAt(endIndex - 1) == ch)
                endIndex--;
        }
        
        return str.substring(startIndex, endIndex);
    }
    
    public static String stripDashes(String str)
    {
        // Only leading dashes go, so "--name-" becomes "name-".
        return CLSStringUtils.strip(str, '-', true, false);
    }
    
    /**
     * Each argument is appended through String.valueOf, so a null becomes "null". A separator is
     * written only once the buffer is non-empty, so leading empty strings add none: join("-", "",
     * "a") gives "a".
     */
    public static String join(String separator, Object... args)
    {
        StringBuilder buf = new StringBuilder();
        for (Object arg : args)
        {
            if (buf.length() > 0)
                buf.append(separator);

            buf.append(arg);
        }
        
        return buf.toString();
    }
    
    public static String join(String[] args, String separator)
    {
        // The cast passes the array as the varargs array itself rather than as a single element.
        return CLSStringUtils.join(separator, (Object[])args);
    }

    /**
     * Same separator rule as join(String, Object...): a separator is added only after something
     * has been written.
     */
    public static String join(List<String> strings, String separator)
    {
        StringBuilder buf = new StringBuilder();
        for (String string : strings)
        {
            if (buf.length() > 0)
                buf.append(separator);

            buf.append(string);
        }
        
        return buf.toString();
    }

    /**
     * Converts an array of objects to a string, optionally breaking it into lines.
     * 
     * @param data an array of data to convert to a string
     * @param separator the separator to put between elements, null for the default separator
     * @param bLineSeparators true to insert line separators once a line reaches the preferred size
     * @param maxPrefLineSize the preferred maximum line size
     * @return the string representation of the array
     */
    public static String toString(Object[] data, String separator, boolean bLineSeparators, int maxPrefLineSize)
    {
        StringBuilder buf = new StringBuilder();
        
        if (separator == null)
            separator = DEFAULT_SEPARATOR;
        
        // A null array yields "" rather than null.
        if (data != null)
        {
            int lineCount = 0;
            for (int i = 0; i < data.length; i++)
            {
                Object obj = data[i];

                int prelen = buf.length();
                buf.append(obj);
                if (i + 1 < data.length)
                    buf.append(separator);
                
                if (bLineSeparators)
                {
                    int postlen = buf.length();
                    // objlen counts the element plus its trailing separator, so the separator is
                    // charged to the line it ends.
                    int objlen = postlen - prelen;
                    
                    int linelen = lineCount + objlen;
                    // The break goes after the element that reaches the limit, so a line can
                    // exceed maxPrefLineSize by up to one element. With a limit of 10 and items of
                    // 6 characters including ", ", each line holds two items and is 12 long.
                    if (linelen >= maxPrefLineSize)
                    {
                        buf.append(CLSDefines.LINE_SEPARATOR);
                        lineCount = 0;
                    }
                    else
                    {
                        lineCount = linelen;
                    }
                }
            }
        }
        
        return buf.toString();
    }
    
    /**
     * Scans from afterIndex inclusive. Returns -1 when no whitespace is found at or after that
     * index.
     */
    public static int findNextWhitespace(String str, int afterIndex)
    {
        for (int i = afterIndex; i < str.length(); i++)
        {
            if (Character.isWhitespace(str.charAt(i)))
                return i;
        }
        
        return -1;
    }
    
    /**
     * Returns text unchanged when it fits in len, and null for null text or a non-positive len.
     * Longer text gets a line separator before indices len, 2*len and so on, regardless of word
     * boundaries.
     */
    public static String wrapText(String text, int len)
    {
        if (text != null && len > 0)
        {
            if (text.length() <= len)
                return text;
            
            StringBuilder ret = new StringBuilder();
            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                if (i > 0 && i % len == 0)
                    ret.append(CLSDefines.LINE_SEPARATOR);
                
                ret.append(chars[i]);
            }
            
            return ret.toString();
        }
        
        return null;
    }

    /**
     * Replaces tagged parameter values with a fixed string.
     * 
     * For example, the text:
     * password MyPassword skip_ldap_validation
     * could be converted into:
     * password **** skip_ldap_validation
     * by using the hideTaggedParameters(text, "****", "password").
     * 
     * @param text the text to output
     * @param substitute the text to insert instead of the value associated with tag, null if removing parameter completely
     * @param tags the tags whose values are to be replaced by substitute text, e.g.: -p, -c
     * @return a string with tagged value replaced with the substitute text or parameter removed completely
     */
    public static String hideTaggedParameters(String text, String substitute, String ... tags)
    {
        // Null text also gives "", not null.
        if (isStringNullOrEmpty(text))
            return "";

        if (tags.length == 0)
            return text;

        StringBuilder buf = new StringBuilder(text);
        // Holds the start positions of tags already processed. After a substitution the tag's own
        // text stays in the buffer, so a repeated or overlapping tag could match the same spot
        // again. The stored positions are shifted after every edit to stay in step with buf.
        Set<Integer> handledIndicies = new HashSet<Integer>();
        for (String tag : tags)
        {
            int ix = 0;
            // Tags match as plain, case-sensitive substrings anywhere in the text.
            while ((ix = buf.indexOf(tag, ix)) >= 0)
            {
                if (handledIndicies.contains(ix))
                {
                    ix++;
                    continue;
                }
                
                int j = ix + tag.length();
                
                int start = j;
                int end = j;
                if (j < buf.length())
                {
                    int beginQuote = -1;
                    char quoteChar = 0;
                    // Whitespace between the tag and its value is skipped and kept. start marks
                    // the first character of the value.
                    while (j < buf.length() && Character.isWhitespace(buf.charAt(j)))
                        j++;
                    
                    start = j;
                    // The value ends at whitespace, except inside a quote opened by ' or ". A
                    // quoted value runs through the matching closing quote and stops right after
                    // it. An unclosed quote takes the rest of the text.
                    while (j < buf.length())
                    {
                        char ch = buf.charAt(j);
                        if (beginQuote > 0)
                        {
                            if (quoteChar == ch)
                            {
                                j++;
                                break;
                            }
                        }
                        else
                        {
                            if (ch == '"' || ch == '\'')
                            {
                                quoteChar = ch;
                                beginQuote = j;
                            }
                            else if (Character.isWhitespace(ch))
                            {
                                break;
                            }
                        }
                        
                        j++;
                    }
                    
                    // Whitespace after the value is included in [start, end), which is why the
                    // replacement appends one space.
                    while (j < buf.length() && Character.isWhitespace(buf.charAt(j)))
                        j++;
                    
                    end = j;
                }
                else
                {
                    // When the tag ends the text, start and end both equal the length, so the
                    // substitute is appended after the tag.
                    end = buf.length();
                }
                
                handledIndicies.add(ix);

                // replace the value of the tagged parameter
                if (substitute != null)
                {
                    // offset is the change in length from replacing [start, end) with the
                    // substitute plus a space. Replacing "MyPassword " (11 chars) with "**** " (5)
                    // gives -6. Only positions after end move.
                    int offset = substitute.length() + 1 - (end - start);
                    
                    int[] handled = new int[handledIndicies.size()];
                    int count = 0;
                    for (int index : handledIndicies)
                    {
                        if (index > end)
                            handled[count++] = index + offset;
                        else
                            handled[count++] = index;
                    }
                    
                    handledIndicies.clear();
                    for (int k = 0; k < handled.length; k++)
                        handledIndicies.add(handled[k]);
                    
                    buf.replace(start, end, substitute + " ");
                }
                else
                {
                    // calculate the removed length between the beginning of parameter (ix) and the end of value as an offset
                    int removed = end - ix;
                    // Here the tag is deleted together with its value, so handled positions after
                    // end move left by end - ix.
                    int[] handled = new int[handledIndicies.size()];
                    int count = 0;
                    for (int index : handledIndicies)
                    {
                        if (index > end)
                            handled[count++] = index - removed;
                        else
                            handled[count++] = index;
                    }
                    
                    handledIndicies.clear();
                    for (int k = 0; k < handled.length; k++)
                        handledIndicies.add(handled[k]);

                    // Removes the tag, the following whitespace, the value and its trailing
                    // whitespace. With tag "-p", "a -p x b" becomes "a b".
                    buf.delete(ix, end);
                    // The text after the deleted parameter now starts at ix, and may hold the
                    // tag again.
                    handledIndicies.remove(ix);
                    continue;
                }

                ix++;
            }
        }

        return buf.toString();
        
    }
    
    /**
     * Replaces passwords in the text.
     * 
     * @param text the text containing password(s)
     * @param tags the tags whose values are to be replaced
     * @return a string with tagged passwords replaced with ****
     */
    public static final String hidePassword(String text, String[] tags)
    {
        // Same rules as hideTaggedParameters, with each value replaced by four asterisks.
        return hideTaggedParameters(text, "****", tags);
    }
    
    /**
     * Right pads the string with a repeated char.
     * 
     * @param str the string to pad
     * @param minLength the minimum length of the string after padding
     * @param padding the char to pad the string with 
     * @return the padded string with the minimum length after padding
     */
    public static final String padRight(String str, int minLength, char padding)
    {
        // Null counts as "", so padRight(null, 3, '.') gives "..." and padRight("ab", 4, '.')
        // gives "ab..". A string that is already long enough is returned as it is and never
        // truncated.
        if (str == null)
            str = "";
        else if (str.length() >= minLength)
            return str;
        
        while (str.length() < minLength)
        {
            str += padding;
        }

        return str;
    }
    
    /**
     * Returns true if the string is null or empty.
     * 
     * @param str the string to check
     * @return true if the string is null or empty, false otherwise
     */
    public static boolean isStringNullOrEmpty(String str)
    {
        return (str == null || str.length() == 0);
    }
    
    /**
     * Returns true if strings are equal.
     * 
     * @param str1 the first string to compare
     * @param str2 the second string to compare
     * @return true if the strings are identical, false otherwise
     */
    public static boolean isStringEqual(String str1, String str2)
    {
        return isStringEqual(str1, str2, false);
    }
    
    /**
     * Returns true if strings are equal.
     * 
     * @param str1 the first string to compare
     * @param str2 the second string to compare
     * @param bIgnoreCase true to compare case-insensitively
     * @return true if the strings are identical, false otherwise
     */
    public static boolean isStringEqual(String str1, String str2, boolean bIgnoreCase)
    {
        // Two nulls are equal. A null compared with a non-null is not.
        if ((str1 == null && str2 != null) || (str1 != null && str2 == null))
            return false;
        
        if (str1 == null && str2 == null)
            return true;
        
        return bIgnoreCase ? str1.equalsIgnoreCase(str2) : str1.equals(str2);
    }
    
    
    /**
     * Returns true if at least one string is null or empty.
     * 
     * @param strs the strings to check
     * @return true if any string is null or empty, false otherwise
     */
    public static boolean isAnyStringNullOrEmpty(String... strs)
    {
        // An empty argument list gives false.
        for (String str : strs)
        {
            if (CLSStringUtils.isStringNullOrEmpty(str))
                return true;
        }
        
        return false;
    }


    /**
     * Returns the string formed from the object or empty string if object
     * is null.
     * @param obj the object to convert to a string
     * @return the string, possible empty, from object or empty string if object is null
     */
    public static String nonNullString(Object obj)
    {
        if (obj == null)
            return "";
        
        // A String comes back as the same object; anything else goes through toString.
        if (obj instanceof String)
            return (String)obj;
        
        return obj.toString();
    }
    
    public static String byteArrayToString(byte[] bytes)
    {
        try
        {
            // Every Java platform must support UTF-8, so the catch is not expected to run. If it
            // did, the caller would get null.
            return new String( bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            // ignore
        }
        
        return null;
    }
    
    /**
     * Searches within a text string for part that matches regular expression and returns.
     * @param text search the substring in
     * @param regexp regular expression to use to search in text
     * @return substring that has been found inside text and matched regexp, or empty string if not found.
     */
    public static String substringByRegexp(String text, String regexp)
    {
        // Compiling happens outside the try, so an invalid expression throws
        // PatternSyntaxException to the caller. The result is the whole first match, not a capture
        // group.
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(text);
        
        try
        {
            if (!m.find())
            {
                return "";
            }            
            return m.group();
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
