/*
 * These tests look the verifier up from a new Plexus container, as callers do, and point it at a
 * local HTTP server whose handlers act like HKP key servers. The lookup handler counts each
 * request by key ID in hits, and the fetch tests read those counts to show which keys a call
 * downloaded. Because JUnit makes a new instance for every test, hits starts empty each time, and
 * setUp gives each test its own server and container, which tearDown stops and disposes. The
 * offline tests cast to DefaultPgpVerifier and pass key collections built from classpath
 * resources, so they need no server.
 */
package com.telralix.mercury.plexus.pgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.codehaus.plexus.DefaultPlexusContainer;
import org.codehaus.plexus.util.IOUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the verifier as its callers get it: looked up from a Plexus container. Keys are served by an
 * HTTP server on 127.0.0.1 that answers like an HKP key server.
 */
public class DefaultPgpVerifierTest
{
    /**
     * Key ID that the lookup handler answers with one.pub.asc; signMakesASignatureThatVerifies
     * passes the same digits as a hex string to sign.
     */
    private static final long ONE = 0x3CAC9DE642857C96L;

    /**
     * Key ID that the lookup handler answers with two.pub.asc.
     */
    private static final long TWO = 0x5B96FEA3A5DD8882L;

    private DefaultPlexusContainer container;

    private PgpVerifier verifier;

    private HttpServer server;

    /**
     * Holds a single base URL, built after start because the port is only known then.
     */
    private List<String> servers;

    /** Lookups per 16-digit hex key ID. */
    private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();

    @Before
    public void setUp()
        throws Exception
    {
        container = new DefaultPlexusContainer();
        verifier = container.lookup( PgpVerifier.class, "sks" );

        // Port 0 lets the system pick a free port, read back from getAddress below.
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/pks/lookup", this::lookup );
        // Any lookup under this prefix gets a 404, so a base URL ending in /empty acts as a server
        // that holds no keys.
        server.createContext( "/empty/pks/lookup", exchange -> reply( exchange, 404, "Not found" ) );
        server.start();
        servers = Collections.singletonList( "http://127.0.0.1:" + server.getAddress().getPort() );
    }

    @After
    public void tearDown()
    {
        server.stop( 0 );
        container.dispose();
    }

    private void lookup( HttpExchange exchange )
        throws IOException
    {
        // Everything up to and including "search=0x" is cut, so the key ID must be the last part
        // of the query; "...search=0x3cac9de642857c96" leaves "3cac9de642857c96".
        String hex = exchange.getRequestURI().getQuery().replaceFirst( ".*search=0x", "" );
        // The count rises before the 404 check, so lookups of unknown keys are counted too.
        hits.merge( hex, 1, Integer::sum );
        // %016x gives 16 lowercase zero-padded digits, so a request matches only if it is sent in
        // that form, and hits(long) formats its key the same way.
        String name = hex.equals( String.format( "%016x", ONE ) ) ? "one.pub.asc"
                        : hex.equals( String.format( "%016x", TWO ) ) ? "two.pub.asc" : null;
        if ( name == null )
        {
            reply( exchange, 404, "No results found" );
            return;
        }
        // The armored key is wrapped in an HTML pre block, so the verifier must find the key
        // inside an HTML page.
        reply( exchange, 200, "<html><body><pre>\n" + IOUtil.toString( resource( name ) ) + "</pre></body></html>\n" );
    }

    private static void reply( HttpExchange exchange, int code, String body )
        throws IOException
    {
        byte[] bytes = body.getBytes( "UTF-8" );
        // The length is the UTF-8 byte count rather than the character count, so the header
        // matches what is written.
        exchange.sendResponseHeaders( code, bytes.length );
        try ( OutputStream out = exchange.getResponseBody() )
        {
            out.write( bytes );
        }
    }

    private int hits( long keyId )
    {
        // A key that was never requested counts as 0.
        return hits.getOrDefault( String.format( "%016x", keyId ), 0 );
    }

    private InputStream resource( String name )
    {
        return getClass().getResourceAsStream( "/" + name );
    }

    private PGPPublicKeyRingCollection keys( String... names )
        throws Exception
    {
        PGPPublicKeyRingCollection prc = new PGPPublicKeyRingCollection( Collections.emptyList() );
        for ( String name : names )
        {
            PGPPublicKeyRing ring = new PGPPublicKeyRing( PGPUtil.getDecoderStream( resource( name ) ) );
            // addPublicKeyRing returns a new collection, so the result must be reassigned on each
            // pass.
            prc = PGPPublicKeyRingCollection.addPublicKeyRing( prc, ring );
        }
        return prc;
    }

