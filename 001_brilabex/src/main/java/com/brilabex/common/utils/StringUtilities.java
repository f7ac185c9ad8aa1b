package com.brilabex.common.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Comparator;

/**
 * Null handling differs per method: some return null, false or 0, others throw
 * NullPointerException.
 */
public final class StringUtilities
{
	private StringUtilities()
	{
		
	}
	
	/**
	 * Checks to see if a string is composed only of digits and sign characters.
	 * @param src The string to check
	 * @return Whether every character is a digit, '+' or '-'
	 */
	public static boolean isNumeric(String src)
	{
	    // Digits, '+' and '-' pass in any order, so "+-" and "1-2" give true while "1.5" gives
	    // false. An empty string gives true; null throws.
	    for (Character character : src.toCharArray())
	    {
	        if (!Character.isDigit(character) && character != '+' && character != '-')
	        {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Converts a string which contains numbers into a double
	 * @param src The string to convert to a double
	 * @return Returns the converted double
	 */
	public static Double toDouble(String src)
	{
		StringBuilder result=new StringBuilder();
	    // Keeps only digits, '.', '+' and '-', so "$1,234.50" becomes "1234.50" and parses to
	    // 1234.5. If nothing is kept, parseDouble throws NumberFormatException.
	    for (Character character : src.toCharArray())
	    {
	        if (Character.isDigit(character) || character == '.' || character == '+' || character == '-')
	        {
	            result.append(character);
	        }
	    }
	    return Double.parseDouble(result.toString());
	}
	
	/**
	 * Fix HTML encoding by replacing &amp;nbsp; with its numeric entity and
	 * making &lt;br&gt; tags self-closing.
	 * 
	 * @param src
	 * @return
	 */
	public static String fixHTMLEncoding(String src)
	{
		// replaceAll takes a regex, but these patterns hold no metacharacters. Only the exact
		// forms "<br>" and "<BR>" change; "<Br>" and "<br >" stay as they are.
		src=src.replaceAll("&nbsp;","&#160;");
		src=src.replaceAll("<br>","<br/>");
		src=src.replaceAll("<BR>","<BR/>");
		return src;
	}	
	
	/**
	 * Decodes a string, plus is treated as an actual plus.  Will return the original string on error
	 * 
	 * @param str
	 * @return
	 */
	public static String decodeString(String str)
	{
		String toRet = null;
		// Only UnsupportedEncodingException is caught. A malformed escape such as "%G1" makes
		// URLDecoder throw IllegalArgumentException to the caller.
		try
		{
			if(str != null)
			{
				// protect plus signs from being decoded as spaces
				toRet = URLDecoder.decode(str.replace("+", "%2B"), "UTF8").replace("%2B", "+");
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// should never happen
			toRet = str;
		}	
		
		return toRet;
	}
	
	/**
	 * Decodes a string, plus is treated as an actual plus if retainPlus is set.
	 * Will return the original string on error.
	 * 
	 * @param source is the string to decode
	 * @param retainPlus determines whether to treat a plus as an actual plus (or as a space, as would be the case with escaped text)
	 * @return
	 */
	public static String decodeString(String source, boolean retainPlus)
	{
	    if (source == null) 
	    {
	        return null;
	    }
	    else if (retainPlus)
	    {
            return decodeString(source);
	    }
	    else
	    {
	        try
	        {
	            // On this path '+' decodes to a space, as for form-encoded text.
	            return URLDecoder.decode(source, "UTF8");
	        }
	        catch (UnsupportedEncodingException e)
	        {
	            return source;
	        }
	    }
	}
	
	/**
	 * Encodes a string, will return the original string on error
	 * 
	 * @param str
	 * @return
	 */
	public static String encodeString(String str)
	{
		String toRet = null;
		try
		{
			if(str != null)
			{
				// URLEncoder uses form encoding, so "a b" becomes "a+b". decodeString(str) returns
				// that as "a+b"; decodeString(str, false) restores "a b".
				toRet = URLEncoder.encode(str, "UTF8");	
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// should never happen
			toRet = str;
		}
		
		return toRet;
	}
	
	/**
	 * Double encode a string, will return the original string on error
	 * 
	 * @param str
	 * @return
	 */
	public static String doubleEncode(String str)
	{
		String toRet = null;
		try
		{
			if(str != null)
			{
				// Encodes the first encoding again: "a b" becomes "a+b", then "a%2Bb". "%" becomes
				// "%25", then "%2525".
				toRet = URLEncoder.encode(URLEncoder.encode(str, "UTF8"), "UTF8");	
			}
			else{
				toRet = str;
			}
		}

		catch (UnsupportedEncodingException e)
		{
			// should never happen
			toRet = str;
		}		

		return toRet;
	}
	
	/**
	 * Parses a boolean, supports JavaScript/JSON style
	 * 
	 * @param bool
	 * @return
	 */
	public static boolean parseBoolean(String bool)
	{
		boolean toRet = false;
		
		if(bool == null)
		{
			//default
		}
		else if(bool.length() == 0)
		{
			//default
		}
		else if(bool.equalsIgnoreCase("true"))
		{
			toRet = true;
		}
		else if(bool.equalsIgnoreCase("false"))
		{
			//default
		}
		else if(isNumeric(bool) && isNumber(bool) && Double.parseDouble(bool) != 0.0f)
		{
			//turn any non zero number into true
			toRet = true;
		}
		
		return toRet;
	}

	/**
	 * Safe parse of an integer, returns 0 if invalid
	 * 
	 * @param intStr
	 * @return The integer, otherwise returns zero in case of an exception
	 */
	public static int parseInt(String intStr)
	{
		if(intStr == null)
		{
			return 0;
		}
		else
		{
			int toRet = 0;
			try
			{
				// Integer.parseInt does not trim, so " 7" returns 0, and so does overflow such as
				// "2147483648". A real 0 and a failure look alike; parseIntOrNull keeps them
				// apart.
				toRet = Integer.parseInt(intStr);
			}
			catch(Exception eParse)
			{
				
			}

			return toRet;
		}
	}
	
	/**
	 * Safe parse of an integer, returns null if invalid
	 * 
	 * @param intStr
	 * @return The integer. Returns null for invalid input
	 */
	public static Integer parseIntOrNull(String intStr)
	{
		if(intStr == null)
		{
			return null;
		}
		else
		{
			try
			{
				return Integer.parseInt(intStr);
			}
			catch(Exception eParse)
			{
				return null;
			}
		}
	}

	/**
	 * Read a string from a File into the memory
	 * @param file The source file
	 * @return The contents of the file in a string
	 * @throws Exception 
	 */
    @SuppressWarnings("resource")
    public static String readFromFile(File file) throws Exception 
    {
        // Reads the whole file into memory and decodes it as UTF-8, regardless of the platform
        // default.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
    
    /**
     * Reads a string from a stream into the memory, forcing the utf-8 encoding
     * @param stream The source stream
     * @return The string representation of the stream
     * @throws Exception 
     */
    public static String readFromStream(InputStream stream) throws Exception 
    {
        return readFromStream(stream, true);
    }
    
    public static String readFromStream(InputStream stream, boolean withClose) throws Exception
    {
	// 8k read buffer size
	int length = 1024 * 8;
	 
	// allocate the output buffer
	StringBuffer output = new StringBuffer();
	 
	// bind the output stream to a reader using utf-8
	InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
	// bind the buffer to the buffered reader
	BufferedReader in = new BufferedReader(isr, length);
	try
	{
                        // Reads one char at a time through the 8 KiB BufferedReader. The reader
                        // and the stream it wraps are closed only when withClose is set.
                        int ch;
                        // read the data from the file
                        while ((ch = in.read()) > -1) {
                                // append the data
                                output.append((char) ch);
                        }
	}
	finally
	{
                        // close everything up
                        if (withClose)
                        {
                            try
                            {
                                in.close();
                                stream.close();
                            }
                            catch (Exception e)
                            {
                                
                            }
                        }
	}
	
        return output.toString();
    }
    
    public static String readFromReader(Reader reader) throws Exception
    {
        return readFromReader(reader, true);
    }
    
    /**
     * Convert a reader to a string without concatenating. This is important for really large
     * data sets.
     * @param reader The source
     * @return The contents read from the reader
     * @throws Exception
     */
    public static String readFromReader(Reader reader, boolean withClose) throws Exception
    {
        // Reads chunks of 8192 chars into one builder. The result must still fit in memory as a
        // single String.
        int length = 1024 * 8;
        StringBuilder sb = new StringBuilder();
        char[] chars = new char[length];
        while (true)
        {
                int data = reader.read(chars, 0, length);
                if (data == -1)
                {
                        break;
                }
                sb.append(chars, 0, data);
        }

        // With withClose false the reader stays open for the caller. Errors on close are ignored.
        if (withClose)
        {
            try
            {
                reader.close();
            }
            catch (Exception e)
            {
                
            }
        }
 
        return sb.toString();
    }
    
    public static String capitalize(String source) {
        // An empty string returns "" and a single char is upper-cased. Null throws.
        if (source.length() > 1)
            return Character.toUpperCase(source.charAt(0))+source.substring(1);
        else
            return source.toUpperCase();
    }

    public static String toCamelCase(String source) {
        // Only the first char is lowered, so "FooBar" becomes "fooBar". Separators such as '_' are
        // kept.
        if (source.length() > 1)
            return Character.toLowerCase(source.charAt(0))+source.substring(1);
        else
            return source.toLowerCase();
    }

    public static String toCapitalized(String source) {
        // Everything after the first char is lowered, so "hELLO" becomes "Hello".
        if (source.length() > 1)
            return Character.toUpperCase(source.charAt(0))+source.substring(1).toLowerCase();
        else
            return source.toUpperCase();
    }

    public static String toPlural(String s) {
        // Only a trailing lowercase 'y' becomes "ies": "city" gives "cities" and "node" gives
        // "nodes".
        if (s.endsWith("y"))
            return s.substring(0,s.length()-1) + "ies";
        else
            return s + "s";
    }
    
    public static String[] stringToList(String strList)
    {
    	String[] strVals;
    	if ( isNullOrEmpty(strList) )
    	{
    		strVals = new String[0];
    	}
    	else if ( strList.indexOf(';') >= 0 )
    	{
    		// Any ';' makes ';' the only separator: "a;b,c" gives ["a", "b,c"].
    		strVals = strList.split(";");    		
    	}
    	else
    	{
    		// String.split drops trailing empty entries but keeps leading ones: "a,b," gives ["a",
    		// "b"] and ",a" gives ["", "a"].
    		strVals = strList.split(",");             		    	
    	}
    	return strVals;
    }
    
    public static String[] splitStringAndTrim(String strList)
    {
    	String[] values = stringToList(strList);
    	for ( int i=0; i<values.length ; i++ )
    	{
    		// Empty entries inside the list remain as "".
    		values[i] = values[i].trim();
    	}
    	return values;
    }
    
    public static boolean isNumber(String src)
    {
    	try
    	{
    		// Accepts whatever Double.parseDouble does, including "NaN", "Infinity", "1e3" and
    		// surrounding whitespace. Null gives false, because its exception is caught.
    		Double.parseDouble(src);
    		return true;
    	}
    	catch(Exception eParse)
    	{
    		return false;
    	}
    }
    
    /**
     * Parses a string for an Integer.
     * @param str The source string
     * @return An Integer based on the converted string
     */
    public static Integer parseInteger(String str)
    {
    	// Unlike parseInt, this throws NumberFormatException on bad input.
    	return Integer.parseInt(str);
    }
    
    /**
     * Parses a string for a Double.
     * @param str The source string
     * @return A Double based on the converted string
     */
    public static Double parseDouble(String str)
    {
    	return Double.parseDouble(str);
    }
    
    /**
     * 
     * @param src the string to check for emptiness
     * @return true if src is non empty, false otherwise
     */
    public static boolean isNonEmpty(String src)
    {
    	if ( src == null )
    		return false;
    	return src.length() > 0;
    }
    
    public static boolean isNullOrEmpty( String src )
    {
    	if ( src == null )
    		return true;
    	return src.length() == 0;
    }
    
	public static boolean isNullOrEmpty( char[] src )
	{
		if ( src == null )
			return true;
		return src.length == 0;
	}

	public static boolean isNullOrEmptyOrWildcard(String src)
	{
		if ( src == null )
			return true;
		else if( src.length() == 0)
			return true;
		else if ( src.equals("*"))
			return true;
		return false;
	}
	
	public static boolean areEquivalent(String src, String dest)
	{
		// Case-sensitive. Two nulls are equal; null and "" are not.
		if ( src == null )
		{
         if ( dest == null )
         {
           return true;
         }
         return false;
		}
		else if ( dest == null )
		{
	      return false;
		}
		return (src.equals(dest));
	}
	
	/**
	 * Both letter cases are listed, so "ABcd" is valid.
	 */
	private static char[] HEXDIGITS = new char[] {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f','A','B','C','D','E','F'};
	
	/**
	 * Validates a string that should be composed of Hex values. Will check content and length
	 * @param in the string to check 
	 * @param length the required length, or 0 to skip the length check
	 * @throws InvalidRequestException if the string is not valid
	 */
	public static void validateHexString(String in, int length) throws Exception 
	{
		// Null or empty fails even when length is 0.
		if(isNullOrEmpty(in))
		{
			throw new InvalidRequestException("Invalid Hex String",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);			
		}
		else if(length != 0 && in.length() != length)
		{
			// Length counts characters, two per byte, so a 16-byte value needs length 32.
			throw new InvalidRequestException("Invalid Hex String Length",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);			
		}
		else
		{
			for(int x=0; x < in.length(); x++)
			{
				char c = in.charAt(x);
				boolean wasHex = false;
				
				for(char h : HEXDIGITS)
				{
					if(c == h)
					{
						wasHex = true;
						break;
					}
				}
				
				if(!wasHex)
				{
					throw new InvalidRequestException("Invalid Hex String Content",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);			
				}
			}
		}		
	}	

	/**
	* Gets the hexadecimal representation of an array of bytes
	* @param bytes The bytes to encode
	* @return The hex encoded string
	*/
	public static String toHexString(byte[] bytes) 
	{
		StringBuilder result = new StringBuilder();
	    for (int i = 0; i < bytes.length; i++) 
	    {
	    	// Adding 0x100 forces three hex digits, and substring(1) drops the leading '1', so
	    	// each byte gives two lowercase digits. 0x0A gives 266, "10a", then "0a"; -1 gives
	    	// 511, "1ff", then "ff".
	    	result.append( Integer.toString( ( bytes[i] & 0xff ) + 0x100, 16).substring( 1 ) );
	    }
	    return result.toString();
	}
	
    /**
     * A list of characters that need to be escaped for Lucene
     */
    private static String LUCENE_SPECIAL_CHARACTERS = "+-&&||!(){}[]^\"~*?:\\/";

    /**
     * The characters escaped by escapeBrilaBexSpecialCharacters.
     */
    private static String BRILABEX_SPECIAL_CHARACTERS = "\\";

    /**
     * Escapes the LUCENE query language special characters in a phrase so they can be used in a search method
     * @param phrase Base term
     * @return The phrase with the special characters escaped
     */
    public static String escapeLuceneTerm(String phrase)
    {
        // Chars are matched one at a time, so "&&" and "||" here just mean '&' and '|'. The
        // backslash is listed too, so an existing backslash is doubled.
        return escapeSpecialCharacters(phrase, LUCENE_SPECIAL_CHARACTERS, '\\');
    }

    /**
     * Escapes the BrilaBex specific query language special characters in a phrase so they can be used in a search method
     * @param phrase Base term
     * @return The phrase with the special characters escaped
     */
    public static String escapeBrilaBexSpecialCharacters(String phrase)
    {
        return escapeSpecialCharacters(phrase, BRILABEX_SPECIAL_CHARACTERS, '\\');
    }

    /**
     * Escapes the query language special characters in a term so they can be used in a search method
     * @param term Base term
     * @param specialChars set of characters to be escaped
     * @return The term with the set of given special characters escaped
     */
    public static String escapeSpecialCharacters(String term, String specialChars, char escapeChar)
    {
        // The 1.2 factor only sizes the builder, which grows as needed. "a+b" becomes "a\+b". A
        // null term throws.
        StringBuilder sb = new StringBuilder((int)(term.length() * 1.2));
        for (int i = 0; i < term.length(); i++)
        {
            char termChar = term.charAt(i);
            if (specialChars.indexOf(termChar) >= 0)
            {
                sb.append(escapeChar);
            }
            sb.append(termChar);
        }
        return sb.toString();
    }

    /**
     * Removes a list of characters from a string
     * @param term The base string
     * @param removeChars The list of chars
     * @return The string with the characters removed
     */
	public static String removeCharacters(String term, String removeChars)
	{
		StringBuilder sb = new StringBuilder(term.length());
		for (int i = 0; i < term.length(); i++)
		{
			char termChar = term.charAt(i);
			if (removeChars.indexOf(termChar) < 0){
				sb.append(termChar);
			}
		}
		return sb.toString();
	}
 
    /**
	 * Comparator for strings that does a case insensitive comparison.
	 */
	private static Comparator<String> _ignoreCaseComparator = new Comparator<String>()
	{
		
		public int compare(String string1, String string2)
		{		
			// "a" and "A" compare as equal, so a TreeSet or TreeMap using this comparator keeps
			// only one of them. Null arguments throw.
			return string1.compareToIgnoreCase(string2);
		}
	};
	
	public static Comparator<String> getIgnoreCaseComparator()
	{
		return _ignoreCaseComparator;
	}
	
	public static String trim( String name ) 
	{
		if ( null != name ) 
			return name.trim();
		
		return null;
	}
	
	public static boolean isBlank(String str) {
	    if (isNullOrEmpty(str)) {
	        return true;
	    }
	    for (int i = 0; i < str.length(); i++) {
	        // Character.isWhitespace does not count the non-breaking space U+00A0, so a string of
	        // those is not blank.
	        if (!Character.isWhitespace(str.charAt(i))) {
	            return false;
	        }
	    }
	    return true;
	}
	
	public static boolean isNotBlank( String str) 
	{
		return !isBlank( str );
	}
    
	public static boolean containsWhitespace( String str )
	{
		if ( str != null )
		{
			for ( char c : str.toCharArray() )
			{
				if ( Character.isWhitespace(c) )
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @param password is the unicode String to turn into a byte array
	 * @return A byte array representation of the password
	 */
	public static byte[] stringToByteArray( String password )
	{
		if ( password == null )
		{
			return null;
		}
		// Always UTF-8, independent of the platform default. Null in gives null out.
		Charset utf8 = Charset.forName("UTF-8");
		return password.getBytes(utf8);
	}
	
	/**
	 * @param password is the UTF-8 encoded bytes
	 * @return the decoded string
	 */
	public static String byteArrayToString( byte[] password )
	{
		if ( password == null )
		{
			return null;
		}
		Charset utf8 = Charset.forName("UTF-8");
		return new String(password, utf8);
	}
	
	/**
     * Gracefully converts an object of undetermined type into a {@link String} representation. 
     * @param object The object to be converted. This object can be <code>null</code>.
     * @return The {@link String} representation of the object; <code>null</code> if
     * the {@link Object#toString()} call throws an exception (or the object is already <code>null</code>).
     */
	public static final String toString(final Object object) 
	{
        String str = null;
        if(null != object) 
        {
            try 
            {
                // Only RuntimeException is caught; an Error from toString still propagates.
                str = object.toString();
            } 
            catch(final RuntimeException re) {/*do nothing - the 'str' local variable 
            									stays <code>null</code> */}
        }
        return str;
	}
	
}
