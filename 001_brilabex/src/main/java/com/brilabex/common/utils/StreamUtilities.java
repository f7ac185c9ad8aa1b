package com.brilabex.common.utils;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The class provides Extension APIs for dealing with various streams and converting to/from bytes.
 * 
 */
@BrilabexExtensionApiClass( since = { 6, 6 }, canInstantiate = true )
public final class StreamUtilities
{
    /**
     * Private constructor to prevent instantiation
     */
    private StreamUtilities()
    {

    }

    /* *******************************
     * 
     * Extension API Methods
     * 
     **********************************/
    /**
     * Converts a raw byte[] into {@link ByteArrayInputStream}
     * 
     * @param byteArray The raw byte array
     * @return
     */
    @BrilabexExtensionApiMethod( since = { 6, 6 } )
    public static ByteArrayInputStream byteArrayToStream( byte[] byteArray )
    {
        // The array is wrapped without copying, so later writes to byteArray are visible to
        // readers of the stream. Null throws NullPointerException.
        return new ByteArrayInputStream( byteArray );
    }

    /**
     * Converts an integer to a raw byte[]
     * 
     * @param intValue
     * @return
     */
    @BrilabexExtensionApiMethod( since = { 6, 6 } )
    public static byte[] integerToBytes( int intValue )
    {
        // ByteBuffer is big-endian by default, so the most significant byte comes first. 1 gives
        // {0, 0, 0, 1} and -1 gives four 0xFF bytes.
        return ByteBuffer.allocate( 4 ).putInt( intValue ).array();
    }

    /**
     * Converts a long to a raw byte[]
     * 
     * @param longValue
     * @return
     */
    @BrilabexExtensionApiMethod( since = { 6, 6 } )
    public static byte[] longToBytes( long longValue )
    {
        // Eight bytes, big-endian, as in integerToBytes.
        return ByteBuffer.allocate( 8 ).putLong( longValue ).array();
    }

    /**
     * Converts a double to a raw byte[]
     * 
     * @param doubleValue
     * @return
     */
    @BrilabexExtensionApiMethod( since = { 6, 6 } )
    public static byte[] doubleToBytes( double doubleValue )
    {
        // The eight IEEE 754 bytes in big-endian order: 1.0 gives 0x3F, 0xF0, then six zero bytes.
        return ByteBuffer.allocate( 8 ).putDouble( doubleValue ).array();
    }

    /**
     * Converts a boolean to a raw byte[]
     * 
     * @param booleanValue
     * @return
     */
    @BrilabexExtensionApiMethod( since = { 6, 6 } )
    public static byte[] booleanToBytes( boolean booleanValue )
    {
        // Always exactly one byte: 1 for true, 0 for false.
        return ( booleanValue ) ? ByteBuffer.allocate( 1 ).put( (byte)1 ).array() : ByteBuffer.allocate( 1 ).put( (byte)0 ).array();
    }

    /**
     * Converts a string to a raw byte[]
     * 
     * @param stringValue
     * @return
     */
    @BrilabexExtensionApiMethod( since = { 6, 6 } )
    public static byte[] stringToBytes( String stringValue )
    {
        // Encodes with the platform default charset, so non-ASCII results depend on the host.
        // StringUtilities.stringToByteArray always uses UTF-8.
        return stringValue.getBytes();
    }

    /**
     * Utility method for reading data from an input stream, exhausting the stream and returning a byte[] 
     * 
     * @param inputStream
     * @return
     * @throws Exception
     */
    @BrilabexExtensionApiMethod( since = { 6, 6 } )
    public static byte[] readStreamToByteArray( InputStream inputStream ) throws Exception
    {
        // 64 KiB read buffer (1 << 16 = 65536). Reading stops only at end of stream, so the whole
        // content is held in memory.
        byte[] buffer = new byte[1 << 16];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int length = 0;
        while ( ( length = inputStream.read( buffer )) != -1 ) 
        	output.write( buffer, 0, length );

        // Closes the caller's stream once exhausted. Callers must not read from it afterwards.
        inputStream.close();
        byte[] ret = output.toByteArray();
        output.flush();
        output.close();
        return ret;
    }
   
    /**
     * Utility method for reading data from an input stream, exhausting the stream 
     * and returning a string using the default character encoding.  If an invalid
     * byte sequence is encountered, the bytes in the sequence are decoded as the replacement 
     * character.
     *
     * @param inputStream
     * @return
     * @throws Exception
     */
    @BrilabexExtensionApiMethod( since = { 6, 6 } )
    public static String readStreamToString( InputStream inputStream ) throws Exception
    {
       byte[] result = readStreamToByteArray( inputStream );
       // Decodes with the platform default charset.
       return new String( result, 0, result.length );
    }
    
    /**
     * Utility method for reading data from an input stream, exhausting the stream 
     * and returning a string using the charsetName.
     *
     * @param inputStream
     * @param charsetName
     * @return
     * @throws Exception
     */
   public static String readStreamToString( InputStream inputStream, String charsetName ) throws Exception
   {
      byte[] result = readStreamToByteArray( inputStream );
      // An unknown charsetName throws UnsupportedEncodingException, after the stream has already
      // been read and closed.
      return new String( result, charsetName );
   }

    /**
     * Utility method for combining byte arrays
     * 
     * @param a The first array
     * @param b The array that will be appended
     * @param bLength The length of the b array to append
     * @return A new byte[] whose length is equal to A + bLength
     */
    protected static byte[] appendArray( byte[] a, byte[] b, int bLength )
    {
        // bLength must lie between 0 and b.length, or arraycopy throws IndexOutOfBoundsException.
        // For example, 3 bytes of a plus bLength 2 gives a 5-byte array.
        byte[] aAndB = new byte[a.length + bLength];
        System.arraycopy( a, 0, aAndB, 0, a.length );
        System.arraycopy( b, 0, aAndB, a.length, bLength );
        return aAndB;
    }

}
