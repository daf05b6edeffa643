package es.zensavia.transport.key;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

import org.junit.jupiter.api.Test;

class X509ExtendedKeyManagerWrapperTest {

    @Test
    void anAliasTheKeyStoreLacksIsRefused() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(Token.DIR, "server.p12"))) {
            keyStore.load(in, "server".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, "server".toCharArray());
        X509ExtendedKeyManager manager = (X509ExtendedKeyManager) factory.getKeyManagers()[0];

        assertArrayEquals(manager.getClientAliases("RSA", null),
            new X509ExtendedKeyManagerWrapper(manager, manager.getClientAliases("RSA", null)[0]).getClientAliases("RSA", null));
        assertThrows(IllegalStateException.class,
            () -> new X509ExtendedKeyManagerWrapper(manager, "missing").getClientAliases("RSA", null));
    }
}
