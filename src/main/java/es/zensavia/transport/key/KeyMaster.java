/*
 * Loads a PKCS#11 token through the JDK SunPKCS11 provider, picks a key and certificate from it,
 * and can hand key managers built from that store to SSLConfigurator. One shared instance holds
 * mutable state (config file, passwords, alias, key, certificate, provider, library path); setters
 * must run before initByPKCS11KeyStore, and the key, certificate and store stay null until it
 * succeeds. checkTokenIsInserted probes the key and, on a removed-token provider error, reinstalls
 * the provider and re-initializes once. Slot lookup and library finalization go either through the
 * JDK internal PKCS11 wrapper or through PKCS11JNI, chosen by a private static flag; close logs
 * out, removes the provider and may finalize the library.
 */
package es.zensavia.transport.key;

import es.zensavia.transport.util.CertificateUtil;

import java.io.File;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.centerinform.transporter.pki.jni.PKCS11JNI;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Общее управление PKI-хранилищем и транспортным терминалом
 */
public class KeyMaster {
    private static final Logger log = LoggerFactory.getLogger(KeyMaster.class);

    /**
     * Relative default, resolved against the process working directory; replaced by
     * setPKCS11ConfigFile and re-read on every initialization.
     */
    private File pkcs11ConfigFile = new File("./lib/pkcs11.cfg");
	/**
	 * Stays null until initialization loads it, and checkTokenIsInserted returns false while it is
	 * null.
	 */
	private KeyStore pkcs11KeyStore;

	private static final String DEFAULT_KEYSTORE_PASSWORD = "11111111";

	/**
	 * At construction keyPassword refers to this same array, but setKeystorePassword replaces only
	 * this field, so keyPassword keeps the default unless setKeyPassword is also called.
	 */
	private char[] keystorePassword = DEFAULT_KEYSTORE_PASSWORD.toCharArray();
    // Используем пароль по умолчанию для доступа к ключу (как для хранилища)
	private char[] keyPassword = keystorePassword;

	/**
	 * While null, initialization picks an alias through getRecentCertificateAlias; once set, later
	 * initializations, including reinstallProvider, reuse it.
	 */
	private String keyAlias = null;
	
	/**
	 * Removal by this name only matches because SunPKCS11 names its provider "SunPKCS11-" plus the
	 * name entry of its configuration.
	 */
	public static final String PKCS11_PROVIDER_NAME = "SunPKCS11-TransportTerminal";
	// Имя используемого типа хранилища ключей
	private static final String KEYSTORE_TYPE = "PKCS11";
	private PrivateKey privateKey;
	private X509Certificate certificate;
	/**
	 * Set on each initialization and cleared by close, after which logout does nothing.
	 */
	private Provider privateKeyProvider;
	
	private boolean autoInitSSL = true;
	
	/**
	 * Parsed from the config text; if no library entry matches it stays null, slot lookup then
	 * throws and finalization is skipped.
	 */
	private String pkcs11LibraryPath;


    /**
     * Использование новой библиотеки от Аладдина:<br/>
     * номер слота смарт-карты добавляется в конфигурацию PKCS11
     */
	public static boolean USE_NEW_ALADDIN_LIBRARY = false;

    /**
     * Использование собственной библиотеки Sun/Oracle
     */
    private static boolean USE_SUN_PROPRIETARY_LIBRARY = true;


	/*
	 * Private constructor prevents instantiation from other classes
	 */
	private KeyMaster() {
	}

	/**
	 * SingletonHolder is loaded on the first execution of KeyMaster.getInstance() or the first access to SingletonHolder.INSTANCE, not before.
	 */
	private static class SingletonHolder {
		/**
		 * Created by class initialization of the holder, which the JVM runs once, on the first
		 * getInstance call.
		 */
		private static final KeyMaster INSTANCE = new KeyMaster();
	}

