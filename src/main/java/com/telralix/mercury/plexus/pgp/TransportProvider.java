/*
 * Supplies the Transport; DefaultPgpVerifier requests one for each download batch.
 */
package com.telralix.mercury.plexus.pgp;

public interface TransportProvider
{
    Transport getTransport();
}
