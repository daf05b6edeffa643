/*
 * Builds a process-wide SSL setup from client key managers supplied by the caller. init loads a
 * trust store bundled on the classpath into a static field. It then builds trust managers from
 * that store or, when USE_DUMMY_TRUST_MANAGER is set, one that accepts any chain. Finally it
 * installs the resulting context as the default for both SSLContext and HttpsURLConnection. The
 * static flags must be set before init, which reads them once, and getTrustKeyStore returns null
 * until init has loaded the store.
 */
package es.zensavia.transport.key;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLConfigurator {
  private static final Logger log = LoggerFactory.getLogger(SSLConfigurator.class);

  private static final String SSL_TYPE = "SSL";
  private static final String TRUST_STORE_PATH = "/egais.ru.jks";
  private static final String TRUST_STORE_PASSWORD = "egais.ru";
  public static boolean USE_DUMMY_HOSTNAME_VERIFIER = false;
  public static boolean USE_DUMMY_TRUST_MANAGER = false;
  public static boolean DUMP_TRUSTED_CERTIFICATES = false;

  private static KeyStore TRUSTED_KEY_STORE;

  /**
   * keyManagers may be null, in which case SSLContext.init uses default key managers, and the null
   * third argument selects the default SecureRandom. Every checked exception comes from steps
   * before any default is installed, so a failure wrapped in IllegalStateException leaves the
   * previous defaults in place.
   */
  public static void init(KeyManager[] keyManagers) {
    try {
      log.debug("Инициализация SSL. Начало");

      SSLContext sslContext = SSLContext.getInstance(SSL_TYPE);
      log.debug("Инициализация SSLContext");

      // Must run before getTrustManagers, which reads the TRUSTED_KEY_STORE field this call fills.
      loadTrustKeystore();

      TrustManager[] trustManagers;
      if (USE_DUMMY_TRUST_MANAGER) {
        trustManagers = getTrustAllManagers();
      } else {
        trustManagers = getTrustManagers();
      }
      sslContext.init(keyManagers, trustManagers, null);

      log.debug("Установка DefaultSSLSocketFactory");
      SSLSocketFactory socketFactory = sslContext.getSocketFactory();
      // Affects every HttpsURLConnection opened afterwards in this JVM, not only those made by
      // this program's own classes.
      HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);

      // Without the flag, the existing default hostname verifier stays in place.
      if (USE_DUMMY_HOSTNAME_VERIFIER) {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
          @Override
          public boolean verify(String hostname, SSLSession session) {
            log.warn("Внимание! Проверка хоста при подключении к {} отключена",
              hostname);
            return true;
          }
        });
      }

      // Also makes this context the one returned by SSLContext.getDefault for other SSL clients in
      // the JVM.
      SSLContext.setDefault(sslContext);

      log.debug("Инициализация SSL. Окончание");
    } catch (NoSuchAlgorithmException | KeyStoreException
      | KeyManagementException
      | CertificateException | IOException e) {
      log.debug("Инициализация SSL. Ошибка инициализации.");
      throw new IllegalStateException(e);
    }
  }

  public static TrustManager[] getTrustManagers() throws NoSuchAlgorithmException,
    KeyStoreException,
    IOException,
    CertificateException {
    log.debug("Используется настоящий TrustManager");
    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // If called before loadTrustKeystore has run, the field is null and the factory falls back to
    // the JVM's default trust store.
    trustManagerFactory.init(TRUSTED_KEY_STORE);

    return trustManagerFactory.getTrustManagers();
  }

  private static void loadTrustKeystore() throws NoSuchAlgorithmException, KeyStoreException,
    IOException, CertificateException {
    log.debug("Загрузка доверенных сертификатов");
    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

    // If the resource is absent the stream is null, and KeyStore.load with a null stream creates
    // an empty store instead of failing.
    try (InputStream keystoreStream = SSLConfigurator.class.getResourceAsStream(TRUST_STORE_PATH)) {
      keystore.load(keystoreStream, TRUST_STORE_PASSWORD.toCharArray());
    }

    TRUSTED_KEY_STORE = keystore;
  }

  /**
   * Neither check method throws, so every chain is accepted; they only log the chain length and,
   * when debug logging and DUMP_TRUSTED_CERTIFICATES are both on, each certificate.
   */
  private static class TrustAllManager implements X509TrustManager {
    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) {
      log.debug("Проверка клиентского сертификата в кол-ве:{}", certs.length);

      if (log.isDebugEnabled() && DUMP_TRUSTED_CERTIFICATES) {
        for (int i = 0; i < certs.length; i++) {
          log.debug("Сертификат:{}", certs[i]);
        }
      }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) {
      log.debug("Проверка серверного сертификата в кол-ве:{}", certs.length);

      if (log.isDebugEnabled() && DUMP_TRUSTED_CERTIFICATES) {
        for (int i = 0; i < certs.length; i++) {
          log.debug("Сертификат:{}", certs[i]);
        }
      }
    }
  }

  /**
   * Returns a new single-element array on each call and logs the warning every time.
   */
  public static final TrustManager[] getTrustAllManagers() {
    log.debug("Используется TrustAllManager");
    X509TrustManager trustManager = new TrustAllManager();

    log.warn("Внимание! Проверка сертификата при подключении к серверу отключена");
    return new TrustManager[] { trustManager };
  }

  public static KeyStore getTrustKeyStore() {
    return TRUSTED_KEY_STORE;
  }
}
