/*
 * Opens a PKCS#11 token through the SunPKCS11 provider and exposes the signing key, certificate
 * and chain found on it. load reads a provider configuration file, captures the native library
 * path with a regular expression, appends a slot number on Windows when the workaround flag is on,
 * registers the provider, loads the key store, picks an alias and fetches the key material. It
 * then optionally installs a key manager built on this instance. verify/isValid check that the key
 * is still reachable and reload once on failure, and close logs out and closes the native session.
 * Most JDK and library calls go through private static helpers, each bound on first use to a call
 * site kept in a shared 30-cell Linkage array, with mp building each site from an encoded
 * descriptor. load must run before the getters or isValid, which throws while keyStore is null.
 */
package es.zensavia.transport.d;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.centerinform.transporter.pki.jni.PKCS11JNI;

import sun.security.pkcs11.SunPKCS11;

/**
 * Only verify is synchronized; load, close and the setters change shared fields without locking,
 * so callers must not run them concurrently with each other or with verify.
 */
public class KeyStoreManager {
    private static final Logger LOG = LoggerFactory
	    .getLogger(KeyStoreManager.class);
    /**
     * Default configuration file read by load; setFile replaces it, and the change only takes
     * effect on the next load.
     */
    private File file = new File(d$d.g(""));
    private KeyStore keyStore;
    /**
     * Decoded once per instance at construction; used as the token password when the key store is
     * loaded.
     */
    private char[] keyStorePassword = decodeChars(d$d.g(""));
    /**
     * Starts as the same array reference as keyStorePassword, so setKeyStorePassword alone leaves
     * this field on the old array until setKeyPassword is called.
     */
    private char[] keyPassword = keyStorePassword;
    /**
     * Stays null until load picks one; once set, later loads, including the reload inside verify,
     * keep it instead of selecting again.
     */
    private String alias = null;
    private PrivateKey privateKey;
    private X509Certificate certificate;
    private X509Certificate[] certificateChain;
    /**
     * Set by load after registration and cleared by close after logout.
     */
    private Provider provider;
    /**
     * When true, load hands the new key manager array to installKeyManagers.
     */
    private boolean installKeyManagers = true;
    /**
     * Captured from group 1 of the configuration pattern; getSlotNumber throws without it and
     * closeToken skips its work without it.
     */
    private String pkcs11Library;
    /**
     * Public and mutable; it gates both the slot suffix in load and the native session close in
     * close, so flipping it between load and close makes them disagree.
     */
    public static boolean windowsPkcs11Workaround = true;
	private static boolean unused = false;

    public static boolean defaultEnabled = true;

    private KeyStoreManager() {
	super();
    }

    KeyStoreManager(byte ignored) {
	this();
    }

    /**
     * Delegates to lookupInstance, whose target is bound at first use; whether it yields a fresh
     * or a shared object depends on that binding, not on code here.
     */
    public static KeyStoreManager getInstance() {
	return lookupInstance();
    }

