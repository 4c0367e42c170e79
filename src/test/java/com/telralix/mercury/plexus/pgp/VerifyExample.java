package com.telralix.mercury.plexus.pgp;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.codehaus.plexus.DefaultPlexusContainer;

/**
 * Does the host's part: creates a Plexus container, looks the verifier up and verifies files,
 * fetching the signers' keys from a key server. Arguments: keyServerUrl data data.asc [data data.asc ...]
 */
public class VerifyExample
{
    public static void main( String[] args )
    {
        int status = 0;
        try
        {
            PgpVerifier verifier = new DefaultPlexusContainer().lookup( PgpVerifier.class, "sks" );
            List<VerifyRequest> requests = new ArrayList<VerifyRequest>();
            for ( int i = 1; i + 1 < args.length; i += 2 )
            {
                requests.add( new VerifyRequest( new FileInputStream( args[i] ), new FileInputStream( args[i + 1] ) ) );
            }
            PGPPublicKeyRingCollection prc =
                verifier.verify( Collections.singletonList( args[0] ), null, false, requests );
            for ( int i = 0; i < requests.size(); i++ )
            {
                VerifyRequest request = requests.get( i );
                System.out.println( args[2 * i + 1] + ": "
                    + ( request.isVerified() ? "verified" : "not verified, " + request.getError() ) );
            }
            for ( Iterator<?> rings = prc.getKeyRings(); rings.hasNext(); )
            {
                PGPPublicKeyRing ring = (PGPPublicKeyRing) rings.next();
                System.out.println( "key " + Long.toHexString( ring.getPublicKey().getKeyID() ) );
            }
        }
        catch ( Exception e )
        {
            System.out.println( "error: " + e );
            status = 1;
        }
        // The verifier's pool threads would keep the JVM up for a while.
        System.exit( status );
    }
}
