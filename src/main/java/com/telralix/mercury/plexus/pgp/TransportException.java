/*
 * Checked failure from a Transport fetch, carrying an int code. RetrievalTarget copies that code
 * into its response, so it appears in the batch error report as the HTTP response code.
 */
package com.telralix.mercury.plexus.pgp;

public class TransportException
    extends Exception
{

    private static final long serialVersionUID = 3036902836600300635L;

    private final int unexpectedCode;

    public TransportException( String message, int unexpectedCode )
    {
        super( message );
        this.unexpectedCode = unexpectedCode;
    }

    public TransportException( String message, int unexpectedCode, Throwable cause )
    {
        super( message, cause );
        this.unexpectedCode = unexpectedCode;
    }

    public int getUnexpectedCode()
    {
        return unexpectedCode;
    }
}