    /**
     * Throws IllegalStateException wrapping any GeneralSecurityException or IOException; runtime
     * exceptions such as the missing-certificate IllegalArgumentException escape unwrapped.
     */
    public final void load() {
	LOG.debug(d$b$a.D(""));
	try {
	    // The absolute path is only logged; the file itself is read through the File object below.
	    String absPath = pathOf(file);
	    LOG.debug(d$b$a.D(""), absPath);
	    String tekConfig = FileUtils.readFileToString(file);
	    LOG.trace(tekConfig);
	    String updatedConfig;
	    {
		// If the pattern finds no match, pkcs11Library keeps its previous value (null on a first
		// load), which makes getSlotNumber throw on Windows.
		Matcher m = matcherOf(compile(d$b$a.D("")),
			tekConfig);
		if (find(m)) {
		    pkcs11Library = group(m, 1);
		    LOG.debug(d$b$a.D(""),
			    pkcs11Library);
		} else {
		    LOG.warn(d$b$a.D(""));
		}
	    }
	    // On Windows the detected slot number is appended to the provider configuration
	    if (windowsPkcs11Workaround && SystemUtils.IS_OS_WINDOWS) {
		// A negative slot is clamped, so -1 becomes 0 before being appended.
		long slot = getSlotNumber();
		if (slot < 0) {
		    slot = 0;
		}
		// The result is the original text, then the decoded suffix, then the slot digits, e.g.
		// slot 2 ends the configuration with "2".
		updatedConfig = toStringValue(appendLong(append(new StringBuilder(tekConfig),
			d$b$a.D("")), slot));
	    } else {
		updatedConfig = tekConfig;
	    }
	    LOG.debug(d$b$a.D(""), updatedConfig);
	    // SunPKCS11 reads its configuration from a stream here, so the edited text is converted to
	    // bytes rather than written back to the file.
	    ByteArrayInputStream ispTek2 = new ByteArrayInputStream(
		    toBytes(updatedConfig));

	    Provider provider = new SunPKCS11(ispTek2);
	    // The provider is registered before the field is set; if registration throws,
	    // this.provider still holds the value from before this call.
	    addProvider(provider);
	    this.provider = provider;
	    this.keyStore = getKeyStore(d$b$a.D(""));
	    // The stream argument is null, so no file is read; the password is checked by the provider
	    // against the token.
	    loadKeyStore(this.keyStore, null, keyStorePassword);
	    List<String> aliases = listAliases();
	    // An empty alias list leaves alias null, and the key and certificate lookups below then
	    // run with a null alias.
	    if (alias == null && aliases.size() > 0) {
		this.alias = selectAlias(aliases);
	    }
	    LOG.debug(d$b$a.D(""), alias);
	    // The cast throws ClassCastException if the entry under alias is not a private key.
	    this.privateKey = (PrivateKey) getKey(this.keyStore, alias,
		    keyPassword);
	    this.certificate = (X509Certificate) getCertificate(this.keyStore,
		    alias);
	    // Checked after fetching the key so a missing certificate fails fast before the chain and
	    // key manager are built.
	    if (certificate == null) {
		throw new IllegalArgumentException(
			d$b$a.D(""));
	    }
	    this.certificateChain = (X509Certificate[]) getCertificateChain(
		    this.keyStore, alias);
	    LOG.debug(d$b$a.D(""), certificate);
	    KeyManager[] keymanager = { new a(this) };
	    if (installKeyManagers) {
		installKeyManagers(keymanager);
	    }
	    LOG.debug(d$b$a.D(""));
	} catch (GeneralSecurityException | IOException e) {
	    LOG.debug(d$b$a.D(""));
	    throw new IllegalStateException(e);
	}
    }

    /**
     * Passing true allows one close-and-reload attempt before reporting failure.
     */
    public final boolean isValid() {
	return verify(true);
    }

    /**
     * Recursion is at most two levels: a failing first check reloads and calls verify(false),
     * which returns false instead of reloading again.
     */
    private synchronized boolean verify(final boolean reload) {
	if (keyStore == null) {
	    throw new IllegalStateException(d$b$a.D(""));
	}
	try {
	    LOG.debug(d$b$a.D(""), alias);
	    // A null key is turned into an exception so it takes the same reload path as a lookup
	    // failure.
	    Key key = getKeyChecked(keyStore, alias, keyPassword);
	    if (key == null) {
	    	throw new IllegalStateException(d$b$a.D(""));
	    }
	    key.getAlgorithm();
		return true;
	} catch (Exception e) {
	    LOG.error(d$b$a.D(""), e);
	    // close then load are run in that order because close logs out and clears the property
	    // that load's provider setup needs re-set; a RuntimeException from load is only logged.
	    if (reload) {
		try {
		    close();
		    setProperty(d$b$a.D(""));
		    load();
		} catch (RuntimeException e1) {
		    LOG.error(d$b$a.D(""), e1);
		}
		// If load failed, keyStore still holds the previous store (close does not clear it), so
		// this second check runs against that store.
		return verify(false);
	    } else {
		return false;
	    }
	}
    }

    public final X509Certificate getCertificate() {
	return certificate;
    }

    public final X509Certificate[] getCertificateChain() {
	return certificateChain;
    }

