/*
 * Fetches a URL's body as a stream; RetrievalTarget passes 200 as its only expected code.
 */
package com.telralix.mercury.plexus.pgp;

import java.io.IOException;
import java.io.InputStream;

public interface Transport
{
    InputStream fetch( String url, int... expectedCodes )
        throws TransportException, IOException;
}
