/*
 * Loading the key store with a wrong PIN must fail with an IllegalStateException whose cause chain
 * holds a FailedLoginException.
 */
package es.zensavia.transport.key;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.security.auth.login.FailedLoginException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;

class KeyMasterPinTest {

    @Test
    void wrongPinFails() {
        KeyMaster keyMaster = Token.keyMaster();
        keyMaster.setKeystorePassword("00000000".toCharArray());

        // indexOfType searches the whole cause chain and gives -1 when the type is absent, so the
        // login failure may be wrapped at any depth.
        IllegalStateException e = assertThrows(IllegalStateException.class, keyMaster::initByPKCS11KeyStore);
        assertTrue(ExceptionUtils.indexOfType(e, FailedLoginException.class) >= 0);
    }
}
