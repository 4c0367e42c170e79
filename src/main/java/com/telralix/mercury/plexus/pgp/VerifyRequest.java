/*
 * Pairs a data stream with its detached signature and holds the result that DefaultPgpVerifier
 * writes back into _verified and _error.
 */
package com.telralix.mercury.plexus.pgp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.maven.mercury.util.FileUtil;

public class VerifyRequest
{
    InputStream _binary;

    byte[] _sig;

    Exception _error;

    boolean _verified = false;

    /**
     * Reads the signature fully into memory so it can be read twice, once for its key ID and once
     * as text; the data stream is kept as given. A null data stream is rejected before the
     * signature is checked.
     */
    public VerifyRequest( InputStream bin, InputStream sig )
        throws IOException
    {
        if ( bin == null )
        {
            throw new IllegalArgumentException( "Binary stream is null. Cannot verify" );
        }
        _binary = bin;
        if ( sig == null )
        {
            throw new IllegalArgumentException( "Signature stream is null. Cannot verify" );
        }
        _sig = FileUtil.readRawData( sig );
    }

    public InputStream getSigStream()
    {
        return new ByteArrayInputStream( _sig );
    }

    public String getSigString()
        throws UnsupportedEncodingException
    {
        // Decodes the stored signature bytes as UTF-8.
        return new String( _sig, "utf8" );
    }

    /**
     * @return Whether this verification succeeded
     */
    public boolean isVerified()
    {
        return _verified;
    }

    /**
     * @return null if this request was satisfied, or an exception if something went wrong
     */
    public Exception getError()
    {
        return _error;
    }

}