    /**
     * Needs a prior successful load; certificate is null before it.
     */
    public final String getSubjectName() {
	return getSubjectDN(certificate).getName();
    }

    /**
     * The second argument is decoded per call and passed through unchanged.
     */
    public final String getCertificateText() {
	return es.zensavia.transport.util.a.a(certificate, d$d.g(""));
    }

    public final String getCertificateXml(final boolean nfe)
	    throws ParserConfigurationException, TransformerException {
	return es.zensavia.transport.util.a.a(this.certificate,
		nfe);
    }

    public final PrivateKey getPrivateKey() {
	return privateKey;
    }

    /**
     * Stores the caller's array without copying, so later changes to that array are seen by the
     * next load.
     */
    public final void setKeyStorePassword(final char[] password) {
	this.keyStorePassword = password;
    }

    public final void setKeyPassword(final char[] keyPassword) {
	this.keyPassword = keyPassword;
    }

    /**
     * Copies the enumeration in the order the store returns it; an empty store gives an empty
     * list, not null.
     */
    private List<String> listAliases() throws KeyStoreException {
	final Enumeration<String> aliases = aliases(keyStore);
	final List<String> list = new ArrayList<>();
	while (aliases.hasMoreElements()) {
	    list.add(aliases.nextElement());
	}
	return list;
    }

    public final String getAlias() {
	return alias;
    }

    /**
     * Works in two passes: first every alias is paired with its certificate in parallel arrays,
     * then a narrowed alias list from util.a.b is paired again with freshly fetched certificates
     * and handed to util.a.a to choose one.
     */
    private String selectAlias(final List<String> aliases)
	    throws KeyStoreException {
	// Guards direct callers; load only calls this with a non-empty list.
	if (aliases.isEmpty()) {
	    throw new IllegalStateException(d$b$a.D(""));
	}
	X509Certificate[] certs = new X509Certificate[aliases.size()];
	String[] als = new String[aliases.size()];
	for (int i = 0; i < aliases.size(); i++) {
	    final String aliasName = aliases.get(i);
	    als[i] = aliasName;
	    certs[i] = (X509Certificate) getCertificateOf(
		    keyStore, aliasName);
	}
	// The returned array may be shorter than als, so certs is rebuilt to match its length index
	// for index.
	String[] ils = es.zensavia.transport.util.a.b(als, certs);

	certs = new X509Certificate[ils.length];
	for (int i = 0; i < ils.length; i++) {
	    certs[i] = (X509Certificate) getCertificateFor(keyStore,
		    ils[i]);
	}
	final String alias = es.zensavia.transport.util.a.a(ils,
		certs);
	// A null choice is turned into IllegalStateException so load never proceeds with no alias.
	if (alias == null) {
	    throw new IllegalStateException(d$b$a.D(""));
	}
	return alias;
    }

    /**
     * seteame file path
     */
    public final void setFile(final File file) {
	this.file = file;
    }

    /**
     * Clears the provider but leaves keyStore, privateKey and certificate in place, which verify
     * relies on when its reload fails.
     */
    public final void close() {
	try {
	    try {
		// Casting null is allowed, so a close before any load skips logout without error.
		final AuthProvider authProvider = (AuthProvider) this.provider;
		if (authProvider != null) {
		    logout(authProvider);
		}
	    } catch (LoginException e) {
		LOG.info(d$d.g(""), e);
	    }
	    clearProperty(d$d.g(""));
	    this.provider = null;
	} finally {
	    if (windowsPkcs11Workaround && SystemUtils.IS_OS_WINDOWS) {
		closeToken();
	    }
	}
    }

    /**
     * Called from load before the provider exists, so it opens its own JNI handle on the library
     * path captured from the configuration.
     */
    private int getSlotNumber() {
	LOG.info(d$d.g(""));
	if (pkcs11Library == null) {
	    throw new IllegalStateException(d$d.g(""));
	}
	try {
	    final PKCS11JNI pkcs11JNI = new PKCS11JNI(pkcs11Library);
	    return getSlot(pkcs11JNI, d$d.g(""));
	} catch (Exception e) {
	    throw new IllegalStateException(d$d.g(""), e);
	}
    }

