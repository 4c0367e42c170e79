/*
 * Callable that runs a list of key-download targets one after another over a single Transport,
 * then wraps itself in a response. Callers fill the list through getTargets before submitting, and
 * the response reads those same targets afterwards.
 */
package com.telralix.mercury.plexus.pgp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class BatchRetrieval
    implements Callable<BatchRetrievalResponse>
{

    private final Transport transport;

    private final List<RetrievalTarget> targets;

    public BatchRetrieval( Transport transport )
    {
        this.transport = transport;
        targets = new ArrayList<RetrievalTarget>();
    }

    public List<RetrievalTarget> getTargets()
    {
        return targets;
    }

    public BatchRetrievalResponse call()
        throws Exception
    {
        for ( RetrievalTarget target : targets )
        {
            target.execute( transport );
        }
        return new BatchRetrievalResponse( this );
    }

}
