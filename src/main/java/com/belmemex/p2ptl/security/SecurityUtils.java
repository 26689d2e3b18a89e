package com.belmemex.p2ptl.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash helpers whose results are exchanged and stored by peers, so they depend on nothing but the
 * input bytes: MD5 digests and big-endian byte order on every JVM.
 */
public final class SecurityUtils
{
    private SecurityUtils()
    { }

    /**
     * Returns the 16-byte MD5 digest of data.
     */
    public static byte[] md5Hash( byte[] data )
    {
        try
        {
            return MessageDigest.getInstance( MD5 ).digest( data );
        }
        catch( NoSuchAlgorithmException e )
        {
            // Every Java platform must provide MD5.
            throw new RuntimeException( e.getMessage() );
        }
    }

    /**
     * Returns two lower-case hex digits per byte, for example {0x0f, (byte)0xa0} gives "0fa0".
     */
    public static String toHexString( byte[] data )
    {
        StringBuffer hex = new StringBuffer( data.length * 2 );

        for( int i = 0; i < data.length; ++i )
        {
            hex.append( HEX_DIGITS[ ( data[i] >> 4 ) & 0x0f ] );
            hex.append( HEX_DIGITS[ data[i] & 0x0f ] );
        }

        return hex.toString();
    }

    /**
     * Returns the first 8 bytes of the MD5 digest of data read as a big-endian long.
     */
    public static long longHash( byte[] data )
    {
        byte[] hash = md5Hash( data );
        long value = 0L;

        for( int i = 0; i < 8; ++i )
        { value = ( value << 8 ) | ( hash[i] & 0xffL ); }

        return value;
    }

    /**
     * Returns the 8 bytes of value, most significant first.
     */
    public static byte[] convert( long value )
    {
        byte[] data = new byte[8];

        for( int i = 7; i >= 0; --i )
        {
            data[i] = (byte) value;
            value >>>= 8;
        }

        return data;
    }

    private static final String MD5 = "MD5";

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
}
