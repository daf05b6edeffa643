/*
 * A TLS key manager that serves one fixed credential: the constructor pulls an alias, a
 * certificate chain and a private key out of the supplied b object, and every client and server
 * callback then returns those values whatever key type, issuers, socket or alias is asked for. The
 * three reads are indirect: each calls a method handle made by the private bootstrap method, which
 * turns a character string into a class, a method name and a descriptor and resolves them through
 * a lookup. Linkage keeps the bootstrap handle and the three call sites in a shared four-slot
 * array, so each is linked once, and a link failure is stored and rethrown on later reads.
 */
package es.zensavia.transport.d;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.X509ExtendedKeyManager;

public final class AliasKeyManager extends X509ExtendedKeyManager {

    /**
     * Set once by the constructor and returned by every alias query, even if it is null.
     */
    private String alias;

    private X509Certificate[] chain;

    private PrivateKey key;

    /**
     * Reads alias, then chain, then key; the first read also links the bootstrap handle in slot 1,
     * which the later reads reuse, and any failure propagates unwrapped out of the constructor.
     */
    public AliasKeyManager(b credential) {
        super();
        alias = readAlias(credential);
        chain = (X509Certificate[]) readChain(credential);
        key = readKey(credential);
    }

    @Override
    public final String[] getClientAliases(String keyType, Principal[] issuers) {
        // The key type and issuer list are not consulted, so every request gets the same single
        // alias.
        return new String[] { alias };
    }