	/*
	 * Обеспечивает получение единственного экземпляра.
	 */
	public static KeyMaster getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Reads the config file, optionally appends a slot index, registers a new provider, loads the
	 * token store with keystorePassword, picks the alias, then fetches the key, builds key
	 * managers and finally the certificate; checked security and I/O errors come out wrapped in
	 * IllegalStateException.
	 */
	public void initByPKCS11KeyStore() {
		log.debug("Инициализация PKCS11. Начало");

		try {
            String pkcs11path = pkcs11ConfigFile.getAbsolutePath();
            log.debug("PKCS11 файл настроек: [{}]", pkcs11path);

            // No charset is passed, so the platform default encoding is used.
            String pkcs11config = FileUtils.readFileToString(pkcs11ConfigFile);
            log.trace(pkcs11config);

            // получаем путь к PKCS11 библиотеке
            Pattern pattern = Pattern.compile(".*library\\s*=\\s*\"(.*)\"\\s*.*");
            // Dot does not cross line breaks, so a match lies on one line, and the greedy group
            // ends at that line's last quote: library = "/opt/p11.so" yields /opt/p11.so.
            Matcher matcher = pattern.matcher(pkcs11config);
            if (matcher.find()) {
                pkcs11LibraryPath = matcher.group(1);
                log.debug("PKCS11-библиотека:{}", pkcs11LibraryPath);
            } else {
                log.warn("В конфигурационном файле не найден путь к pkcs11 библиотеки");
            }

            String cfg = pkcs11config;

            if (USE_NEW_ALADDIN_LIBRARY) {
                String slotIndex = getSlotIndex();
                // Needs pkcs11LibraryPath from the step above; if the slot search fails its
                // IllegalStateException is not caught here and propagates as is. A slot of 2
                // appends the line slotListIndex=2.
                cfg = new StringBuilder(pkcs11config).append("\r\nslotListIndex=").append(slotIndex).toString();
            }

			// The leading "--" makes configure read the argument as inline configuration text
			// rather than a file name.
			Provider provider = new SunPKCS11().configure("--" + cfg);

            Security.addProvider(provider);
            privateKeyProvider = provider;

            pkcs11KeyStore = KeyStore.getInstance(KEYSTORE_TYPE);

            // A PKCS11 store reads from the token itself, so no stream is given and the password
            // acts as the token PIN.
            pkcs11KeyStore.load(null, keystorePassword);

            List<String> list = getKeyAliases();

            // An alias set earlier by setKeyAlias or a previous initialization is kept; an empty
            // list leaves it unchanged.
            if (keyAlias == null && list.size() > 0) {
                keyAlias = getRecentCertificateAlias(list);
            }

            log.debug("Используется ключ: {}", keyAlias);

            privateKey = (PrivateKey) pkcs11KeyStore.getKey(keyAlias, keyPassword);

            // KeyManagerFactory и TrustManagerFactory это подсистемы JSSE (Java Secure Socket Extension)
            String algorithm = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
            keyManagerFactory.init(pkcs11KeyStore, keyPassword); // Используем пароль для ключа (как для хранилища)

            KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

            X509ExtendedKeyManagerWrapper[] keyManagerWrappers = new X509ExtendedKeyManagerWrapper[keyManagers.length];
            for (int i = 0; i < keyManagers.length; i++) {
                // Each manager from the default factory is cast to X509ExtendedKeyManager and
                // wrapped with the chosen alias; another manager type would throw
                // ClassCastException.
                keyManagerWrappers[i] = new X509ExtendedKeyManagerWrapper((X509ExtendedKeyManager) keyManagers[i], keyAlias);
            }

            if (autoInitSSL) {
                // SSL is configured before the certificate check below, so it is already set up
                // when that check throws.
                SSLConfigurator.init(keyManagerWrappers);
            }

            certificate = (X509Certificate) pkcs11KeyStore.getCertificate(keyAlias);

            if (certificate == null) {
                // Not a checked exception, so it escapes the catch below unwrapped.
                throw new IllegalArgumentException("Не найден сертификат");
            }

            log.debug("Используется сертификат: {}", certificate);

            log.debug("Инициализация закончена");
        } catch (GeneralSecurityException | IOException e) {
            log.debug("Ошибка получения PKCS11");
            throw new IllegalStateException(e);
        }
    }