    /**
     * Never throws: a missing library path and any JNI failure are only logged, so close always
     * completes.
     */
    private void closeToken() {
	LOG.info(d$b$a.D(""));
	if (pkcs11Library == null) {
	    LOG.error(d$b$a.D(""));
	    return;
	}
	try {
	    LOG.info(d$b$a.D(""));
	    final PKCS11JNI pkcs11JNI = new PKCS11JNI(pkcs11Library, 0L);
	    closeSession(pkcs11JNI);
	    LOG.info(d$b$a.D(""));
	} catch (Exception e) {
	    LOG.error(d$b$a.D(""), e);
	}
    }

    /**
     * Returns false for null or any text that does not match the certificate text of the loaded
     * certificate exactly.
     */
    public final boolean isAlias(final String certificate) {
	final String actual = getCertificateText();
	LOG.debug(d$b$a.D(""), certificate, actual);
	if (certificate == null || !equalsValue(certificate, actual)) {
	    LOG.warn(d$b$a.D(""));
	    return false;
	}
	return true;
    }

	/**
	 * Decrypts a call-site descriptor and binds it to the referenced method.
	 */
	private static Object mp(final MethodHandles.Lookup caller, final String name, final MethodType type, final String content) {
		// A small state machine: marcador is set to 2 before decoding, so success falls through to
		// building the constant call site, while any exception switches it to 1 and a
		// BootstrapMethodError is thrown.
		CallSite executor = null;
		MethodHandle worker = null;
		Exception problem = null;
		int marcador = 0;
		while (true) {
			switch (marcador) {
				case 0:
					try {
						marcador = 2;
						int c1 = 0;
						int c2 = 0;
						int c3 = 0;
						int c4 = 0;
						// Packs the first eight chars of name into four ints, two chars per int
						// with the higher index in the upper half, e.g. chars 0x41 then 0x42 give
						// key[0] = 0x00420041.
						int[] key = new int[4];
						char[] myKey = name.toCharArray();
						key[0] = myKey[1] << 16 | myKey[0];
						key[1] = myKey[3] << 16 | myKey[2];
						key[2] = myKey[5] << 16 | myKey[4];
						key[3] = myKey[7] << 16 | myKey[6];
						char[] data = content.toCharArray();
						// At the start of every block of eight chars, 48 mixing rounds advance c1
						// to c4; the counters carry over between blocks, so each block's stream
						// depends on all earlier rounds.
						for (int i = 0, len = data.length; i < len; i++) {
							if (i % 8 == 0) {
								for (int r = 0; r <= 47; r++) {
									c2 += c1 + (c1 << 6 ^ c1 >> 8)
											+ (key[r % 4] + r);
									c1 += c2 + (c2 << 6 ^ c2 >> 8)
											+ (key[r % 4] + r);
									c4 += c3 + (c3 << 6 ^ c3 >> 8)
											+ (key[r % 4] + r);
									c3 += c4 + (c4 << 6 ^ c4 >> 8)
											+ (key[r % 4] + r);
								}
							}
							// Each char is XORed with one counter; the compound assignment keeps
							// only the low 16 bits, so c1 >> 16 and c3 >> 16 contribute their
							// upper halves while c2 and c4 contribute their lower halves.
							switch (i % 8) {
								case 0:
									data[i] ^= c1 >> 16;
									break;
								case 1:
									data[i] ^= c2;
									break;
								case 2:
									data[i] ^= c3 >> 16;
									break;
								case 3:
									data[i] ^= c4;
									break;
								case 4:
									data[i] ^= c1 >> 16;
									break;
								case 5:
									data[i] ^= c2;
									break;
								case 6:
									data[i] ^= c3 >> 16;
									break;
								case 7:
									data[i] ^= c4;
									break;
							}
						}
						// Decoded layout: data[0] is a kind tag, data[1] is the class name length
						// with the name starting at index 2, the next char holds the method name
						// length, the method name follows, and the rest is the method descriptor.
						Class<?> target = Class.forName(new String(data, 2, data[1]));
						switch (data[0]) {
							case '\u00b8':
								worker = caller.findStatic(target, new String(data, data[1] + 3, data[data[1] + 2]),
										MethodType.fromMethodDescriptorString(new String(data, data[1]
												+ data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), KeyStoreManager.class.getClassLoader()));
								break;
							default:
								worker = caller.findVirtual(target, new String(data, data[1] + 3, data[data[1] + 2]),
										MethodType.fromMethodDescriptorString(new String(data, data[1]
												+ data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), KeyStoreManager.class.getClassLoader()));
								break;
						}
						// Adapts the handle to the exact type the call site was requested with; an
						// incompatible type throws and ends in BootstrapMethodError.
						worker = worker.asType(type);
						break;
					} catch (Exception ex) {
						problem = ex;
						marcador = 1;
					}
					break;
				case 1:
					throw new BootstrapMethodError();
				case 2:
					executor = new ConstantCallSite(worker);
					return executor;
			}
		}
	}

