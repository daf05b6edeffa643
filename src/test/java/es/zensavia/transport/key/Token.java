package es.zensavia.transport.key;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/** The SoftHSM2 token that stubs/softhsm-token.sh makes for the build */
final class Token {
    /**
     * Without the token.dir property, new File(null) throws NullPointerException and the class
     * fails to initialize.
     */
    static final File DIR = new File(System.getProperty("token.dir"));

    /** NativeLibrarian on the token's app home, joined to KeyMaster as a user joins them */
    static KeyMaster keyMaster() {
        NativeLibrarian librarian = new NativeLibrarian();
        librarian.setAppHome(new File(DIR, "app-home"));
        librarian.initNativeComponents();
        // The singleton is shared by all tests in the JVM, so each call sets the config file on it
        // again.
        KeyMaster keyMaster = KeyMaster.getInstance();
        keyMaster.setPKCS11ConfigFile(librarian.getPKCS11ConfigFile());
        return keyMaster;
    }

    /** The key managers of the test server's key store, server.p12 */
    static KeyManager[] serverKeyManagers() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "server.p12"))) {
            // The key store and its key both use the password "server".
            keyStore.load(in, "server".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, "server".toCharArray());
        return factory.getKeyManagers();
    }
}
