/*
 * Marks a signature that did not verify. DefaultPgpVerifier stores it in a request's error field,
 * with the underlying exception as cause when verification threw instead of returning false.
 */
package com.telralix.mercury.plexus.pgp;

/**
 * Used in {@link PgpVerifier}
 */
public class PgpVerifierBadSignatureException
    extends PgpVerifierException
{
    public PgpVerifierBadSignatureException()
    {
        super();
    }

    public PgpVerifierBadSignatureException( String message )
    {
        super( message );
    }

    public PgpVerifierBadSignatureException( Throwable cause )
    {
        super( cause );
    }

    public PgpVerifierBadSignatureException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
