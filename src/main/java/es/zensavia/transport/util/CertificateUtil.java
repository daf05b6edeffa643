/*
 * Reads facts from X.509 certificates: one subject attribute found by parsing the subject DN into
 * RDNs, a fixed set of fields rendered as a small XML document, and the currently valid
 * certificate with the latest start date chosen from parallel alias and certificate arrays. The
 * methods are static and share no state, and the XML builder adds each field through a private
 * helper that appends one text element.
 */
package es.zensavia.transport.util;

import java.io.StringWriter;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Работа с X.509 сертификатами хранилища
 */
public class CertificateUtil {

    /**
     * Возвращает значение атрибута (CN, O, ...) субъекта сертификата или null, если его нет
     */
    public static String getCertificateProperty(X509Certificate certificate, String property) {
        try {
            LdapName name = new LdapName(certificate.getSubjectX500Principal().getName());
            for (Rdn rdn : name.getRdns()) {
                // Types are compared ignoring case, so "cn" matches CN; the first match in
                // LdapName's RDN order wins when an attribute repeats.
                if (rdn.getType().equalsIgnoreCase(property)) {
                    return String.valueOf(rdn.getValue());
                }
            }
            return null;
        } catch (InvalidNameException e) {
            // Wraps the checked parse failure so callers need not declare it.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Возвращает сведения о сертификате в виде XML
     *
     * @param pretty форматировать ли XML отступами
     */
    public static String getCertificateXML(X509Certificate certificate, boolean pretty)
        throws ParserConfigurationException, TransformerException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement("certificate");
        document.appendChild(root);

        append(document, root, "subject", certificate.getSubjectX500Principal().getName());
        append(document, root, "issuer", certificate.getIssuerX500Principal().getName());
        // Lowercase hexadecimal without leading zeros, so serial 255 becomes ff.
        append(document, root, "serialNumber", certificate.getSerialNumber().toString(16));
        // Instant.toString gives ISO-8601 text in UTC ending in Z.
        append(document, root, "notBefore", certificate.getNotBefore().toInstant().toString());
        append(document, root, "notAfter", certificate.getNotAfter().toInstant().toString());
        append(document, root, "signatureAlgorithm", certificate.getSigAlgName());

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, pretty ? "yes" : "no");
        // Sets the indent width to two spaces, which only shows when INDENT is yes.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * The value is stored as a text node, and the serializer escapes characters such as < and & in
     * it.
     */
    private static void append(Document document, Element parent, String name, String value) {
        Element element = document.createElement(name);
        element.setTextContent(value);
        parent.appendChild(element);
    }

    /**
     * Возвращает псевдоним последнего выпущенного сертификата из действующих сейчас
     * или null, если действующих нет
     */
    public static String findRecentCertificateAlias(String[] aliases, X509Certificate[] certs) {
        String recentAlias = null;
        X509Certificate recent = null;
        // Runs to aliases.length, so certs must be at least as long, and index i of both arrays
        // must describe the same entry.
        for (int i = 0; i < aliases.length; i++) {
            X509Certificate cert = certs[i];
            if (cert == null) {
                continue;
            }
            try {
                // Throws for expired or not-yet-valid certificates, checked against the current
                // clock, and those entries are skipped.
                cert.checkValidity();
            } catch (CertificateException e) {
                continue;
            }
            // A strict after keeps the earlier alias on ties; valid certificates starting at times
            // 1, 5, 5 yield the alias at index 1.
            if (recent == null || cert.getNotBefore().after(recent.getNotBefore())) {
                recent = cert;
                recentAlias = aliases[i];
            }
        }
        // Null when the arrays are empty or no non-null entry is valid now.
        return recentAlias;
    }
}
