package com.telralix.mercury.plexus.pgp;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

public interface PgpVerifier
{
    

    /**
     * @param serverUrls List of URLs to retrieve keys from, never null or empty
     * @param keyIds keys to fetch, never null
     * @param prc public key ring collection the keys are added to. May be null.
     * @return a bunch of public keys, each key being represented as a public key ring.
     * @throws PgpVerifierException if a key cannot be retrieved or parsed
     */
    PGPPublicKeyRingCollection addKeys( Collection<String> serverUrls, Collection<Long> keyIds, PGPPublicKeyRingCollection prc )
    throws PgpVerifierException;
    
    /**
     * Throws PgpVerifierNoKeyException when prc holds no ring for keyId.
     */
    PGPPublicKeyRingCollection removeKey( PGPPublicKeyRingCollection prc, Long keyId ) throws PgpVerifierException;

    /**
     * Downloads keys that are already in a keyring, but may be out of date
     * @param serverUrls
     * @param prc
     * @return
     * @throws PgpVerifierException
     */

    PGPPublicKeyRingCollection updateKeys( Collection<String> serverUrls, PGPPublicKeyRingCollection prc )
    throws PgpVerifierException;
    
    /**
     * Returns the IDs from keys that prc lacks. Returns null for null or empty keys, and keys
     * unchanged when prc is null.
     */
    Collection<Long> diffKeys( Collection<Long> keys, PGPPublicKeyRingCollection prc );

    /**
     * @param serverUrls server(s) to obtain keys from
     * @param prc public key ring collection, to which keys from serverUrls will be added. May be null.
     * @param failFast If true, returns immediately when it encounters a verification failure
     * @param requests data to check. It will set flags in 'requests' list to indicate whether a particular item
     * has verified, or if it failed to do so, it will indicate the reason (exception)
     * @return a collection of keys that existed in prc and keys obtained from serverUrls, or prc if requests is null
     * @throws PgpVerifierException if it believes it failed to verify due to some issues with backend services/lack of
     * connectivity
     */
    PGPPublicKeyRingCollection verify( Collection<String> serverUrls, PGPPublicKeyRingCollection prc,
                                       boolean failFast, VerifyRequest... requests ) throws PgpVerifierException;
    
    /**
     * Same as the varargs form, but a null or empty list returns null.
     */
    PGPPublicKeyRingCollection verify( Collection<String> serverUrls, PGPPublicKeyRingCollection prc,
                                       boolean failFast, List<VerifyRequest> requests ) throws PgpVerifierException;
    
    String sign( InputStream in, PGPSecretKeyRingCollection src, String hexKeyId, String pass ) throws PgpVerifierException;
}
