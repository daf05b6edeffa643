/*
 * Wraps the test server's key manager with a fixed alias. An alias present in server.p12 comes
 * back as the only client alias. An alias the key store lacks makes getClientAliases throw
 * IllegalStateException.
 */
package es.zensavia.transport.key;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.net.ssl.X509ExtendedKeyManager;

import org.junit.jupiter.api.Test;

class X509ExtendedKeyManagerWrapperTest {

    @Test
    void anAliasTheKeyStoreLacksIsRefused() throws Exception {
        // The cast relies on the default factory's first key manager being an
        // X509ExtendedKeyManager.
        X509ExtendedKeyManager manager = (X509ExtendedKeyManager) Token.serverKeyManagers()[0];

        assertArrayEquals(new String[] { "server" },
            new X509ExtendedKeyManagerWrapper(manager, "server").getClientAliases("RSA", null));
        // Both construction and the call sit inside the lambda, so either may be the one that
        // throws.
        assertThrows(IllegalStateException.class,
            () -> new X509ExtendedKeyManagerWrapper(manager, "missing").getClientAliases("RSA", null));
    }
}
