package es.zensavia.transport.a;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (url.getProtocol().equals(Protocols.scheme("a")))  {
            // Drop the first two characters and open the remaining URL through the wrapping connection
            URL url1 = new URL(url.toString().substring(2));
            return new ProtocolConnection(url1);
        } else {
            return url.openConnection();
        }
    }
}
