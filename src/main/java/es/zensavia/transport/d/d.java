/*
 * Builds and installs an SSL context in one static init call: it obtains an SSLContext, loads a
 * KeyStore from a stream opened for this class, keeps that store in a static field, chooses trust
 * managers, initializes the context with the caller's key managers, and hands the socket factory
 * and the context on to further calls. Most of those steps go through a private helper that, on
 * first use, has a bootstrap method resolve a CallSite and caches it in one of sixteen Linkage
 * cells, so later calls reuse the same target. A failed resolution is cached as well and rethrown
 * on every later call. The two static switches that init checks must be set before init is called.
 */
package es.zensavia.transport.d;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSL utilities with certificates.
 * 
 */
public class d {
	private static final Logger LOGGER = LoggerFactory.getLogger(d.class);

	/** Use hostname verifier. */
	public static boolean hostnameVerifierEnabled = false;

	/** Trust all certificates. */
	public static boolean trustAllCertificates = false;
	
	public static boolean flag = false;

	/** Trust store. */
	private static KeyStore trustStore;

	/**
	 * Sets up an SSL context with the given key managers.
	 */
	public static void init(KeyManager[] keyManagers) {
		try {
			// Every log message in this method is produced at run time by StringDecoder rather
			// than written as a literal.
			LOGGER.debug(StringDecoder.decode(""));

			// Create SSL context.
			SSLContext sslContext = sslContextSite(StringDecoder.decode(""));

			// Load key store.
			LOGGER.debug(StringDecoder.decode(""));
			LOGGER.debug(StringDecoder.decode(""));

			// The KeyStore is created from a String that a separate resolved call supplies, and
			// both results are cached per helper slot.
			KeyStore keyStore = keyStoreSite(keyStoreArgumentSite());
			// Try-with-resources closes the stream even when loading throws, and the stream is
			// opened relative to d.class.
			try (InputStream trustStoreStream = streamSite(d.class, StringDecoder.decode(""))) {
				// The store, the stream and a char array from charsSite are passed to one resolved
				// call; a checked exception from that target reaches the catch below unchanged
				// because Linkage.pass rethrows it.
				keyStoreInputSite(keyStore, trustStoreStream, charsSite(StringDecoder.decode("")));
			}
			// The static field is assigned only after loading succeeds, so a failed load leaves
			// any earlier store in place; the else branch reads the store back from this field.
			d.trustStore = keyStore;

			// Create trust managers.
			final TrustManager[] trustManagers;
			// The flag is read at call time, so changing it after init has no effect on the
			// context already built.
			if (trustAllCertificates) {
				LOGGER.debug(StringDecoder.decode(""));

				// The manager is constructed here directly, not through a resolved call site.
				TrustManager trustEverythingManager = new TrustEverythingManager();

				LOGGER.warn(StringDecoder.decode(""));
				// When this branch runs, the store loaded above is kept in the static field but is
				// not used to build the trust managers.
				trustManagers = new TrustManager[] { trustEverythingManager };

			} else {
				LOGGER.debug(StringDecoder.decode(""));

				// The factory's argument String comes from its own resolved call (slot 9), and the
				// factory is created through slot 8.
				TrustManagerFactory trustManagerFactory = trustManagerFactorySite(factoryArgumentSite());
				// The factory must be initialized with the store before trustManagersSite reads
				// managers from it.
				factoryStoreSite(trustManagerFactory, d.trustStore);
				trustManagers = trustManagersSite(trustManagerFactory);
			}

			// Initialize context with key and trust managers.
			contextManagersSite(sslContext, keyManagers, trustManagers, null);
			// The context must already hold its managers before its socket factory is taken on the
			// next line.
			LOGGER.debug(StringDecoder.decode(""));

			SSLSocketFactory sslSocketFactory = socketFactorySite(sslContext);
			// The factory is passed to a resolved call that takes one Object and returns nothing.
			useSocketFactorySite(sslSocketFactory);

			// The DClosure instance is created and handed on only when this flag is set; otherwise
			// closureSite is never called and slot 14 stays unresolved.
			if (hostnameVerifierEnabled) {
				closureSite(new DClosure());
			}

			// The context is handed on last, after it has been initialized and its factory has
			// been passed on.
			useContextSite(sslContext);
			LOGGER.debug(StringDecoder.decode(""));

		} catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException | CertificateException | IOException ex) {
			LOGGER.debug(StringDecoder.decode(""));

			// Every checked failure listed above is rethrown as an unchecked IllegalStateException
			// that keeps the original as its cause; Errors, including cached linkage errors, are
			// not caught here.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Package-level accessor that returns the private logger.
	 */
	static Logger access$000() {
		return LOGGER;
	}

	/**
	 * Holds the outcome of one lazy resolution, either a value or a LinkageError, in a shared
	 * fixed-size table indexed by helper number.
	 */
	private static final class Linkage {
		/**
		 * Slot 1 holds the bootstrap handle and slots 0 and 2 to 15 each hold one call site; each
		 * helper must use its own index, or invokeExact would meet a target of the wrong type.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

		/**
		 * compareAndSet lets the first writer win: if two threads resolve the same slot at once,
		 * both return the stored cell, so every caller uses one target.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * A cached error is rethrown on every call, so a failed resolution is never retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap handle with (lookup, name, type, info); the result must be a CallSite
		 * whose target type equals args[2], the MethodType the helper passed. Errors propagate
		 * unchanged, and any other throwable becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle entry, Object... args) {
			try {
				Object result = entry.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle entry, Object... args) {
			try {
				if (entry.type().parameterCount() < 2 || entry.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(entry.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Turns a reflective exception into a LinkageError: a LinkageError cause is returned as it
		 * is; otherwise, for example, NoSuchMethodException becomes NoSuchMethodError and
		 * IllegalAccessException becomes IllegalAccessError, while any other kind becomes
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			// The new error's cause is the original cause when there is one, otherwise the
			// reflective exception itself.
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		/**
		 * T is inferred as an unchecked type at each call site, so any throwable, checked ones
		 * included, is rethrown as it is without wrapping; the RuntimeException return type only
		 * lets callers write "throw".
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

// Resolves a call site target from the encoded owner, name and descriptor; a single failed attempt ends in BootstrapMethodError.
private static Object sO(MethodHandles.Lookup caller, String name, MethodType type, String info) {
	int stage = 0;
	Object result = null;
	int table = 0;
	Exception error = null;
	// table becomes 2 at the start of every attempt, so the continue after a failure ends the
	// loop.
	while (table == 0) {
		MethodHandle handle;
		try {
			table = 2;
			int key0 = 0, key1 = 0, key2 = 0, key3 = 0;
			int[] key = new int[4];
			char[] encoded = name.toCharArray();
			// The key comes from the first eight chars of name, two per int: chars 0x61 and 0x62
			// give key[0] = 0x00620061. A shorter name makes this throw, which ends in
			// BootstrapMethodError.
			key[0] = encoded[1] << 16 | encoded[0];
			key[1] = encoded[3] << 16 | encoded[2];
			key[2] = encoded[5] << 16 | encoded[4];
			key[3] = encoded[7] << 16 | encoded[6];
			char[] code = info.toCharArray();
			int length = code.length;
			for (int i = 0; i < length; i++) {
				// At each block of eight chars the four accumulators are remixed for 48 rounds, so
				// later blocks use different key values.
				if (i % 8 == 0) {
					for (int j = 0; j <= 47; j++) {
						key1 += key0 + (key0 << 6 ^ key0 >> 8) + (key[j % 4] + j);
						key0 += key1 + (key1 << 6 ^ key1 >> 8) + (key[j % 4] + j);
						key3 += key2 + (key2 << 6 ^ key2 >> 8) + (key[j % 4] + j);
						key2 += key3 + (key3 << 6 ^ key3 >> 8) + (key[j % 4] + j);
					}
				}
				// Compound XOR on a char keeps only the low 16 bits, so key0 and key2 contribute
				// their high halves and key1 and key3 their low halves.
				switch (i % 8) {
					case 0: code[i] ^= key0 >> 16; break;
					case 1: code[i] ^= key1; break;
					case 2: code[i] ^= key2 >> 16; break;
					case 3: code[i] ^= key3; break;
					case 4: code[i] ^= key0 >> 16; break;
					case 5: code[i] ^= key1; break;
					case 6: code[i] ^= key2 >> 16; break;
					case 7: code[i] ^= key3; break;
				}
			}
			// Decoded layout: code[1] is the owner name length and the name starts at index 2. If
			// code[1] = 5 and code[7] = 3, the owner is chars 2 to 6, the method name chars 8 to
			// 10, and the descriptor runs from char 11 to the end.
			Class<?> owner = Class.forName(new String(code, 2, code[1]));
			// Class names in the descriptor are resolved with d's class loader.
			MethodType descriptor = MethodType.fromMethodDescriptorString(new String(code, code[1] + code[code[1] + 2] + 3, code.length - (code[1] + code[code[1] + 2] + 3)), d.class.getClassLoader());
			// A first decoded char of 184 selects a static lookup; any other value selects a
			// virtual one, whose handle takes the receiver as its first parameter.
			MethodHandle found = code[0] == 184
				? caller.findStatic(owner, new String(code, code[1] + 3, code[code[1] + 2]), descriptor)
				: caller.findVirtual(owner, new String(code, code[1] + 3, code[code[1] + 2]), descriptor);
			// asType adapts the found handle to the call-site type; if that type cannot be
			// converted, the exception is caught like any other failure.
			handle = found.asType(type);
		} catch (Exception e) {
			error = e;
			continue;
		}
		// A ConstantCallSite fixes the target for good, which is what lets the helpers cache it.
		return new ConstantCallSite(handle);
	}
	throw new BootstrapMethodError();
}
	/**
	 * Slot 0: the result is an SSLContext obtained from one argument.
	 */
	private static SSLContext sslContextSite(Object p0) throws NoSuchAlgorithmException {
		Linkage cell = Linkage.cells.get(0);
		if (cell == null) {
			try {
				cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", contextType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(0, null, _failure);
			}
		}
		try {
			// invokeExact needs the cast and the argument types to match contextType() exactly,
			// which is why Linkage.site checks the target type first.
			return (SSLContext) ((CallSite) cell.get()).getTarget().invokeExact(p0);
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	/**
	 * Slot 1 caches a handle to a static method of d with bootstrapType(), the same parameter
	 * shape as sO. Reflective failures are mapped through Linkage.failure and then cached.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage cell = Linkage.cells.get(1);
		if (cell == null) {
			try {
				cell = Linkage.keep(1, MethodHandles.lookup().findStatic(d.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				cell = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError _failure) {
				cell = Linkage.keep(1, null, _failure);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Parameters (Lookup, String, MethodType, String) returning Object: the shape Linkage.site
	 * passes to the bootstrap.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
	}

	private static MethodType contextType() {
		return MethodType.methodType(SSLContext.class, new Class<?>[] { Object.class });
	}

	/**
	 * Slot 2: a KeyStore obtained from one argument.
	 */
	private static KeyStore keyStoreSite(Object p0) throws KeyStoreException {
		Linkage cell = Linkage.cells.get(2);
		if (cell == null) {
			try {
				cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyStoreType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(2, null, _failure);
			}
		}
		try {
			return (KeyStore) ((CallSite) cell.get()).getTarget().invokeExact(p0);
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	private static MethodType keyStoreType() {
		return MethodType.methodType(KeyStore.class, new Class<?>[] { Object.class });
	}

	/**
	 * Slot 3: takes no arguments and returns a String, which init passes to keyStoreSite.
	 */
	private static String keyStoreArgumentSite() {
		Linkage cell = Linkage.cells.get(3);
		if (cell == null) {
			try {
				cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(3, null, _failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	private static MethodType noArgStringType() {
		return MethodType.methodType(String.class, new Class<?>[] { });
	}

	/**
	 * Slot 4: three arguments and no result; init passes the store, the stream and a char array.
	 */
	private static void keyStoreInputSite(Object p0, Object p1, char[] p2) throws IOException, NoSuchAlgorithmException, CertificateException {
		Linkage cell = Linkage.cells.get(4);
		if (cell == null) {
			try {
				cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsCharsVoidType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(4, null, _failure);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	private static MethodType objectsCharsVoidType() {
		return MethodType.methodType(void.class, new Class<?>[] { Object.class, Object.class, char[] .class });
	}

	/**
	 * Slot 5: returns the InputStream that init reads the store from, obtained from two arguments.
	 */
	private static InputStream streamSite(Object p0, Object p1) {
		Linkage cell = Linkage.cells.get(5);
		if (cell == null) {
			try {
				cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", streamType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(5, null, _failure);
			}
		}
		try {
			return (InputStream) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	private static MethodType streamType() {
		return MethodType.methodType(InputStream.class, new Class<?>[] { Object.class, Object.class });
	}

	/**
	 * Slot 6: a char array obtained from one argument, used as the third argument of the load
	 * call.
	 */
	private static char[] charsSite(Object p0) {
		Linkage cell = Linkage.cells.get(6);
		if (cell == null) {
			try {
				cell = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charsType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(6, null, _failure);
			}
		}
		try {
			return (char[]) ((CallSite) cell.get()).getTarget().invokeExact(p0);
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	private static MethodType charsType() {
		return MethodType.methodType(char[] .class, new Class<?>[] { Object.class });
	}

	/**
	 * Slot 7: two arguments and no result; init calls it with the factory and the stored KeyStore.
	 */
	private static void factoryStoreSite(Object p0, Object p1) throws KeyStoreException {
		Linkage cell = Linkage.cells.get(7);
		if (cell == null) {
			try {
				cell = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsVoidType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(7, null, _failure);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	private static MethodType twoObjectsVoidType() {
		return MethodType.methodType(void.class, new Class<?>[] { Object.class, Object.class });
	}

	/**
	 * Slot 8: a TrustManagerFactory obtained from the String that slot 9 supplies.
	 */
	private static TrustManagerFactory trustManagerFactorySite(Object p0) throws NoSuchAlgorithmException {
		Linkage cell = Linkage.cells.get(8);
		if (cell == null) {
			try {
				cell = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", factoryType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(8, null, _failure);
			}
		}
		try {
			return (TrustManagerFactory) ((CallSite) cell.get()).getTarget().invokeExact(p0);
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	private static MethodType factoryType() {
		return MethodType.methodType(TrustManagerFactory.class, new Class<?>[] { Object.class });
	}

	/**
	 * Slot 9 has the same type as slot 3 but its own cell, so its target is resolved separately.
	 */
	private static String factoryArgumentSite() {
		Linkage cell = Linkage.cells.get(9);
		if (cell == null) {
			try {
				cell = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(9, null, _failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	/**
	 * Slot 10: the trust managers of an initialized factory.
	 */
	private static TrustManager[] trustManagersSite(Object p0) {
		Linkage cell = Linkage.cells.get(10);
		if (cell == null) {
			try {
				cell = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", trustManagersType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(10, null, _failure);
			}
		}
		try {
			return (TrustManager[]) ((CallSite) cell.get()).getTarget().invokeExact(p0);
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	private static MethodType trustManagersType() {
		return MethodType.methodType(TrustManager[] .class, new Class<?>[] { Object.class });
	}

	/**
	 * Slot 11: init passes null as the fourth argument.
	 */
	private static void contextManagersSite(Object p0, KeyManager[] p1, TrustManager[] p2, Object p3) throws KeyManagementException {
		Linkage cell = Linkage.cells.get(11);
		if (cell == null) {
			try {
				cell = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", contextManagersType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(11, null, _failure);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(p0, p1, p2, p3);
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	private static MethodType contextManagersType() {
		return MethodType.methodType(void.class, new Class<?>[] { Object.class, KeyManager[] .class, TrustManager[] .class, Object.class });
	}

	/**
	 * Slots 12, 14 and 15 share voidObjectType() but resolve separately, so each can reach a
	 * different method.
	 */
	private static void useSocketFactorySite(Object p0) {
		Linkage cell = Linkage.cells.get(12);
		if (cell == null) {
			try {
				cell = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(12, null, _failure);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(p0);
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	private static MethodType voidObjectType() {
		return MethodType.methodType(void.class, new Class<?>[] { Object.class });
	}

	/**
	 * Slot 13: the SSLSocketFactory taken from an initialized context.
	 */
	private static SSLSocketFactory socketFactorySite(Object p0) {
		Linkage cell = Linkage.cells.get(13);
		if (cell == null) {
			try {
				cell = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", socketFactoryType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(13, null, _failure);
			}
		}
		try {
			return (SSLSocketFactory) ((CallSite) cell.get()).getTarget().invokeExact(p0);
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	private static MethodType socketFactoryType() {
		return MethodType.methodType(SSLSocketFactory.class, new Class<?>[] { Object.class });
	}

	/**
	 * Slot 14 is resolved only when init runs with hostname verification enabled.
	 */
	private static void closureSite(Object p0) {
		Linkage cell = Linkage.cells.get(14);
		if (cell == null) {
			try {
				cell = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(14, null, _failure);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(p0);
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}

	/**
	 * Slot 15: the last call init makes; it receives the initialized context.
	 */
	private static void useContextSite(Object p0) {
		Linkage cell = Linkage.cells.get(15);
		if (cell == null) {
			try {
				cell = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
			} catch (LinkageError _failure) {
				cell = Linkage.keep(15, null, _failure);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(p0);
		} catch (Throwable _throwable) {
			throw Linkage.pass(_throwable);
		}
	}
}
