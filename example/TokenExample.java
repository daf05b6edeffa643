import java.io.File;

import es.zensavia.transport.key.KeyMaster;
import es.zensavia.transport.key.NativeLibrarian;

/**
 * Example: sets up the native folder and pkcs11.cfg in the app home given, loads the token's
 * key store and prints its certificate's details.
 */
public class TokenExample {
    public static void main(String[] args) throws Exception {
        NativeLibrarian.SHOW_INFO = false;
        NativeLibrarian librarian = new NativeLibrarian();
        librarian.setAppHome(new File(args[0]));
        librarian.initNativeComponents();

        KeyMaster keyMaster = KeyMaster.getInstance();
        keyMaster.setPKCS11ConfigFile(librarian.getPKCS11ConfigFile());
        keyMaster.initByPKCS11KeyStore();

        System.out.println("Subject: " + keyMaster.getCertificateDN());
        System.out.println("CN: " + keyMaster.getCertificateCN());
        System.out.println(keyMaster.getCertificateXML(true));
        System.out.println("Token inserted: " + keyMaster.checkTokenIsInserted());
        keyMaster.close();
    }
}