    /**
     * Возвращает true, если токен (т.е. ключ и сертификат) доступны системе
     */
    public boolean checkTokenIsInserted() {
        return checkTokenIsInserted(true);
    }

    /**
     * Synchronized so probes do not interleave; the flag limits recovery to one provider reinstall
     * per public call.
     */
    private synchronized boolean checkTokenIsInserted(boolean reinstallProvider) {
        if (pkcs11KeyStore == null) {
            return false;
        }

        Key key = null;
        try {
            log.debug("Используется ключ: {}", keyAlias);
            key = pkcs11KeyStore.getKey(keyAlias, keyPassword);
            if (key == null) {
                return false;
            }
            // The result is unused; the call touches the key so that a provider failure surfaces
            // here and reaches the handler below.
            key.getAlgorithm();
            return true;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            log.error("Ошибка проверки ключа", e);
            return false;
        } catch (ProviderException e) {
            log.error("Проблемы с RSA ключом", e);

            String message = e.getMessage();
            // Only the exact removed-token message, ignoring case, triggers recovery; other
            // provider errors simply return false.
            if (reinstallProvider && "Token has been removed".equalsIgnoreCase(message)) {
                reinstallProvider();

                // Retried with false, so a second failure returns false instead of reinstalling
                // again.
                return checkTokenIsInserted(false);

            }
            return false;
        }
    }

    /**
     * Переустанавливаем провайдер PKCS11
     */
    public void reinstallProvider() {
        try {
            // Removed by name before initialization registers a fresh provider, which keeps the
            // current alias.
            Security.removeProvider(KeyMaster.PKCS11_PROVIDER_NAME);
            initByPKCS11KeyStore();
        } catch (RuntimeException ex) {
            // Failures are only logged, so a later checkTokenIsInserted retry reports false rather
            // than throwing.
            log.error("Ошибка установки PKCS11 провайдера", ex);
        }
    }

	public X509Certificate getCertificate() {
		return certificate;
	}
	
	public String getCertificateDN() {
        // Requires a successful initialization; before it the certificate is null.
        return certificate.getSubjectDN().getName();
	}
	
	public String getCertificateCN() {
		return getCertificateProperty("CN");
	}

	public String getCertificateProperty(String property) {
		return CertificateUtil.getCertificateProperty(certificate, property);
	}

