/*
 * Summarises a finished BatchRetrieval by reading its live target list, so it reflects whatever
 * the targets recorded during call.
 */
package com.telralix.mercury.plexus.pgp;

public class BatchRetrievalResponse
{

    private final BatchRetrieval batchRetrieval;

    public BatchRetrievalResponse( BatchRetrieval batchRetrieval )
    {
        this.batchRetrieval = batchRetrieval;
    }

    /**
     * True unless some executed target failed; targets that never ran, and an empty list, both
     * count as success.
     */
    public boolean isSuccess()
    {
        for ( RetrievalTarget t : batchRetrieval.getTargets() )
        {
            if ( t.isExecuted() && !t.isSuccess() )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * One formatResults line per executed target that failed, each ended by a newline; empty when
     * isSuccess is true.
     */
    public String formatErrors()
    {
        StringBuilder sb = new StringBuilder();
        for ( RetrievalTarget t : batchRetrieval.getTargets() )
        {
            if ( t.isExecuted() && !t.isSuccess() )
            {
                sb.append( t.formatResults() ).append( "\n" );
            }
        }
        return sb.toString();
    }

}
