/*
 * Writes a UTF-8 text file into a temp folder and reads it back through a URL whose scheme is "a"
 * or "b" and which wraps the file's own URI. Each handler must pass the wrapped URL's content
 * through unchanged.
 */
package es.zensavia.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The handlers are registered with -Djava.protocol.handler.pkgs=es.zensavia.transport (see pom.xml) */
class HandlerTest {

    @TempDir
    Path dir;

    /**
     * The URL is the scheme, a colon, then the whole file URI, e.g. "a:file:/.../content.txt". The
     * file's text names the scheme, so the result shows which handler served it.
     */
    private String read(String scheme) throws Exception {
        Path file = Files.writeString(dir.resolve("content.txt"), "через " + scheme);
        try (InputStream in = new URL(scheme + ":" + file.toUri()).openStream()) {
            // UTF-8 here matches the charset Files.writeString uses by default, so the Cyrillic
            // text round-trips intact.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void aReadsTheWrappedUrl() throws Exception {
        assertEquals("через a", read("a"));
    }

    @Test
    void bReadsTheWrappedUrl() throws Exception {
        assertEquals("через b", read("b"));
    }
}
