/*
 * Raised when a key ID has no ring; it carries that ID, readable through getKeyId.
 */
package com.telralix.mercury.plexus.pgp;

public class PgpVerifierNoKeyException
	extends PgpVerifierException
{
    Long keyId;
    
    public PgpVerifierNoKeyException( Long keyId, String message )
    {
        super(message);
        this.keyId = keyId;
    }
    
    public Long getKeyId()
    {
        return keyId;
    }
}
