/*
 * Plexus component (hint "sks") that fetches OpenPGP public keys from keyservers and checks
 * detached signatures against them. Every download goes through getKeyRingsFromRemote. Each key ID
 * becomes a Cage, which registers one lookup target per server on a shared BatchRetrieval. The
 * batch runs on the executor while the caller waits, and each Cage then parses the first complete
 * armored block it received. addKeys, updateKeys and both serverUrls forms of verify reach the
 * network this way; removeKey, diffKeys, the local verify and sign work only on the collections
 * passed in. Verification results are written into the VerifyRequest objects, not returned.
 */
package com.telralix.mercury.plexus.pgp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.maven.mercury.crypto.api.StreamObserverException;
import org.apache.maven.mercury.crypto.api.StreamVerifier;
import org.apache.maven.mercury.crypto.api.StreamVerifierAttributes;
import org.apache.maven.mercury.crypto.api.StreamVerifierException;
import org.apache.maven.mercury.crypto.pgp.PgpHelper;
import org.apache.maven.mercury.crypto.pgp.PgpStreamVerifierFactory;
import org.apache.maven.mercury.util.Util;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.Logger;

@Component( role = PgpVerifier.class, hint = "sks" )
public class DefaultPgpVerifier
    implements PgpVerifier
{

    /**
     * Injected by Plexus; used here only to report HTTP failures from a key batch at info level.
     */
    @Requirement
    private Logger logger;

    /**
     * Injected by Plexus; asked for a Transport on every getKeyRingsFromRemote call.
     */
    @Requirement
    private TransportProvider transportProvider;

    /**
     * Shared by all calls on this component. Each download batch is submitted as one task and the
     * caller blocks on its result, so fetches run off the calling thread but not alongside it.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Armor delimiters matched by prefix in extractKey; both lines are kept in the extracted text
     * that getRing decodes.
     */
    public static final String BEGIN_KEY_BLOCK = "-----BEGIN PGP PUBLIC KEY BLOCK-----";
    public static final String END_KEY_BLOCK = "-----END PGP PUBLIC KEY BLOCK-----";

    /**
     * Collects the downloads of one key from all servers and extracts the first usable armored key.
     */
    class Cage
    {
        /**
         * Key this cage collects, also quoted in the no-key error message.
         */
        Long keyId;

        Collection<String> urls;

        /**
         * One buffer per server: index i receives the response for the i-th URL in the iteration
         * order of urls.
         */
        ByteArrayOutputStream[] streams;

        /**
         * First complete armored block found by validate; null until one is found.
         */
        String encodedKey;

        /**
         * Adds one RetrievalTarget per server URL to req, so req must run after every cage is
         * built and before getRing is called. A lookup URL that cannot be parsed throws
         * MalformedURLException; targets for earlier servers are already on req by then.
         */
        public Cage( Long keyId, Collection<String> serverUrls, BatchRetrieval req )
            throws MalformedURLException
        {
            this.keyId = keyId;
            this.urls = serverUrls;
            streams = new ByteArrayOutputStream[serverUrls.size()];
            int i = 0;
            for ( String url : serverUrls )
            {
                streams[i] = new ByteArrayOutputStream( 2048 );
                if ( !url.endsWith( "/" ) )
                {
                    url += "/";
                }
                String keyIdHex = toHexString( keyId );
                String realUrl = url + "pks/lookup?op=get&search=0x" + keyIdHex;
                RetrievalTarget target =
                    new RetrievalTarget( keyIdHex + "@" + url, new URL( realUrl ).toString(), streams[i++] );
                req.getTargets().add( target );
            }
        }

        /**
         * Left-pads to 16 hex digits so the search is for a full 64-bit ID. For example 0x1A2B
         * prints as "1a2b" and gains twelve zeros to become "0000000000001a2b"; negative IDs
         * already print as 16 digits.
         */
        private String toHexString( long value )
        {
            int padSize = 16;
            String hexString = Long.toHexString( value );
            if ( hexString.length() < padSize )
            {
                for ( int toPad = hexString.length(); toPad < padSize; toPad++ )
                {
                    hexString = "0" + hexString;
                }
            }
            return hexString;
        }

        /**
         * Returns the text from the first line starting with the BEGIN marker through the next
         * line starting with the END marker, each line ended by "\n"; anything before or after is
         * dropped. Returns null when either marker is missing, so a truncated download is skipped
         * instead of parsed. Read errors become PgpVerifierException.
         */
        private String extractKey( BufferedReader reader )
            throws PgpVerifierException
        {
            StringBuilder sb = new StringBuilder( 1024 );
            try
            {
                String line = null;
                boolean startLineFound = false;
                for ( line = reader.readLine(); line != null; line = reader.readLine() )
                {
                    if ( line.startsWith( BEGIN_KEY_BLOCK ) )
                    {
                        startLineFound = true;
                        break;
                    }
                }

                if ( line == null || !startLineFound )
                {
                    return null;
                }

                boolean endLineFound = false;
                do
                {
                    // On the first pass this appends the BEGIN line itself, since the loop starts
                    // from the line that matched.
                    sb.append( line + "\n" );
                    if ( line.startsWith( END_KEY_BLOCK ) )
                    {
                        endLineFound = true;
                        break;
                    }

                    line = reader.readLine();
                }
                while ( line != null );

                if ( !endLineFound )
                {
                    return null;
                }

                return sb.toString();
            }
            catch ( IOException e )
            {
                throw new PgpVerifierException( e );
            }
        }

        /**
         * Scans the buffers in server order and keeps the first that holds a complete block. Empty
         * buffers, left by failed fetches, are skipped. If none qualifies, encodedKey keeps its
         * previous value.
         */
        protected void validate()
            throws PgpVerifierException
        {
            for ( ByteArrayOutputStream ba : streams )
            {
                if ( ba.size() >= 1 )
                {
                    String found = extractKey( new BufferedReader( new InputStreamReader( new ByteArrayInputStream( ba.toByteArray() ) ) ) );
                    if ( found != null )
                    {
                        this.encodedKey = found;
                        return;
                    }
                }
            }
        }

        /**
         * Null when no server delivered a complete armored key; a block that does not parse as a
         * key ring becomes PgpVerifierException.
         */
        protected PGPPublicKeyRing getRing()
            throws PgpVerifierException
        {
            validate();
            if ( encodedKey == null )
            {
                return null;
            }
            ByteArrayInputStream in = new ByteArrayInputStream( encodedKey.getBytes() );
            try
            {
                return new PGPPublicKeyRing( PGPUtil.getDecoderStream( in ) );
            }
            catch ( IOException e )
            {
                throw new PgpVerifierException( e );
            }
        }
    }

    /**
     * Skips IDs already in prc and downloads the rest. The downloaded rings are added to prc, or
     * become a new collection when prc is null. For example, keyIds {A, B, B} with A already in
     * prc fetches only B. When every key is present, the download list is empty, no request is
     * made and prc comes back as it was. Empty server or key lists raise IllegalArgumentException;
     * a key no server supplies raises PgpVerifierNoKeyException.
     */
    @Override
    public PGPPublicKeyRingCollection addKeys( Collection<String> serverUrls, Collection<Long> keyIds,
                                               PGPPublicKeyRingCollection prc )
        throws PgpVerifierException
    {
        if ( Util.isEmpty( serverUrls ) )
        {
            throw new IllegalArgumentException( "No server URL list provided" );
        }
        if ( Util.isEmpty( keyIds ) )
        {
            throw new IllegalArgumentException( "No key ID list provided" );
        }
        // The set drops duplicate IDs so each key is fetched once.
        Set<Long> keysToDownload = new HashSet<Long>( keyIds );

        try
        {
            if ( prc != null )
            {
                List<Long> existingKeys = new ArrayList<Long>( keyIds.size() );
                for ( Long keyId : keyIds )
                {
                    PGPPublicKey pk = prc.getPublicKey( keyId );
                    if ( pk != null )
                    {
                        existingKeys.add( keyId );
                    }
                }
                if ( existingKeys.size() > 0 )
                {
                    keysToDownload.removeAll( existingKeys );
                }
                if ( keyIds.size() < 1 )
                {
                    return prc;
                }
            }
            
            Collection<PGPPublicKeyRing> keys = getKeyRingsFromRemote( serverUrls, keysToDownload );
            if ( prc == null )
            {
                prc = new PGPPublicKeyRingCollection (keys);
            }
            else
            {
                for (PGPPublicKeyRing kr : keys)
                {
                    // The static addPublicKeyRing returns the combined collection, hence the
                    // reassignment on each ring.
                    prc = PGPPublicKeyRingCollection.addPublicKeyRing( prc, kr );
                }
            }
            return prc;
        }
        catch ( PgpVerifierException e )
        {
            throw e;
        }
        catch ( IOException e )
        {
            throw new PgpVerifierException( e );
        }
        catch ( PGPException e )
        {
            throw new PgpVerifierException( e );
        }
        
    }

    /**
     * Returns the collection produced by removePublicKeyRing. A missing key raises
     * PgpVerifierNoKeyException with the ID in hex, e.g. 255 shows as "ff".
     */
    @Override
    public PGPPublicKeyRingCollection removeKey( PGPPublicKeyRingCollection prc, Long keyId )
                                    throws PgpVerifierException
    {
        try
        {
            PGPPublicKeyRing keyRing = prc.getPublicKeyRing( keyId );
            if (keyRing == null )
            {
                throw new PgpVerifierNoKeyException( keyId, "No key found for id: " + Long.toHexString( keyId ) );
            }
            return PGPPublicKeyRingCollection.removePublicKeyRing( prc, keyRing );
        }
        catch ( PGPException e )
        {
            throw new PgpVerifierException( e );
        }
    }
    
    /**
     * Collects the primary key ID of every ring, downloads them all again, and returns a new
     * collection built only from the downloaded rings; prc itself is only read. An empty prc
     * yields an empty collection without network access. Any key that no server returns raises
     * PgpVerifierNoKeyException.
     */
    @Override
    public PGPPublicKeyRingCollection updateKeys( Collection<String> serverUrls, PGPPublicKeyRingCollection prc )
                                    throws PgpVerifierException
    {
        try
        {
            Set<Long> keysToDownload = new HashSet<Long>();
            Iterator<PGPPublicKeyRing> keyRingIter = prc.getKeyRings();
            while ( keyRingIter.hasNext() )
            {
                PGPPublicKeyRing publicKeyRing = keyRingIter.next();

                keysToDownload.add( publicKeyRing.getPublicKey().getKeyID() );
            }
            return new PGPPublicKeyRingCollection( getKeyRingsFromRemote( serverUrls, keysToDownload ) );
        }
        catch ( MalformedURLException e )
        {
            throw new PgpVerifierException( e );
        }
        catch ( IOException e )
        {
            throw new PgpVerifierException( e );
        }
        catch ( PGPException e )
        {
            throw new PgpVerifierException( e );
        }
    }

    /**
     * Returns the IDs in keys that have no matching key in prc, sorted ascending. For example,
     * keys {3, 1, 2} against a prc holding 2 gives {1, 3}. A lookup that throws counts as missing.
     * Empty keys (per Util.isEmpty) give null, and a null prc returns keys itself, not a copy.
     */
    @Override
    public Collection<Long> diffKeys( Collection<Long> keys, PGPPublicKeyRingCollection prc )
    {
        if ( Util.isEmpty( keys ) )
        {
            return null;
        }
        if ( prc == null )
        {
            return keys;
        }
        TreeSet<Long> res = new TreeSet<Long>();
        for ( Long keyId : keys )
        {
            try
            {
                if ( prc.getPublicKey( keyId ) == null )
                {
                    res.add( keyId );
                }
            }
            catch ( PGPException e )
            {
                res.add( keyId );
            }
        }

        return res;
    }

    /**
     * Reads every signature's key ID, adds missing keys through addKeys, then checks requests in
     * order with one factory over the resulting collection. Each request gets _verified and, on
     * failure, a PgpVerifierBadSignatureException in _error; verification exceptions are recorded,
     * not thrown. With failFast the first failure returns at once, and later requests keep
     * _verified false and _error null. Key retrieval and parsing problems still throw
     * PgpVerifierException. A null requests array returns prc as given.
     */
    @Override
    public PGPPublicKeyRingCollection verify( Collection<String> serverUrls, PGPPublicKeyRingCollection prc,
                                              boolean failFast, VerifyRequest... requests )
        throws PgpVerifierException
    {
        if ( requests == null )
        {
            return prc;
        }

        // The sorted set collapses requests signed by the same key into one download.
        TreeSet<Long> keys = new TreeSet<Long>();
        try
        {
            for ( VerifyRequest request : requests )
            {
                // getSigStream gives a fresh stream over the stored bytes, so getSigString can
                // still read the signature below.
                keys.add( PgpHelper.getKeyId( request.getSigStream() ) );
            }
            // A signer key no server supplies aborts the whole call here, before any request is
            // checked.
            PGPPublicKeyRingCollection coll = addKeys( serverUrls, keys, prc );
            StreamVerifierAttributes attributes = new StreamVerifierAttributes( "asc", false, true );
            // Built over coll, not prc, so keys fetched above are available to every request.
            PgpStreamVerifierFactory factory = new PgpStreamVerifierFactory( attributes, coll );
            for ( VerifyRequest request : requests )
            {
                try
                {
                    request._verified = PgpHelper.verifyStream( request._binary, request.getSigString(), factory );
                    if ( !request._verified )
                    {
                        // A plain false result has no cause; a thrown exception is kept as the
                        // cause in the catch below.
                        request._error = new PgpVerifierBadSignatureException();
                        if ( failFast )
                        {
                            return coll;
                        }
                    }
                }
                catch ( Exception e )
                {
                    request._error = new PgpVerifierBadSignatureException( e );
                    if ( failFast )
                    {
                        return coll;
                    }
                }
            }
            return coll;
        }
        catch ( PgpVerifierException e )
        {
            throw e;
        }
        catch ( IOException e )
        {
            throw new PgpVerifierException( e );
        }
        catch ( PGPException e )
        {
            throw new PgpVerifierException( e );
        }
        catch ( StreamVerifierException e )
        {
            throw new PgpVerifierException( e );
        }
    }

    /**
     * Converts the list to an array and delegates; a null or empty list returns null, whereas the
     * array form returns prc for a null array.
     */
    @Override
    public PGPPublicKeyRingCollection verify( Collection<String> serverUrls, PGPPublicKeyRingCollection prc,
                                              boolean failFast,
                                              List<VerifyRequest> requests )
        throws PgpVerifierException
    {
        if ( Util.isEmpty( requests ) )
        {
            return null;
        }
        return verify( serverUrls, prc, failFast, requests.toArray( new VerifyRequest[requests.size()] ) );
    }

    /**
     * Same per-request loop and failFast handling as the serverUrls form, but it uses only the
     * keys already in prc and returns nothing. A failure to create the factory becomes
     * PgpVerifierException.
     */
    public void verify( PGPPublicKeyRingCollection prc, boolean failFast, VerifyRequest... requests )
        throws PgpVerifierException
    {
        try
        {
            StreamVerifierAttributes attributes = new StreamVerifierAttributes( "asc", false, true );
            PgpStreamVerifierFactory factory = new PgpStreamVerifierFactory( attributes, prc );
            for ( VerifyRequest request : requests )
            {
                try
                {
                    request._verified = PgpHelper.verifyStream( request._binary, request.getSigString(), factory );
                    if ( !request._verified )
                    {
                        request._error = new PgpVerifierBadSignatureException();
                        if ( failFast )
                        {
                            return;
                        }
                    }
                }
                catch ( Exception e )
                {
                    request._error = new PgpVerifierBadSignatureException( e );
                    if ( failFast )
                    {
                        return;
                    }
                }
            }

        }
        catch ( StreamVerifierException e )
        {
            throw new PgpVerifierException( e );
        }

    }

    /**
     * Fetches one ring per key ID, in the iteration order of keyIds. For example, 2 keys and 3
     * servers give 6 targets in one BatchRetrieval, run one after another in a single executor
     * task while this thread waits. HTTP failures are logged, not thrown; what counts is whether
     * each Cage then finds a complete block on some server. The first key without one raises
     * PgpVerifierNoKeyException. Its message includes the formatted HTTP errors, or "null" when
     * every fetch succeeded.
     */
    private Collection<PGPPublicKeyRing> getKeyRingsFromRemote( Collection<String> serverUrls,
                                                                Collection<Long> keyIds )
        throws MalformedURLException, PgpVerifierException
    {
        // Returning early avoids getting a transport and submitting an empty batch.
        if ( keyIds.isEmpty() )
        {
            return new ArrayList<PGPPublicKeyRing>();
        }

            BatchRetrieval req = new BatchRetrieval( transportProvider.getTransport() );
            List<Cage> cages = new ArrayList<Cage>( keyIds.size() );
            for ( Long keyId : keyIds )
            {
                // Every cage must exist before submission, since building them is what fills the
                // batch's target list.
                cages.add( new Cage( keyId, serverUrls, req ) );
            }

            Future<BatchRetrievalResponse> responseFuture = executor.submit( req );
            BatchRetrievalResponse response;
            try
            {
                // Interruption, or any exception escaping the batch, is wrapped as
                // PgpVerifierException.
                response = responseFuture.get();
            }
            catch ( InterruptedException e )
            {
                throw new PgpVerifierException( e );
            }
            catch ( ExecutionException e )
            {
                throw new PgpVerifierException( e );
            }

            String httpErrors = null;
            if ( !response.isSuccess() )
            {
                httpErrors = response.formatErrors();
                logger.info( "Had some errors during key retrieval:\n" + httpErrors );
            }

            Collection<PGPPublicKeyRing> keys = new ArrayList<PGPPublicKeyRing>( keyIds.size() );
            for ( Cage c : cages )
            {
                PGPPublicKeyRing kRing = c.getRing();
                if ( kRing == null )
                {
                    throw new PgpVerifierNoKeyException( c.keyId, "No key found for id: "
                        + Long.toHexString( c.keyId ) + ", http results: " + httpErrors );
                }
                keys.add( kRing );
            }
            return keys;
    }

    /**
     * Builds a signer from the re-encoded secret key collection, the hex key ID and the
     * passphrase. It then feeds in through the signer in 4096-byte chunks until read returns -1
     * and returns the resulting signature string. The stream in is not closed here.
     */
    @Override
    public String sign( InputStream in, PGPSecretKeyRingCollection src, String hexKeyId, String pass )
                                    throws PgpVerifierException
    {
        try
        {
            StreamVerifierAttributes attributes = new StreamVerifierAttributes( "asc", false, true );
            PgpStreamVerifierFactory factory =
                new PgpStreamVerifierFactory( attributes, new ByteArrayInputStream( src.getEncoded() ), hexKeyId, pass );
            StreamVerifier signer = factory.newInstance();
            byte[] buf = new byte[4096];
            for ( int n = in.read( buf ); n != -1; n = in.read( buf ) )
            {
                signer.bytesReady( buf, 0, n );
            }
            return signer.getSignature();
        }
        catch ( IOException e )
        {
            throw new PgpVerifierException( e );
        }
        catch ( StreamObserverException e )
        {
            throw new PgpVerifierException( e );
        }
    }

}
