/*
 * Immutable outcome of one fetch: a success flag, a code (200 on success, 0 for an I/O error) and
 * the failure cause, which is null on success.
 */
package com.telralix.mercury.plexus.pgp;

public class RetrievalTargetResponse
{

    private final boolean success;

    private final int responseCode;

    private final Throwable exception;

    public RetrievalTargetResponse( boolean success, int responseCode, Throwable exception )
    {
        this.success = success;
        this.responseCode = responseCode;
        this.exception = exception;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public Throwable getException()
    {
        return exception;
    }

}
