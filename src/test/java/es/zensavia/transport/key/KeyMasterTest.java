/*
 * Steps one KeyMaster through its life on the token. It is not inserted before init, init picks
 * the "new" alias, and its certificate is read as a DN, as single name values and as XML. Then the
 * provider is reinstalled, a Laser-slot search fails on this token, and close removes the
 * provider. Each step leaves state the next relies on: step 4 needs the provider from step 2, and
 * step 6 must come last.
 */
package es.zensavia.transport.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Document;

/** KeyMaster is a singleton: these steps run in order on one instance */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KeyMasterTest {

    /**
     * Static, so every ordered step works on the same singleton, already pointed at the written
     * pkcs11.cfg.
     */
    private static final KeyMaster keyMaster = Token.keyMaster();

    @Test
    @Order(1)
    void tokenIsNotInsertedBeforeInit() {
        // Expects false because init has not yet run on this instance.
        assertFalse(keyMaster.checkTokenIsInserted());
    }

    @Test
    @Order(2)
    void initPicksTheNewestValidCertificate() {
        keyMaster.initByPKCS11KeyStore();

        // "old" is older, "future" is not valid yet
        assertEquals("new", keyMaster.getCurrentAlias());
        assertEquals("CN=new, O=Transport", keyMaster.getCertificateDN());
        assertEquals("RSA", keyMaster.getPrivateKey().getAlgorithm());
        // The key's provider must be the very object registered in Security under
        // PKCS11_PROVIDER_NAME.
        assertSame(keyMaster.getPrivateKeyProvider(), Security.getProvider(KeyMaster.PKCS11_PROVIDER_NAME));
    }

    @Test
    @Order(3)
    void certificateDetails() throws Exception {
        assertEquals("new", keyMaster.getCertificateCN());
        assertEquals("Transport", keyMaster.getCertificateProperty("O"));
        // A name attribute missing from the subject gives null rather than an exception.
        assertNull(keyMaster.getCertificateProperty("OU"));

        String xml = keyMaster.getCertificateXML(true);
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The XML subject has no space after the comma ("CN=new,O=Transport"), unlike
        // getCertificateDN's "CN=new, O=Transport", so the two use different name formats.
        assertEquals("CN=new,O=Transport", document.getElementsByTagName("subject").item(0).getTextContent());
        // The serial number is compared as BigInteger.toString(16) gives it: lowercase hex with no
        // leading zeros.
        assertEquals(keyMaster.getCertificate().getSerialNumber().toString(16),
            document.getElementsByTagName("serialNumber").item(0).getTextContent());
        // true gives indented output, with the subject on a new line after two spaces. false gives
        // one line with no newline at all.
        assertTrue(xml.contains("\n  <subject>"));
        assertFalse(keyMaster.getCertificateXML(false).contains("\n"));
    }

    @Test
    @Order(4)
    void tokenIsInsertedAfterInitAndAfterReinstall() {
        assertTrue(keyMaster.checkTokenIsInserted());
        Provider before = keyMaster.getPrivateKeyProvider();

        // Reinstalling must register a new Provider object under the same name and keep the token
        // reachable.
        keyMaster.reinstallProvider();

        assertNotSame(before, keyMaster.getPrivateKeyProvider());
        assertSame(keyMaster.getPrivateKeyProvider(), Security.getProvider(KeyMaster.PKCS11_PROVIDER_NAME));
        assertTrue(keyMaster.checkTokenIsInserted());
    }

    @Test
    @Order(5)
    void slotSearchFindsNoLaserTokenOnPlainSoftHsm() {
        // No token here is a Laser model, so getSlotIndex fails with the "slot not found" cause.
        // The message is compared exactly, so changing that Russian text breaks this step.
        IllegalStateException e = assertThrows(IllegalStateException.class, keyMaster::getSlotIndex);
        assertEquals("Завершение поиска слота смарт-карты. Искомый слот не найден", e.getCause().getMessage());
    }

    @Test
    @Order(6)
    void closeRemovesTheProvider() {
        // Left for last because the singleton has no provider afterwards.
        keyMaster.close();

        assertNull(Security.getProvider(KeyMaster.PKCS11_PROVIDER_NAME));
        assertNull(keyMaster.getPrivateKeyProvider());
    }
}
