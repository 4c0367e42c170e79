package com.telralix.mercury.plexus.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.plexus.component.annotations.Component;

/**
 * Hands out transports that fetch a URL with a plain HTTP GET.
 */
@Component( role = TransportProvider.class )
public class DefaultTransportProvider
    implements TransportProvider
{

    public Transport getTransport()
    {
        return new Transport()
        {
            /**
             * Returns the body when the response code is expected. A connection failure stays an
             * IOException.
             */
            public InputStream fetch( String url, int... expectedCodes )
                throws TransportException, IOException
            {
                HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
                int code = connection.getResponseCode();
                for ( int expected : expectedCodes )
                {
                    if ( code == expected )
                    {
                        return connection.getInputStream();
                    }
                }
                connection.disconnect();
                throw new TransportException( "Unexpected HTTP response code " + code + " from " + url, code );
            }
        };
    }

}
