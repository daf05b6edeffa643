/*
 * Wraps a URL as a URLConnection that opens the URL's own connection on first connect and reads
 * its input through it; getInputStream connects first, so callers may skip connect.
 */
package es.zensavia.transport.a;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Соединение, открывающее вложенный URL его собственным соединением
 */
public class ProtocolConnection extends URLConnection {

    private URLConnection connection;

    public ProtocolConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() throws IOException {
        // The connected flag stops repeated calls from opening a second inner connection.
        if (!connected) {
            connection = url.openConnection();
            connection.connect();
            connected = true;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return connection.getInputStream();
    }
}