    /**
     * Uses cell 0. Every helper below follows this pattern: the first call links a call site
     * through mp and stores it, a LinkageError is stored instead so each later call rethrows the
     * same error, and invokeExact needs the argument and cast types to match the site type
     * exactly.
     */
    private static char[] decodeChars(Object arg0) {
		Linkage current = Linkage.cells.get(0);
		if (current == null) {
			try {
				current = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(0, null, ex);
			}
		}
		try {
			return (char[]) ((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	/**
	 * Cell 1 holds the handle to the bootstrap method itself rather than a call site, found by
	 * name with the siteType0 signature; reflective failures are mapped to a LinkageError before
	 * being stored.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage current = Linkage.cells.get(1);
		if (current == null) {
			try {
				current = Linkage.keep(1, MethodHandles.lookup().findStatic(KeyStoreManager.class, "", siteType0()),
						null);
			} catch (ReflectiveOperationException ex) {
				current = Linkage.keep(1, null, Linkage.failure(ex));
			} catch (LinkageError ex) {
				current = Linkage.keep(1, null, ex);
			}
		}
		return (MethodHandle) current.get();
	}

	/**
	 * Matches mp's signature: lookup, name, requested type and encoded descriptor, returning
	 * Object.
	 */
	private static MethodType siteType0() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Each siteType method must match the parameter and return types of its helper's invokeExact
	 * call, or linking fails in Linkage.site.
	 */
	private static MethodType siteType1() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(char[].class, parameters);

	}

	/**
	 * Cell 2; takes no arguments, so the bound target must have no parameters and return this
	 * class.
	 */
	private static KeyStoreManager lookupInstance() {
		Linkage current = Linkage.cells.get(2);
		if (current == null) {
			try {
				current = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType2(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(2, null, ex);
			}
		}
		try {
			return (KeyStoreManager) ((CallSite) current.get()).getTarget().invokeExact();
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType2() {
		Class<?>[] parameters = {};
		return MethodType.methodType(KeyStoreManager.class, parameters);
	}

	/**
	 * Cell 3; its result is used only for logging in load.
	 */
	private static String pathOf(Object arg0) {
		Linkage current = Linkage.cells.get(3);
		if (current == null) {
			try {
				current = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType3(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(3, null, ex);
			}
		}
		try {
			return (String) ((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType3() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static boolean find(Object arg0) {
		Linkage current = Linkage.cells.get(4);
		if (current == null) {
			try {
				current = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType4(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(4, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType4() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(boolean.class, parameters);
	}

	private static Matcher matcherOf(Object arg0, Object arg1) {
		Linkage current = Linkage.cells.get(5);
		if (current == null) {
			try {
				current = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType5(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(5, null, ex);
			}
		}
		try {
			return (Matcher) ((CallSite) current.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType5() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(Matcher.class, parameters);
	}

	private static Pattern compile(Object arg0) {
		Linkage current = Linkage.cells.get(6);
		if (current == null) {
			try {
				current = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType6(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(6, null, ex);
			}
		}
		try {
			return (Pattern) ((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType6() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(Pattern.class, parameters);
	}

	private static String group(Object arg0, int arg1) {
		Linkage current = Linkage.cells.get(7);
		if (current == null) {
			try {
				current = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType7(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(7, null, ex);
			}
		}
		try {
			return (String) ((CallSite) current.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType7() {
		Class<?>[] parameters = { Object.class, int.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Reuses siteType3 with its own cell 8, so it links a separate call site from pathOf despite
	 * the equal signature.
	 */
	private static String toStringValue(Object arg0) {
		Linkage current = Linkage.cells.get(8);
		if (current == null) {
			try {
				current = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType3(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(8, null, ex);
			}
		}
		try {
			return (String) ((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	/**
	 * Cell 9; the long parameter keeps the slot value unboxed through the exact invocation.
	 */
	private static StringBuilder appendLong(Object arg0, long arg1) {
		Linkage current = Linkage.cells.get(9);
		if (current == null) {
			try {
				current = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType8(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(9, null, ex);
			}
		}
		try {
			return (StringBuilder) ((CallSite) current.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType8() {
		Class<?>[] parameters = { Object.class, long.class };
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder append(Object arg0, Object arg1) {
		Linkage current = Linkage.cells.get(10);
		if (current == null) {
			try {
				current = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType9(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(10, null, ex);
			}
		}
		try {
			return (StringBuilder) ((CallSite) current.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType9() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static byte[] toBytes(Object arg0) {
		Linkage current = Linkage.cells.get(11);
		if (current == null) {
			try {
				current = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType10(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(11, null, ex);
			}
		}
		try {
			return (byte[]) ((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType10() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(byte[].class, parameters);
	}

	/**
	 * Cell 12; the returned int is ignored by load.
	 */
	private static int addProvider(Object arg0) {
		Linkage current = Linkage.cells.get(12);
		if (current == null) {
			try {
				current = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType11(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(12, null, ex);
			}
		}
		try {
			return (int) ((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType11() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(int.class, parameters);
	}

	private static KeyStore getKeyStore(Object arg0) {
		Linkage current = Linkage.cells.get(13);
		if (current == null) {
			try {
				current = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType12(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(13, null, ex);
			}
		}
		try {
			return (KeyStore) ((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType12() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(KeyStore.class, parameters);
	}

	/**
	 * Cell 14; the void site type means the exact invocation is written as a statement with no
	 * cast.
	 */
	private static void loadKeyStore(Object arg0, Object arg1, char[] arg2) {
		Linkage current = Linkage.cells.get(14);
		if (current == null) {
			try {
				current = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType13(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(14, null, ex);
			}
		}
		try {
			((CallSite) current.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType13() {
		Class<?>[] parameters = { Object.class, Object.class, char[].class };
		return MethodType.methodType(void.class, parameters);
	}

	private static Key getKey(Object arg0, Object arg1, char[] arg2) {
		Linkage current = Linkage.cells.get(15);
		if (current == null) {
			try {
				current = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType14(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(15, null, ex);
			}
		}
		try {
			return (Key) ((CallSite) current.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType14() {
		Class<?>[] parameters = { Object.class, Object.class, char[].class };
		return MethodType.methodType(Key.class, parameters);
	}

	private static Certificate getCertificate(Object arg0, Object arg1) {
		Linkage current = Linkage.cells.get(16);
		if (current == null) {
			try {
				current = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType15(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(16, null, ex);
			}
		}
		try {
			return (Certificate) ((CallSite) current.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType15() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(Certificate.class, parameters);
	}

	private static Certificate[] getCertificateChain(Object arg0, Object arg1) {
		Linkage current = Linkage.cells.get(17);
		if (current == null) {
			try {
				current = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType16(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(17, null, ex);
			}
		}
		try {
			return (Certificate[]) ((CallSite) current.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType16() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(Certificate[].class, parameters);
	}

	private static void installKeyManagers(KeyManager[] arg0) {
		Linkage current = Linkage.cells.get(18);
		if (current == null) {
			try {
				current = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType17(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(18, null, ex);
			}
		}
		try {
			((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType17() {
		Class<?>[] parameters = { KeyManager[].class };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Cell 19; same signature as getKey but a separate site, used only by verify.
	 */
	private static Key getKeyChecked(Object arg0, Object arg1, char[] arg2) {
		Linkage current = Linkage.cells.get(19);
		if (current == null) {
			try {
				current = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType14(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(19, null, ex);
			}
		}
		try {
			return (Key) ((CallSite) current.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static void setProperty(Object arg0) {
		Linkage current = Linkage.cells.get(20);
		if (current == null) {
			try {
				current = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType18(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(20, null, ex);
			}
		}
		try {
			((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType18() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(void.class, parameters);
	}

	private static Principal getSubjectDN(Object arg0) {
		Linkage current = Linkage.cells.get(21);
		if (current == null) {
			try {
				current = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType19(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(21, null, ex);
			}
		}
		try {
			return (Principal) ((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType19() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(Principal.class, parameters);
	}

	private static Enumeration aliases(Object arg0) {
		Linkage current = Linkage.cells.get(22);
		if (current == null) {
			try {
				current = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType20(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(22, null, ex);
			}
		}
		try {
			return (Enumeration) ((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType20() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(Enumeration.class, parameters);
	}

	private static Certificate getCertificateOf(Object arg0, Object arg1) {
		Linkage current = Linkage.cells.get(23);
		if (current == null) {
			try {
				current = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType15(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(23, null, ex);
			}
		}
		try {
			return (Certificate) ((CallSite) current.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static Certificate getCertificateFor(Object arg0, Object arg1) {
		Linkage current = Linkage.cells.get(24);
		if (current == null) {
			try {
				current = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType15(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(24, null, ex);
			}
		}
		try {
			return (Certificate) ((CallSite) current.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	/**
	 * Declares LoginException because Linkage.pass can rethrow it from the target unwrapped.
	 */
	private static void logout(Object arg0) throws LoginException {
		Linkage current = Linkage.cells.get(25);
		if (current == null) {
			try {
				current = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType18(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(25, null, ex);
			}
		}
		try {
			((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static void clearProperty(Object arg0) {
		Linkage current = Linkage.cells.get(26);
		if (current == null) {
			try {
				current = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType18(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(26, null, ex);
			}
		}
		try {
			((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static int getSlot(Object arg0, Object arg1) {
		Linkage current = Linkage.cells.get(27);
		if (current == null) {
			try {
				current = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType21(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(27, null, ex);
			}
		}
		try {
			return (int) ((CallSite) current.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType21() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(int.class, parameters);
	}

	private static void closeSession(Object arg0) {
		Linkage current = Linkage.cells.get(28);
		if (current == null) {
			try {
				current = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType18(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(28, null, ex);
			}
		}
		try {
			((CallSite) current.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static boolean equalsValue(Object arg0, Object arg1) {
		Linkage current = Linkage.cells.get(29);
		if (current == null) {
			try {
				current = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType22(),
						""), null);
			} catch (LinkageError ex) {
				current = Linkage.keep(29, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) current.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw Linkage.pass(ex);
		}
	}

	private static MethodType siteType22() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(boolean.class, parameters);
	}

	/**
	 * Holds one linked value or linkage error per cell; the array size of 30 bounds the cell
	 * indices, which run from 0 to 29.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(30);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError error) {
			// compareAndSet lets only the first writer fill a cell; a thread that lost the race
			// gets the winner's value back, so all threads share one call site per cell.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * A stored error is rethrown on every call, so a failed link is never retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args[2] is the requested MethodType, since the arguments are lookup, name, type and
		 * descriptor in that order; a site whose target type differs is rejected.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Returns the cause directly when it is already a LinkageError; otherwise maps
		 * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their matching
		 * errors, anything else to IncompatibleClassChangeError, keeping the underlying cause.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				result = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(exception.getMessage());
			}
			result.initCause(exception.getCause() == null ? exception : exception.getCause());
			return result;
		}

		/**
		 * The cast to T is erased, so checked exceptions are rethrown as they are without
		 * wrapping; the RuntimeException return type only lets callers write throw pass(ex), and
		 * it never returns.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

}
