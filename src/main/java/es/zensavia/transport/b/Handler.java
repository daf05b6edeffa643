/*
 * Connects URLs whose protocol matches the scheme Protocols gives for "b" through a
 * ProtocolConnection on a rewritten URL, and hands every other protocol to the URL's own
 * connection.
 */
package es.zensavia.transport.b;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import es.zensavia.transport.a.ProtocolConnection;
import es.zensavia.transport.a.Protocols;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL u) throws IOException
    {
        if(u.getProtocol().equals(Protocols.scheme("b")))
            {
            	// Quita los dos primeros caracteres de la URL antes de abrirla
                URL u1 = new URL(u.toString().substring(2));
                // If the shortened string is not a valid URL, new URL throws
                // MalformedURLException, which is an IOException and reaches the caller.
                return new ProtocolConnection(u1);
            }
       return u.openConnection();
    }
}