    private VerifyRequest request( String data, String sig )
        throws IOException
    {
        return new VerifyRequest( resource( data ), resource( sig ) );
    }

    private VerifyRequest altered( InputStream sig )
        throws IOException
    {
        // The data no longer matches what the signature covers, so checking the signature must
        // fail.
        return new VerifyRequest( new ByteArrayInputStream( "altered".getBytes() ), sig );
    }

    @Test
    public void removeKeyDropsThePresentRingAndRefusesAnAbsentOne()
        throws Exception
    {
        // Removing ONE from a collection of both keys must leave TWO; a second removal of the same
        // ID must raise PgpVerifierNoKeyException carrying that ID.
        PGPPublicKeyRingCollection prc = verifier.removeKey( keys( "one.pub.asc", "two.pub.asc" ), ONE );
        assertNull( prc.getPublicKey( ONE ) );
        assertNotNull( prc.getPublicKey( TWO ) );
        try
        {
            verifier.removeKey( prc, ONE );
            fail();
        }
        catch ( PgpVerifierNoKeyException e )
        {
            assertEquals( Long.valueOf( ONE ), e.getKeyId() );
        }
    }

    @Test
    public void diffKeysListsTheMissingIds()
        throws Exception
    {
        // With ONE held, only TWO is missing; an empty ID list gives null rather than an empty
        // set.
        assertEquals( Collections.singleton( TWO ), verifier.diffKeys( Arrays.asList( ONE, TWO ), keys( "one.pub.asc" ) ) );
        assertNull( verifier.diffKeys( Collections.<Long> emptyList(), keys( "one.pub.asc" ) ) );
    }

    @Test
    public void offlineVerifyRecordsEachOutcome()
        throws Exception
    {
        // With failFast false every request is checked, and each one keeps its own result: good
        // and other verify, while bad records a bad-signature error.
        VerifyRequest good = request( "one.txt", "one.txt.asc" );
        VerifyRequest bad = altered( resource( "one.txt.asc" ) );
        VerifyRequest other = request( "two.txt", "two.txt.asc" );
        ( (DefaultPgpVerifier) verifier ).verify( keys( "one.pub.asc", "two.pub.asc" ), false, good, bad, other );
        assertTrue( good.isVerified() );
        assertNull( good.getError() );
        assertFalse( bad.isVerified() );
        assertTrue( bad.getError() instanceof PgpVerifierBadSignatureException );
        assertTrue( other.isVerified() );
    }

    @Test
    public void offlineVerifyStopsAtTheFirstFailureWhenFailFast()
        throws Exception
    {
        VerifyRequest bad = altered( resource( "one.txt.asc" ) );
        // With failFast true the check stops at bad, so skipped is neither verified nor marked
        // with an error.
        VerifyRequest skipped = request( "two.txt", "two.txt.asc" );
        ( (DefaultPgpVerifier) verifier ).verify( keys( "one.pub.asc", "two.pub.asc" ), true, bad, skipped );
        assertTrue( bad.getError() instanceof PgpVerifierBadSignatureException );
        assertFalse( skipped.isVerified() );
        assertNull( skipped.getError() );
    }

    @Test( expected = IllegalArgumentException.class )
    public void verifyRequestRefusesANullStream()
        throws Exception
    {
        new VerifyRequest( resource( "one.txt" ), null );
    }

    @Test
    public void retrievalClosesTheFetchedStreamWhetherTheCopyEndsOrFails()
    {
        // The counter lives in an array because the anonymous stream cannot assign to a captured
        // local.
        final int[] closed = { 0 };
        for ( final boolean cut : new boolean[] { false, true } )
        {
            RetrievalTarget target = new RetrievalTarget( "k", "http://k", new ByteArrayOutputStream() );
            // The transport ignores its arguments; when cut is false the stream is empty and the
            // copy ends, and when cut is true the first read throws.
            target.execute( ( url, codes ) -> new InputStream()
            {
                public int read()
                    throws IOException
                {
                    if ( cut )
                    {
                        throw new IOException( "cut" );
                    }
                    return -1;
                }

                public void close()
                {
                    closed[0]++;
                }
            } );
            // The target reports success only when the copy ended without an IOException.
            assertEquals( !cut, target.isSuccess() );
        }
        // One close per pass shows the stream is closed on both the normal path and the failing
        // path.
        assertEquals( 2, closed[0] );
    }

