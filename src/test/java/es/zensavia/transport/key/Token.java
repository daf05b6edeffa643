package es.zensavia.transport.key;

import java.io.File;

/** The SoftHSM2 token that stubs/softhsm-token.sh makes for the build */
final class Token {
    static final File DIR = new File(System.getProperty("token.dir"));

    /** NativeLibrarian on the token's app home, joined to KeyMaster as a user joins them */
    static KeyMaster keyMaster() {
        NativeLibrarian librarian = new NativeLibrarian();
        librarian.setAppHome(new File(DIR, "app-home"));
        librarian.initNativeComponents();
        KeyMaster keyMaster = KeyMaster.getInstance();
        keyMaster.setPKCS11ConfigFile(librarian.getPKCS11ConfigFile());
        return keyMaster;
    }
}
