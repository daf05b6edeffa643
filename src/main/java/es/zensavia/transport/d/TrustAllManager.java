/*
 * Supplies an X509TrustManager whose client and server checks log the chain length at debug level
 * and then hand the chain to the JVM's default trust manager, which is built fresh from the
 * default TrustManagerFactory on every check. Logger and count lookups go through lazily linked
 * call sites: each helper owns one of seven cells in Linkage.cells, links it once through a
 * bootstrap handle, and reuses the cached ConstantCallSite target after that. The bootstrap sm
 * derives a key from the call site name and deciphers its string argument into a class, method
 * name and descriptor, then resolves a static or virtual handle. Checked exceptions from the
 * delegate and from handle invocation are rethrown unchanged but undeclared through Linkage.pass.
 */
package es.zensavia.transport.d;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

final class TrustAllManager
implements X509TrustManager {
    private TrustAllManager() {
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // A zero-length array rather than null, so callers that iterate the result see no accepted
        // issuers instead of failing.
        return new X509Certificate[0];
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] trustedCertificatesChain, String methodName) {
        // A null chain throws NullPointerException here, before any delegation; the length goes
        // through the linked int-to-Integer site and its result is the log argument.
        clientLogger().debug(d$b$a.D(""), (Object)TrustAllManager.clientCertificateCount(trustedCertificatesChain.length));
        if (TrustAllManager.clientDebugLogger().isDebugEnabled()) {
            boolean flag = d.c;
        }
        try {
            // A CertificateException from the default manager reaches the TLS engine as is,
            // because pass rethrows it without wrapping; a missing X509TrustManager surfaces as
            // KeyStoreException the same way.
            TrustAllManager.platformTrustManager().checkClientTrusted(trustedCertificatesChain, methodName);
        }
        catch (GeneralSecurityException generalSecurityException) {
            throw Linkage.pass(generalSecurityException);
        }
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] trustedCertificatesChain, String methodName) {
        // Mirrors checkClientTrusted, but with its own cells (4, 5 and 6), so client and server
        // sites link and fail independently.
        TrustAllManager.serverLogger().debug(d$d.g(""), (Object)TrustAllManager.serverCertificateCount(trustedCertificatesChain.length));
        if (TrustAllManager.serverDebugLogger().isDebugEnabled()) {
            boolean flag = d.c;
        }
        try {
            TrustAllManager.platformTrustManager().checkServerTrusted(trustedCertificatesChain, methodName);
        }
        catch (GeneralSecurityException generalSecurityException) {
            throw Linkage.pass(generalSecurityException);
        }
    }

    private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the provider load its default trust material; a new factory is
        // created on each call, so that material is read per check.
        factory.init((KeyStore)null);
        // The first X509TrustManager the factory returns is used; other TrustManager kinds are
        // skipped.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager)manager;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    /**
     * Package-private route to an instance; the byte is discarded and the private constructor does
     * the work.
     */
    TrustAllManager(byte ignored) {
        this();
    }

    // Bootstrap for the dynamic call sites: the site name seeds the key that decodes the target class, method and descriptor.
    private static Object sm(MethodHandles.Lookup lookup, String methodName, MethodType type, String encryptedMethodType) {
        MethodHandle methodHandle;
        try {
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            int[] xorFactor = new int[4];
            char[] nameChars = methodName.toCharArray();
            // Two name chars per key word, the higher-index char in the upper 16 bits: for "ab..."
            // the first word is 0x00620061. A name shorter than eight chars throws
            // ArrayIndexOutOfBoundsException, which ends as BootstrapMethodError.
            xorFactor[0] = nameChars[1] << 16 | nameChars[0];
            xorFactor[1] = nameChars[3] << 16 | nameChars[2];
            xorFactor[2] = nameChars[5] << 16 | nameChars[4];
            xorFactor[3] = nameChars[7] << 16 | nameChars[6];
            char[] encryptedArg = encryptedMethodType.toCharArray();
            int n = encryptedArg.length;
            for (int position = 0; position < n; ++position) {
                // The four state words persist across the whole string and are stirred for 48
                // rounds at the start of each block of eight chars, so every block gets fresh
                // masks.
                if (position % 8 == 0) {
                    for (int idx = 0; idx <= 47; ++idx) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (xorFactor[idx % 4] + idx);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (xorFactor[idx % 4] + idx);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (xorFactor[idx % 4] + idx);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (xorFactor[idx % 4] + idx);
                    }
                }
                // Positions 0 and 4 use the high half of state0, 1 and 5 the low half of state1
                // (the char cast truncates), 2 and 6 the high half of state2, 3 and 7 the low half
                // of state3; the default branch is never taken.
                switch (position % 8) {
                    case 0: {
                        encryptedArg[position] = (char)(encryptedArg[position] ^ state0 >> 16);
                        break;
                    }
                    case 1: {
                        encryptedArg[position] = (char)(encryptedArg[position] ^ state1);
                        break;
                    }
                    case 2: {
                        encryptedArg[position] = (char)(encryptedArg[position] ^ state2 >> 16);
                        break;
                    }
                    case 3: {
                        encryptedArg[position] = (char)(encryptedArg[position] ^ state3);
                        break;
                    }
                    case 4: {
                        encryptedArg[position] = (char)(encryptedArg[position] ^ state0 >> 16);
                        break;
                    }
                    case 5: {
                        encryptedArg[position] = (char)(encryptedArg[position] ^ state1);
                        break;
                    }
                    case 6: {
                        encryptedArg[position] = (char)(encryptedArg[position] ^ state2 >> 16);
                        break;
                    }
                    case 7: {
                        encryptedArg[position] = (char)(encryptedArg[position] ^ state3);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Deciphered layout: char 0 selects the lookup kind, char 1 is the class name length
            // L, then the name, then the method name length, the method name and the descriptor to
            // the end; with L = 5 the class name is chars 2 to 6, the method name length sits at
            // index 7 and the name starts at 8.
            Class<?> targetClass = Class.forName(new String(encryptedArg, 2, encryptedArg[1]));
            MethodHandle target;
            switch (encryptedArg[0]) {
                case '\u00b8': {
                    // The descriptor is resolved with this class's loader, so its parameter and
                    // return types must be visible to it.
                    target = lookup.findStatic(targetClass, new String(encryptedArg, 3 + encryptedArg[1], encryptedArg[2 + encryptedArg[1]]), MethodType.fromMethodDescriptorString(new String(encryptedArg, 3 + encryptedArg[1] + encryptedArg[2 + encryptedArg[1]], encryptedArg.length - (3 + encryptedArg[1] + encryptedArg[2 + encryptedArg[1]])), TrustAllManager.class.getClassLoader()));
                    break;
                }
                default: {
                    target = lookup.findVirtual(targetClass, new String(encryptedArg, 3 + encryptedArg[1], encryptedArg[2 + encryptedArg[1]]), MethodType.fromMethodDescriptorString(new String(encryptedArg, 3 + encryptedArg[1] + encryptedArg[2 + encryptedArg[1]], encryptedArg.length - (3 + encryptedArg[1] + encryptedArg[2 + encryptedArg[1]])), TrustAllManager.class.getClassLoader()));
                    break;
                }
            }
            // asType adapts the resolved handle to the call site's type; an incompatible target
            // throws and is turned into BootstrapMethodError below.
            methodHandle = target.asType(type);
        }
        catch (Exception exception) {
            // Every Exception becomes a BootstrapMethodError with no cause; Errors thrown above
            // pass through unchanged.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(methodHandle);
    }

    private static Integer clientCertificateCount(int n) {
        MethodHandle exact;
        // Cell 0 caches this site; once filled, later calls skip linking entirely.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linkage failures, including BootstrapMethodError, are stored in the cell, so the
                // same error is thrown on every later call instead of relinking.
                linkage = Linkage.keep(0, Linkage.site(TrustAllManager.bootstrapHandle(), MethodHandles.lookup(), "", TrustAllManager.intToIntegerType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            exact = ((CallSite)linkage.get()).getTarget();
            // invokeExact needs the target to be exactly (int)Integer, which site already checked
            // against intToIntegerType.
            return (Integer)exact.invokeExact(n);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Cell 1 holds the shared bootstrap handle used by all the other sites; it must be
                // a static method of this class with the signature from bootstrapType.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(TrustAllManager.class, "", TrustAllManager.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are converted to the matching LinkageError so the cached
                // entry can rethrow them like any other linkage error.
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches sm's parameters (Lookup, name, site type, string argument) and Object return, as
        // Linkage.site invokes it.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType intToIntegerType() {
        return MethodType.methodType(Integer.class, Integer.TYPE);
    }

    private static Logger clientLogger() {
        MethodHandle exact;
        // Cell 2; this and the following logger helpers link sites of type ()Logger, each in its
        // own cell, so each returns whatever its own site resolved.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(TrustAllManager.bootstrapHandle(), MethodHandles.lookup(), "", TrustAllManager.loggerType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            exact = ((CallSite)linkage.get()).getTarget();
            return (Logger)exact.invokeExact();
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType loggerType() {
        return MethodType.methodType(Logger.class, new Class[0]);
    }

    private static Logger clientDebugLogger() {
        MethodHandle exact;
        // Cell 3, the logger whose isDebugEnabled gates the client branch.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(TrustAllManager.bootstrapHandle(), MethodHandles.lookup(), "", TrustAllManager.loggerType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            exact = ((CallSite)linkage.get()).getTarget();
            return (Logger)exact.invokeExact();
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Integer serverCertificateCount(int n) {
        MethodHandle exact;
        // Cell 4, the server counterpart of clientCertificateCount.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(TrustAllManager.bootstrapHandle(), MethodHandles.lookup(), "", TrustAllManager.intToIntegerType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            exact = ((CallSite)linkage.get()).getTarget();
            return (Integer)exact.invokeExact(n);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Logger serverLogger() {
        MethodHandle exact;
        // Cell 5, the logger used for the server debug message.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(TrustAllManager.bootstrapHandle(), MethodHandles.lookup(), "", TrustAllManager.loggerType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            exact = ((CallSite)linkage.get()).getTarget();
            return (Logger)exact.invokeExact();
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Logger serverDebugLogger() {
        MethodHandle exact;
        // Cell 6, the logger whose isDebugEnabled gates the server branch.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(TrustAllManager.bootstrapHandle(), MethodHandles.lookup(), "", TrustAllManager.loggerType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            exact = ((CallSite)linkage.get()).getTarget();
            return (Logger)exact.invokeExact();
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    // Lazily linked call sites, one cell per site; a linkage failure is cached and rethrown on every use.
    private static final class Linkage {
        /**
         * Seven cells, indexes 0 to 6, one per helper; a cell stays null until its first use.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet lets only the first result land; a thread that loses a race gets the
            // winner's entry, so all callers share one linkage per cell even if two threads linked
            // concurrently.
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A stored error takes precedence over any value, so a failed cell never yields null
            // silently.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bsm, Object ... objectArray) {
            try {
                // The varargs are the bootstrap arguments in order: lookup, name, site type,
                // string argument.
                Object object = bsm.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested site type at index 2, which is what
                // lets the helpers call invokeExact with fixed types.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                // Errors, such as a BootstrapMethodError from sm, propagate as is; any other
                // throwable is wrapped so callers only ever catch LinkageError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // A bootstrap handle needs at least two parameters with Lookup first; anything
                // else is rejected up front.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through an identity handle for the class at index 2
                // converts it to that type or throws.
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // An existing LinkageError cause is reused directly, keeping its original type and
            // message.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself,
            // so the stack trace keeps the reflective failure.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased, so any throwable, checked or not, leaves here unwrapped;
            // the RuntimeException return type only lets callers write throw pass(e) for control
            // flow, and the method always throws.
            throw (T) throwable;
        }
    }
}