	public String getCertificateXML(boolean pretty) throws ParserConfigurationException, TransformerException {
		return CertificateUtil.getCertificateXML(certificate, pretty);
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Provider getPrivateKeyProvider() {
		return privateKeyProvider;
	}

	/**
	 * Устанавливает пароль для доступа к хранилищу.<br/>
	 * Если не используется, принимается пароль по умолчанию.
	 * 
	 * @param keystorePassword пароль для доступа
	 * 
	 */
	public void setKeystorePassword(char[] keystorePassword) {
		// Stores the caller's array as given; it takes effect at the next initialization.
		this.keystorePassword = keystorePassword;
	}

	/**
	 * Устанавливает пароль для доступа к ключу.<br/>
	 * Если не используется, принимается пароль по умолчанию.
	 * 
	 * @param keyPassword пароль для доступа
	 * 
	 */
	public void setKeyPassword(char[] keyPassword) {
		this.keyPassword = keyPassword;
	}

	/**
	 * Определяет, будет ли при инициализации автоматически настроен SSL.
	 * 
	 * @param autoInitSSL настраивать ли SSL
	 * 
	 */
	public void setAutoInitSSL(boolean autoInitSSL) {
		this.autoInitSSL = autoInitSSL;
	}

	/**
	 * Возвращает список псевдонимов хранилища
	 */
    public List<String> getKeyAliases() throws KeyStoreException {
        // Requires the store to be loaded; before initialization pkcs11KeyStore is null.
        Enumeration<String> en = pkcs11KeyStore.aliases();

        List<String> list = new ArrayList<>();
        while (en.hasMoreElements()) {
            String alias = en.nextElement();
            list.add(alias);
        }

        return list;
    }

    /**
     * Возвращает текущий псевдоним сертификата
     */
	public String getCurrentAlias() {
		return keyAlias;
	}

    /**
     * Возвращает псевдоним подходящего сертификата, выбранного среди сертификатов хранилища.<br/>
     * Если такого не найдено, бросается исключение
     */
	public String getRecentCertificateAlias(List<String> aliases) throws KeyStoreException {
		if (aliases.isEmpty()) {
			throw new IllegalStateException("Список алиасов пуст");
		}
		
		X509Certificate[] certs = new X509Certificate[aliases.size()];
		String[] aliasesArray = new String[aliases.size()];

		for (int i = 0; i < aliases.size(); i++) {
			String alias = aliases.get(i);

			aliasesArray[i] = alias;
			// KeyStore.getCertificate returns null for an alias without a certificate, so the
			// array can hold nulls at the same index as their alias.
			certs[i] = (X509Certificate) pkcs11KeyStore.getCertificate(alias);
		}
		
		String currentAlias = CertificateUtil.findRecentCertificateAlias(aliasesArray, certs);
		
		if (currentAlias == null) {
			throw new IllegalStateException("PKI хранилище не содержит подходящего сертификата");
		}
		
		return currentAlias;

	}

    /**
     * Позволяет определить псевдоним сертификата.<br/>
     * Текущим псевдонимом сертификата становится заданный
     */
	public void setKeyAlias(String keyAlias) {
		// Only stored; the key and certificate change at the next initialization.
		this.keyAlias = keyAlias;
	}

    /**
     * Позволяет задать выбранный конфигурационный файл PKCS11 библиотеки
     *
     * @param pkcs11ConfigFile местонахождения файла конфигурации PKCS11 библиотеки
     */
    public void setPKCS11ConfigFile(File pkcs11ConfigFile) {
        this.pkcs11ConfigFile = pkcs11ConfigFile;
    }
	
	/**
	 * Logs out while the provider is still installed, then removes it, then optionally finalizes
	 * the native library; a logout failure is only logged.
	 */
	public void close() {
		try {
			logout();
		} catch (LoginException e) {
			log.info("LogoutException", e);
		}
		Security.removeProvider(PKCS11_PROVIDER_NAME);
		privateKeyProvider = null;

        if (USE_NEW_ALADDIN_LIBRARY) {
            aladdinFinalizeCrutch();
        }
	}

    /**
     * Определяет номер слота смарт-карты
     *
     * @return номер слота смарт-карты Laser
     */
	public String getSlotIndex() {
        // The flag is private and starts true, so the JDK wrapper path is the one taken unless
        // code in this class changes it.
        if(USE_SUN_PROPRIETARY_LIBRARY) {
            return getSlotIndexByProprietarySunAPI();
        }
        else {
            return getSlotIndexByCenterInformAPI();
        }
	}

    public String getSlotIndexByProprietarySunAPI() {
        log.info("Поиск номера слота смарт-карты (Sun/Oracle API)");

        if(pkcs11LibraryPath == null) {
            throw new IllegalStateException("Отсутствует путь к PKCS11 библиотеке");
        }

        try {
            String functionList = "C_GetFunctionList";
            CK_C_INITIALIZE_ARGS pInitArgs = null;
            boolean omitInitialize = false;
            // With omitInitialize false the library is initialized through C_Initialize before
            // slots are listed.
            PKCS11 pkcs11 = PKCS11.getInstance(pkcs11LibraryPath, functionList, pInitArgs, omitInitialize);

            // True asks the module for only those slots that currently hold a token.
            long[] slots = pkcs11.C_GetSlotList(true);

            for(long slot : slots) {
                CK_TOKEN_INFO token = pkcs11.C_GetTokenInfo(slot);
                // The model is a char array, space-padded under PKCS#11, which is why a substring
                // test follows; the first matching slot identifier in list order is returned as
                // text.
                String model = String.valueOf(token.model);

                log.info("Найден слот смарт-карты [{}:{}]", slot, model);

                if(!StringUtils.isEmpty(model) && model.contains("Laser")) {
                    return String.valueOf(slot);
                }
            }
            // Thrown inside the try, so the catch below rewraps it as the cause of a new
            // IllegalStateException.
            throw new IllegalStateException("Завершение поиска слота смарт-карты. Искомый слот не найден");
        } catch (Exception e) {
            throw new IllegalStateException("Ошибка поиска слота смарт-карты", e);
        }
    }

    private String getSlotIndexByCenterInformAPI() {
        log.info("Поиск номера слота смарт-карты (ЦентрИнформ)");

        if(pkcs11LibraryPath == null) {
            throw new IllegalStateException("Отсутствует путь к PKCS11 библиотеке");
        }

        try {
            PKCS11JNI pkcs11 = new PKCS11JNI(pkcs11LibraryPath);
            // A negative result means no slot matched the model text.
            int slotIndex = pkcs11.findSlot("Laser");

            if(slotIndex < 0) {
                throw new IllegalStateException("Завершение поиска слота смарт-карты. Искомый слот не найден");
            }
            else {
                return String.valueOf(slotIndex);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Ошибка поиска слота смарт-карты", e);
        }
    }

    /**
     * Вызов методов финализации PKCS11 библиотеки (по требованию Аладдина)
     */
    public void aladdinFinalizeCrutch() {
        log.info("Начало вызова методов финализации (по требованию Аладдина)");

        // Without a library path there is nothing to load, so finalization is skipped with an
        // error logged.
        if(pkcs11LibraryPath == null) {
            log.error("Отсутствует путь к PKCS11 библиотеке");
            return;
        }

        try {
            if (USE_SUN_PROPRIETARY_LIBRARY) {
                useSunProprietaryFinalizer();
            } else {
                useCenterInformFinalizer();
            }

            log.info("Завершение вызова методов финализации (по требованию Аладдина)");
        } catch (Exception e) {
            log.error("Ошибка вызова методов финализации (по требованию Аладдина)", e);
        }
    }

    private void useSunProprietaryFinalizer() throws Exception {
        log.info("Используется Oracle/Sun API");
        String functionList = null;
        CK_C_INITIALIZE_ARGS pInitArgs = null;
        // Skips C_Initialize, so C_Finalize runs against the library state already set up in this
        // process; PKCS#11 requires its reserved argument to be null.
        boolean omitInitialize = true;
        PKCS11 pkcs11 = PKCS11.getInstance(pkcs11LibraryPath, functionList, pInitArgs, omitInitialize);
        pkcs11.C_Finalize(null);
    }

    private void useCenterInformFinalizer() throws Exception {
        log.info("Используется библиотека от ЦентрИнформ");

        PKCS11JNI pkcs11 = new PKCS11JNI(pkcs11LibraryPath);
        // Finalizes through the PKCS11JNI wrapper loaded from the same library path.
        pkcs11.cFinalize();
    }


	public void logout() throws LoginException {
		// SunPKCS11 is an AuthProvider; the cast of null passes, and the check below makes logout
		// a no-op after close or before initialization.
		AuthProvider authProvider = (AuthProvider)privateKeyProvider;
		if (authProvider != null) {
			authProvider.logout();
		}
	}
}
