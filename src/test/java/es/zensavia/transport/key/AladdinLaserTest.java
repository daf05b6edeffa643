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
        KeyMaster.USE_NEW_ALADDIN_LIBRARY = true;
        NativeLibrarian librarian = new NativeLibrarian();
        librarian.setAppHome(Token.DIR.toPath().resolve("app-home").toFile());
        librarian.initNativeComponents();
        assertTrue(Files.readString(librarian.getPKCS11ConfigFile().toPath()).contains("library = \"" + ALADDIN_LIBRARY + "\""));

        KeyMaster keyMaster = KeyMaster.getInstance();
        keyMaster.setPKCS11ConfigFile(librarian.getPKCS11ConfigFile());
        keyMaster.initByPKCS11KeyStore();

        assertEquals("0", keyMaster.getSlotIndex());
        assertEquals("new", keyMaster.getCertificateCN());
        assertEquals("RSA", keyMaster.getPrivateKey().getAlgorithm());

        keyMaster.close();

        PKCS11 pkcs11 = PKCS11.getInstance(ALADDIN_LIBRARY, "C_GetFunctionList", null, false);
        PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> pkcs11.C_GetSlotList(true));
        assertEquals("CKR_CRYPTOKI_NOT_INITIALIZED", e.getMessage());
    }
}
