/*
 * Sets the new-library flag and then builds the KeyMaster. It checks that pkcs11.cfg names the
 * library path in double quotes, and that init finds the token at slot index 0 and loads the "new"
 * RSA key. It also checks that close leaves the library uninitialized.
 */
package es.zensavia.transport.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/** On the stand-in JaCarta Laser driver that .ci/run installs at /usr/lib/libjcPKCS11.so */
class AladdinLaserTest {

    private static final String ALADDIN_LIBRARY = "/usr/lib/libjcPKCS11.so";

    @Test
    void findsTheLaserSlotLoadsItsKeyAndFinalizesOnClose() throws Exception {
        // The flag is set first, before the config is written and the key store is loaded.
        KeyMaster.USE_NEW_ALADDIN_LIBRARY = true;
        KeyMaster keyMaster = Token.keyMaster();
        String config = Files.readString(Token.DIR.toPath().resolve("app-home/lib/pkcs11.cfg"));
        // The library line must use spaces around "=" and quote the path exactly as shown.
        assertTrue(config.contains("library = \"" + ALADDIN_LIBRARY + "\""));

        keyMaster.initByPKCS11KeyStore();

        assertEquals("0", keyMaster.getSlotIndex());
        assertEquals("new", keyMaster.getCertificateCN());
        assertEquals("RSA", keyMaster.getPrivateKey().getAlgorithm());

        keyMaster.close();

        // A fresh wrapper on the same library path must report CKR_CRYPTOKI_NOT_INITIALIZED after
        // close. This shows close finalized the library rather than only dropping the provider.
        PKCS11 pkcs11 = PKCS11.getInstance(ALADDIN_LIBRARY, "C_GetFunctionList", null, false);
        PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> pkcs11.C_GetSlotList(true));
        assertEquals("CKR_CRYPTOKI_NOT_INITIALIZED", e.getMessage());
    }
}