    @Override
    public final String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return alias;
    }

    @Override
    public final String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[] { alias };
    }

    @Override
    public final String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return alias;
    }

    @Override
    public final X509Certificate[] getCertificateChain(String alias) {
        // The requested alias is ignored, so a caller asking for any name still gets this chain.
        return chain;
    }

    @Override
    public final PrivateKey getPrivateKey(String alias) {
        // As with the chain, the alias argument plays no part in the result.
        return key;
    }

    /**
     * Passed as the name argument to bootstrap, whose first eight characters seed the four state
     * words, and also used as the method name that bootstrapHandle looks up.
     */
    private static final String NAME1 = "";

    /**
     * Encoded description consumed by the alias call site.
     */
    private static final String START1 = "";

    /**
     * Encoded description shared by the chain and key call sites.
     */
    private static final String VALUE1 = "";

    // Decodes the encoded target description and binds it to a constant call site.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String content) {
        // window becomes 2 as soon as the body starts, so the loop runs once and any exception
        // falls through to the cause-less BootstrapMethodError at the end.
        int i = 0;
        int window = 0;
        Object throwable = null;
        int index = 0;
        while (window == 0) {
            MethodHandle bridge;
            try {
                int[] digest;
                char[] payload;
                int digestSize;
                int w0;
                int w1;
                int w2;
                int w3;
                MethodType callType;
                MethodHandle handle;
                Class<?> owner;
                window = 0b10;
                owner = null;
                w0 = 0;
                w1 = 0;
                w2 = 0;
                w3 = 0;
                digest = new int[0b100];
                payload = name.toCharArray();
                // The first eight characters of name become four 32-bit seed words, two characters
                // each with the higher-indexed one in the upper half; a shorter name throws here
                // and linking fails.
                digest[0] = payload[1] << 0x10 | payload[0];
                digest[0b1] = payload[3] << 0x10 | payload[0b10];
                digest[0b10] = payload[0b101] << 0x10 | payload[0b100];
                digest[0b11] = payload[0b111] << 0x10 | payload[0b110];
                payload = content.toCharArray();
                digestSize = payload.length;
                for (; i < digestSize; i++) {
                    // At every eighth character the four state words are stirred for 48 rounds (c
                    // from 0 to 47), each round adding shifted and XORed copies of the partner
                    // word plus a seed word and the round number; the words carry over between
                    // blocks, so each block depends on all earlier rounds.
                    if (i % 0b1000 == 0) {
                        int c = 0;
                        while (c <= 0b101111) {
                            w1 += w0 + (w0 << 0b110 ^ w0 >> 0b1000) + (digest[c % 0b100] + c);
                            w0 += w1 + (w1 << 0b110 ^ w1 >> 0b1000) + (digest[c % 0b100] + c);
                            w3 += w2 + (w2 << 0b110 ^ w2 >> 0b1000) + (digest[c % 0b100] + c);
                            w2 += w3 + (w3 << 0b110 ^ w3 >> 0b1000) + (digest[c % 0b100] + c);
                            c++;
                        }
                    }
                    // Positions 0 and 4 use the upper half of w0, 2 and 6 the upper half of w2,
                    // and 1, 3, 5 and 7 use w1 or w3 whole; the compound XOR keeps only the low 16
                    // bits for the char.
                    switch (i % 0b1000) {
                        case 0b0 -> payload[i] ^= w0 >> 0x10;
                        case 0b1 -> payload[i] ^= w1;
                        case 0b10 -> payload[i] ^= w2 >> 0x10;
                        case 0b11 -> payload[i] ^= w3;
                        case 0b100 -> payload[i] ^= w0 >> 0x10;
                        case 0b101 -> payload[i] ^= w1;
                        case 0b110 -> payload[i] ^= w2 >> 0x10;
                        case 0b111 -> payload[i] ^= w3;
                    }
                }
                // Decoded layout: char 0 picks the lookup kind, char 1 holds the class-name length
                // L, and the class name follows from index 2; for example L = 5 puts the name at 2
                // to 6.
                owner = Class.forName(new String(payload, 0b10, payload[0b1]));
                // Char L+2 holds the method-name length M, the name starts at L+3 and the
                // descriptor runs from L+M+3 to the end; with L = 5 and M = 3 that is index 7 for
                // the length, 8 to 10 for the name and 11 onward for the descriptor, resolved with
                // this class's loader.
                callType = MethodType.fromMethodDescriptorString(new String(payload, payload[0b1] + payload[payload[0b1] + 0b10] + 0b11, payload.length - (payload[0b1] + payload[payload[0b1] + 0b10] + 0b11)), AliasKeyManager.class.getClassLoader());
                // A first character of 0xb8 selects a static lookup; any other value resolves a
                // virtual method, which takes the receiver as its first parameter.
                handle = switch (payload[0]) {
                    case (char) 0xb8 -> caller.findStatic(owner, new String(payload, payload[0b1] + 0b11, payload[payload[0b1] + 0b10]), callType);
                    default -> caller.findVirtual(owner, new String(payload, payload[0b1] + 0b11, payload[payload[0b1] + 0b10]), callType);
                };
                // asType adapts the found handle to the call-site type, such as (Object)String,
                // adding the casts that the later invokeExact relies on.
                bridge = handle.asType(type);
            } catch (final Exception exception) {
                throwable = exception;
                continue;
            }
            // A ConstantCallSite fixes its target, so each cached site always calls the same
            // method.
            return new ConstantCallSite(bridge);
        }
        throw new BootstrapMethodError();
    }

    // Reads the alias from the credential through a lazily linked call site.
    private static String readAlias(final Object self) {
        // Slot 0 holds the alias call site; once it is stored, later calls skip linking entirely.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If two threads race, store keeps whichever result landed first, so both use the
                // same site.
                linked = Linkage.store(0, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), NAME1, aliasType(), START1), null);
            } catch (LinkageError error) {
                // The error is stored too, so every later read rethrows the same LinkageError
                // instead of retrying.
                linked = Linkage.store(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (Object)String, which makeCallSite
            // already checked against aliasType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable link) {
            // pass rethrows the original throwable unchanged, checked or not.
            throw Linkage.pass(link);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to bootstrap itself, shared by all three call sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.store(1, MethodHandles.lookup().findStatic(AliasKeyManager.class, NAME1, bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become matching LinkageErrors so they can be stored like the
                // others.
                linked = Linkage.store(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameters: lookup, name, call-site type and encoded content.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType aliasType() {
        return MethodType.methodType(String.class, Object.class);
    }

    // Reads the certificate chain from the credential through a lazily linked call site.
    private static X509Certificate[] readChain(final Object self) {
        // Slot 2, linked and stored under the same rules as the alias site.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.store(2, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), NAME1, chainType(), VALUE1), null);
            } catch (LinkageError error) {
                linked = Linkage.store(2, null, error);
            }
        }
        try {
            return (X509Certificate[]) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable link) {
            throw Linkage.pass(link);
        }
    }

    private static MethodType chainType() {
        return MethodType.methodType(X509Certificate[].class, Object.class);
    }

    // Reads the private key from the credential through a lazily linked call site.
    private static PrivateKey readKey(final Object self) {
        // Slot 3, with the same storing and error rules as readAlias.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.store(3, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), NAME1, keyType(), VALUE1), null);
            } catch (LinkageError error) {
                linked = Linkage.store(3, null, error);
            }
        }
        try {
            return (PrivateKey) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable link) {
            throw Linkage.pass(link);
        }
    }

    private static MethodType keyType() {
        return MethodType.methodType(PrivateKey.class, Object.class);
    }

    private static final class Linkage {

        /**
         * One slot per linked value: 0 alias site, 1 bootstrap handle, 2 chain site, 3 key site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage store(final int index, final Object value, final LinkageError error) {
            // compareAndSet only fills an empty slot, and reading the slot back returns the
            // winner, which need not be the value passed in.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is rethrown as the same error object on every call.
            if (error != null)
                throw error;
            return value;
        }

        static Object makeCallSite(final MethodHandle mh, final Object ... args) {
            try {
                final Object cs;
                // args are lookup, name, type and content in that order, so args[2] is the
                // expected call-site type.
                final Object r = mh.invokeWithArguments(args);
                if (!(r instanceof CallSite))
                    throw new ClassCastException();
                cs = r;
                // A site whose target type differs from the requested one would make the later
                // invokeExact fail, so it is rejected here.
                if (!((CallSite) cs).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return cs;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        @SuppressWarnings("unchecked")
        static Object makeConstant(final MethodHandle mh, final Object ... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<Object>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException exception) {
            // An existing LinkageError cause is reused as is; otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the fallback.
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                failure = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                failure = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                failure = new NoSuchFieldError(exception.getMessage());
            // The cause is kept so the underlying reflective failure stays visible in stack
            // traces.
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable exception) throws T {
            // The cast to a type variable is erased, so this throws the original throwable as is;
            // the RuntimeException return type only lets callers write throw.
            throw (T) exception;
        }

    }

}
