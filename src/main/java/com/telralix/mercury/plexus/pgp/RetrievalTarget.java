/*
 * Models one download. execute fetches a URL through a Transport, copies the body into the given
 * OutputStream and records the outcome as a RetrievalTargetResponse. Until execute finishes,
 * response is null, which is how isExecuted and isSuccess tell a pending target from a finished
 * one. formatResults turns that state into one report line.
 */
package com.telralix.mercury.plexus.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.codehaus.plexus.util.IOUtil;

public class RetrievalTarget
{

    private final String key;

    private final String targetUrl;

    private final OutputStream targetStorage;

    /**
     * Set only by execute; null means the target has not run.
     */
    private RetrievalTargetResponse response;

    public RetrievalTarget( String key, String targetUrl, OutputStream targetStorage )
    {
        this.key = key;
        this.targetUrl = targetUrl;
        this.targetStorage = targetStorage;
    }

    public boolean isExecuted()
    {
        return response != null;
    }

    public boolean isSuccess()
    {
        if ( response != null )
        {
            return response.isSuccess();
        }
        else
        {
            return false;
        }
    }

    /**
     * Produces lines such as "k@u : Success", "k@u : Failed (HTTP response code=404, exception
     * <message>)" when a cause is present, or "k@u : Executing..." before execute has run.
     */
    public String formatResults()
    {
        StringBuilder sb = new StringBuilder( getKey() );
        sb.append( " : " );
        if ( isSuccess() )
        {
            sb.append( "Success" );
        }
        else if ( isExecuted() )
        {
            sb.append( "Failed (" );
            sb.append( "HTTP response code=" );
            sb.append( getResponse().getResponseCode() );
            if ( getResponse().getException() != null )
            {
                sb.append( ", exception " );
                sb.append( getResponse().getException().getMessage() );
            }
            sb.append( ")" );
        }
        else
        {
            sb.append( "Executing..." );
        }
        return sb.toString();
    }

    public String getKey()
    {
        return key;
    }

    public String getTargetUrl()
    {
        return targetUrl;
    }

    public OutputStream getTargetStorage()
    {
        return targetStorage;
    }

    public RetrievalTargetResponse getResponse()
    {
        return response;
    }

    /**
     * Accepts only HTTP 200. Failures are recorded, not thrown: a TransportException keeps its
     * unexpected code and an IOException records code 0. If copying fails partway, targetStorage
     * may already hold part of the body, which Cage only uses if it contains a complete block.
     */
    public void execute( Transport transport )
    {
        InputStream target = null;
        try
        {
            target = transport.fetch( targetUrl, 200 );
            IOUtil.copy( target, targetStorage );
            response = new RetrievalTargetResponse( true, 200, null );
        }
        catch ( TransportException e )
        {
            response = new RetrievalTargetResponse( false, e.getUnexpectedCode(), e );
        }
        catch ( IOException e )
        {
            response = new RetrievalTargetResponse( false, 0, e );
        }
        finally
        {
            IOUtil.close( target );
        }
    }

}
