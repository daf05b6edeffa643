package ru.centerinform.transporter.pki.jni;

import java.io.IOException;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Stand-in for the token vendor's JNI library (CenterInform), which can't be had here:
 * the members KeyMaster calls, done through the JDK's own PKCS#11 wrapper.
 */
public class PKCS11JNI {

    private final PKCS11 pkcs11;

    public PKCS11JNI(String libraryPath) throws IOException, PKCS11Exception {
        pkcs11 = PKCS11.getInstance(libraryPath, "C_GetFunctionList", null, false);
    }

    /**
     * Index of the first slot with a token whose model contains the text, or -1
     */
    public int findSlot(String model) throws PKCS11Exception {
        long[] slots = pkcs11.C_GetSlotList(true);
        for (int i = 0; i < slots.length; i++) {
            if (String.valueOf(pkcs11.C_GetTokenInfo(slots[i]).model).contains(model)) {
                return i;
            }
        }
        return -1;
    }

    public void cFinalize() throws PKCS11Exception {
        pkcs11.C_Finalize(null);
    }
}
