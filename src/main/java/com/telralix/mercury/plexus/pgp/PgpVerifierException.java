/*
 * Checked base exception for the PGP verifier; it wraps I/O, PGP, stream and thread-wait failures
 * as its cause, and the bad-signature and no-key exceptions extend it.
 */
package com.telralix.mercury.plexus.pgp;

/**
 * Used in {@link PgpVerifier}
 */
public class PgpVerifierException
    extends Exception
{
    public PgpVerifierException()
    {
        super();
    }

    public PgpVerifierException( String message )
    {
        super( message );
    }

    public PgpVerifierException( Throwable cause )
    {
        super( cause );
    }

    public PgpVerifierException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