    @Test
    public void addKeysFetchesOnlyTheKeysNotYetHeld()
        throws Exception
    {
        // Starting from null, both keys are fetched, one request each.
        PGPPublicKeyRingCollection prc = verifier.addKeys( servers, Arrays.asList( ONE, TWO ), null );
        assertEquals( 2, prc.size() );
        assertEquals( 1, hits( ONE ) );

        // ONE is already held, so only TWO is fetched again: ONE stays at 1 hit and TWO reaches 2
        // over both calls.
        prc = verifier.addKeys( servers, Arrays.asList( ONE, TWO ), keys( "one.pub.asc" ) );
        assertNotNull( prc.getPublicKey( TWO ) );
        assertEquals( 2, prc.size() );
        assertEquals( 1, hits( ONE ) );
        assertEquals( 2, hits( TWO ) );
    }

    @Test
    public void addKeysFindsAKeyPastAServerThatLacksIt()
        throws Exception
    {
        // The first base URL answers 404, so the verifier must move on to the second to find ONE.
        List<String> both = Arrays.asList( servers.get( 0 ) + "/empty", servers.get( 0 ) );
        assertNotNull( verifier.addKeys( both, Collections.singleton( ONE ), null ).getPublicKey( ONE ) );
    }

    @Test
    public void addKeysFailsForAKeyNoServerHas()
        throws Exception
    {
        try
        {
            // No handler knows 0x1234, so every server gives a 404 and the exception carries that
            // ID.
            verifier.addKeys( servers, Collections.singleton( 0x1234L ), null );
            fail();
        }
        catch ( PgpVerifierNoKeyException e )
        {
            assertEquals( Long.valueOf( 0x1234L ), e.getKeyId() );
        }
        try
        {
            // With no servers to try, the call is refused with IllegalArgumentException before
            // anything is fetched.
            verifier.addKeys( Collections.<String> emptyList(), Collections.singleton( ONE ), null );
            fail();
        }
        catch ( IllegalArgumentException e )
        {
            // expected
        }
    }

    @Test
    public void updateKeysDownloadsTheHeldKeysAgain()
        throws Exception
    {
        // Refreshing a collection that holds only ONE must request ONE exactly once.
        PGPPublicKeyRingCollection prc = verifier.updateKeys( servers, keys( "one.pub.asc" ) );
        assertNotNull( prc.getPublicKey( ONE ) );
        assertEquals( 1, hits( ONE ) );
    }

    @Test
    public void verifyFetchesEachSignersKey()
        throws Exception
    {
        VerifyRequest one = request( "one.txt", "one.txt.asc" );
        VerifyRequest two = request( "two.txt", "two.txt.asc" );
        // With no starting collection, each signer's key is fetched, so the result holds both
        // rings.
        PGPPublicKeyRingCollection prc = verifier.verify( servers, null, false, one, two );
        assertTrue( one.isVerified() );
        assertTrue( two.isVerified() );
        assertEquals( 2, prc.size() );
        // An empty request list returns null instead of a collection.
        assertNull( verifier.verify( servers, null, false, Collections.<VerifyRequest> emptyList() ) );
    }

    @Test
    public void signMakesASignatureThatVerifies()
        throws Exception
    {
        PGPSecretKeyRingCollection secret =
            new PGPSecretKeyRingCollection( PGPUtil.getDecoderStream( resource( "one.sec.asc" ) ) );
        // sign returns the signature as text, which is turned back into a stream below to check
        // it.
        String sig = verifier.sign( resource( "one.txt" ), secret, "3C4E18D7C5D0E272", "secret" );
        VerifyRequest good = new VerifyRequest( resource( "one.txt" ), new ByteArrayInputStream( sig.getBytes() ) );
        VerifyRequest bad = altered( new ByteArrayInputStream( sig.getBytes() ) );
        ( (DefaultPgpVerifier) verifier ).verify( keys( "one.pub.asc" ), false, good, bad );
        assertTrue( good.isVerified() );
        assertFalse( bad.isVerified() );
        try
        {
            // A wrong passphrase must raise PgpVerifierException instead of producing a signature.
            verifier.sign( resource( "one.txt" ), secret, "3C4E18D7C5D0E272", "wrong" );
            fail();
        }
        catch ( PgpVerifierException e )
        {
            // expected
        }
    }
}
