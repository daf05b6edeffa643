/*
 * Runs NativeLibrarian on a fresh temp app home. It checks the platform folders under lib, the
 * exact pkcs11.cfg text, and how the create_pkcs11_config_file property controls writing it: none
 * never writes, once writes only when absent, and always rewrites. An app home must be set before
 * initNativeComponents.
 */
package es.zensavia.transport.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeLibrarianTest {

    @TempDir
    File appHome;

    /**
     * The mode is a JVM-wide system property; clearing it keeps one test's mode out of the next.
     */
    @AfterEach
    void resetMode() {
        System.clearProperty("create_pkcs11_config_file");
    }

    /**
     * The property is set before the librarian is built, so both construction and init see this
     * mode.
     */
    private NativeLibrarian init(String mode) {
        System.setProperty("create_pkcs11_config_file", mode);
        NativeLibrarian librarian = new NativeLibrarian();
        librarian.setAppHome(appHome);
        librarian.initNativeComponents();
        return librarian;
    }

    @Test
    void createsPlatformFoldersAndConfigNamingTheLibraryInQuotes() throws Exception {
        NativeLibrarian librarian = init("always");

        for (String platform : new String[] { "x32", "x64", "x32_so", "x64_so" }) {
            assertTrue(new File(appHome, "lib/" + platform).isDirectory(), platform);
        }
        // The config must hold the canonical path of the 64-bit .so library, so the comparison
        // holds even when the temp folder sits behind a symbolic link.
        String library = new File(appHome, "lib/x64_so/libASEP11.so").getCanonicalPath();
        // Lines end with \r\n on every platform, the path is in double quotes, and no line break
        // follows showInfo=true.
        assertEquals("name=TransportTerminal\r\nlibrary = \"" + library + "\"\r\nshowInfo=true",
            Files.readString(librarian.getPKCS11ConfigFile().toPath()));
    }

    @Test
    void configIsWrittenAlwaysOnceOrNever() throws Exception {
        File cfg = new File(appHome, "lib/" + NativeLibrarian.PKCS11_CFG_FILENAME);

        init("none");
        assertFalse(cfg.exists());

        init("once");
        assertTrue(cfg.exists());
        // Own text put in the file survives a second "once" run. The "always" run after it
        // overwrites the file with the generated text.
        Files.writeString(cfg.toPath(), "own");
        init("once");
        assertEquals("own", Files.readString(cfg.toPath()));

        init("always");
        assertTrue(Files.readString(cfg.toPath()).startsWith("name=TransportTerminal"));
    }

    @Test
    void appHomeNotSetIsRefused() {
        // Without setAppHome, init refuses with IllegalStateException instead of picking a folder.
        assertThrows(IllegalStateException.class, () -> new NativeLibrarian().initNativeComponents());
    }
}
