/*
 * Starts an HTTPS server that requires a client certificate and answers with the subject it
 * received. It then drives KeyMaster so that plain HttpsURLConnection requests present the token's
 * certificate. The ordered steps check that init presents "new", that pinning "old" and
 * reinstalling switches to it, that host names are still checked, and that real trust managers
 * reject the server. The static flag and the singleton carry over between steps.
 */
package es.zensavia.transport.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/** An HTTPS server on loopback, certified for localhost, that needs client authentication and answers with the client's subject */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SSLConfiguratorTest {

    private static HttpsServer server;
    private static final KeyMaster keyMaster = Token.keyMaster();

    @BeforeAll
    static void startServer() throws Exception {
        // Keep-alive is off so each request opens a new connection and handshake. A pooled
        // connection could otherwise reuse an earlier session's client certificate after a
        // reinstall.
        System.setProperty("http.keepAlive", "false");
        SSLContext context = SSLContext.getInstance("TLS");
        // The server accepts any client certificate, so only the client's choice of certificate is
        // under test.
        context.init(Token.serverKeyManagers(), SSLConfigurator.getTrustAllManagers(), null);

        // Port 0 lets the system pick a free port; clientSubject reads it back from getAddress.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // The context's default parameters are kept and only need-client-auth is added, so
                // a client without a certificate fails the handshake.
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", exchange -> {
            // X500Principal.getName gives the RFC 2253 form, e.g. "CN=new,O=Transport", with no
            // spaces after commas.
            byte[] body = ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName()
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static String clientSubject(String host) throws Exception {
        URL url = new URL("https://" + host + ":" + server.getAddress().getPort() + "/");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    @Order(1)
    void initPresentsTheTokenCertificate() throws Exception {
        // Set before init so the client accepts the test server's certificate.
        SSLConfigurator.USE_DUMMY_TRUST_MANAGER = true;
        keyMaster.initByPKCS11KeyStore();

        assertEquals("CN=new,O=Transport", clientSubject("localhost"));
    }

    @Test
    @Order(2)
    void thePinnedAliasIsPresented() throws Exception {
        // The alias is pinned and the provider reinstalled, and the next connection must present
        // the "old" certificate.
        keyMaster.setKeyAlias("old");
        keyMaster.reinstallProvider();

        assertEquals("CN=old,O=Transport", clientSubject("localhost"));
    }

    @Test
    @Order(3)
    void theServerCertificateMustNameTheHost() {
        // Even with all server certificates trusted, a host the server certificate does not name
        // must fail in the handshake.
        assertThrows(SSLHandshakeException.class, () -> clientSubject("127.0.0.1"));
    }

    @Test
    @Order(4)
    void realTrustManagersRefuseAnUnknownServer() {
        // With the flag off and the provider reinstalled, the default trust managers reject the
        // test server's certificate. The static flag stays false after this step.
        SSLConfigurator.USE_DUMMY_TRUST_MANAGER = false;
        keyMaster.reinstallProvider();

        assertThrows(SSLException.class, () -> clientSubject("localhost"));
    }
}
