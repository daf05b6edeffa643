/*
 * Prepares a native-library tree under a caller-given base directory and records where the chosen
 * library file lives. The a() method derives a library folder and one subfolder per libNames
 * entry. On non-Linux hosts it copies any classpath resources found for the extra names, then
 * picks one library file by platform and OS. It may append that file's canonical path to a static
 * String[] field of ClassLoader and, when the tag checks allow, writes a formatted config file
 * beside it. Callers must call a(File) before a(), and c() works only after a() has set
 * libraryPath. Almost every library call goes through a private static wrapper that links a call
 * site once through bootstrap and caches it, or its linkage error, in one of 54 Linkage cells.
 */
package es.zensavia.transport.d;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class c
{
    private static final Logger LOG;
    /**
     * Static, so the constructor's override when b.a_2 is set changes the name for every instance,
     * including ones built earlier; a() reads it only when b.b_2 is false.
     */
    private static String configFileName;
    /**
     * Static flag formatted into the config text as the second argument; set true in the static
     * initializer and assigned nowhere else in this class.
     */
    private static boolean enabled;
    /**
     * Resource names copied into each library subfolder on non-Linux hosts; the list starts empty
     * and the reference is final.
     */
    private final List<String> extraNames;
    /**
     * Subfolder names under the library folder; a() handles them in array order.
     */
    private String[] libNames;
    /**
     * Root of the tree; null until a(File) runs, and a() refuses to run while it is null.
     */
    private File baseDir;
    /**
     * Computed once by tagFor in the constructor; a() feeds it to three checks that decide whether
     * the config file is written.
     */
    private final String tag;
    /**
     * Result of platformOf; a() treats null the same as a platform containing the tested text and
     * picks the second library name.
     */
    private final String platform;
    /**
     * Snapshot of SystemUtils.IS_OS_LINUX taken at construction; a() reads this copy in the copy
     * loop but reads SystemUtils directly for the library name and config path, and both come from
     * the same static final constant.
     */
    private final boolean linux;
    /**
     * Canonical path of the chosen library file, set by a(); c() wraps it, so c() depends on a()
     * having reached that step.
     */
    private String libraryPath;
    /**
     * Path formatted into the config text; a(String) may preset it, and a() keeps that preset,
     * possibly reshaped, only when b.b_2 is true and the host is not Linux.
     */
    private String configPath;
    /**
     * When true, a() passes libraryPath to appendLibraryPath; set true in the static initializer.
     */
    private static boolean appendToPath;
    
    public c() {
        super();
        this.extraNames = new ArrayList<String>();
        this.libNames = new String[] { d$d.g(""), d$d.g(""), d$d.g(""), d$d.g("") };
        this.baseDir = null;
        // The tag is fixed here, so nothing done to this instance later changes the value a()
        // compares.
        this.tag = tagFor(d$d.g(""), d$d.g(""));
        this.platform = platformOf(d$d.g(""));
        // These debug lines log the platform, OS name and both OS flags; the flags go through
        // boxing wrappers so they fit the Object parameter.
        c.LOG.debug(d$d.g(""), (Object)this.platform);
        c.LOG.debug(d$d.g(""), (Object)SystemUtils.OS_NAME);
        c.LOG.debug(d$d.g(""), (Object)boxWindowsFlag(SystemUtils.IS_OS_WINDOWS));
        c.LOG.debug(d$d.g(""), (Object)boxLinuxFlag(SystemUtils.IS_OS_LINUX));
        this.linux = SystemUtils.IS_OS_LINUX;
        // An instance constructor overwriting a static field: the new name applies to all
        // instances and is reassigned on every construction while b.a_2 holds.
        if (b.a_2) {
            c.configFileName = d$d.g("");
        }
    }
    
    /**
     * Needs a(File) first. A repeated call runs every step again; appendLibraryPath returns early
     * when its check matches an entry already in the array.
     */
    public final void a() {
        // The outer catch hands every throwable, including the IllegalStateExceptions below, to
        // sneakyThrow, so each leaves unchanged and no checked exception has to be declared.
        try {
            // Checked before any file-system work, so calling a() before a(File) leaves nothing
            // behind.
            if (this.baseDir == null) {
                throw new IllegalStateException(d$d.g(""));
            }
            try {
                // Subfolders, the chosen library file and the config file all sit directly under
                // this one folder.
                final File libDir = new File(this.baseDir, d$d.g(""));
                makeDirs(libDir);
                for (final String libName : this.libNames) {
                    final File projectLibDir = new File(libDir, libName);
                    // The boolean results of makeDirs and makeDir are not checked here.
                    if (!exists(projectLibDir)) {
                        makeDir(projectLibDir);
                    }
                    // On Linux nothing is copied for this subfolder; only an info line is logged
                    // for each one.
                    if (this.linux) {
                        c.LOG.info(d$d.g(""));
                    }
                    else {
                        for (final String extraName : this.extraNames) {
                            // The resource path is a fixed prefix, the subfolder name, a separator
                            // and the extra name, built by the appendName, appendSep and append
                            // chain; it is then passed to findResource together with c.class.
                            final String path = finishPath(append(appendSep(appendName(new StringBuilder(d$d.g("")), libName), d$d.g("")), extraName));
                            final URL res = findResource(c.class, path);
                            // A null URL only logs the path and moves on to the next extra name.
                            if (res == null) {
                                c.LOG.debug(d$d.g(""), (Object)path);
                            }
                            else {
                                final File resFile = new File(projectLibDir, extraName);
                                c.LOG.debug(d$d.g(""), new Object[] { extraName, projectLibDir });
                                // FileUtils.copyURLToFile creates missing parent folders and
                                // overwrites an existing file of the same name.
                                FileUtils.copyURLToFile(res, resFile);
                                // The rest of the iteration runs only when the linux field is
                                // true, isFile returns true and the name passes endsWith;
                                // otherwise it continues.
                                if (!this.linux || !isFile(resFile) || !endsWith(extraName, d$d.g(""))) {
                                    continue;
                                }
                                final Path link = toPath(resFile);
                                // The link name is the part of extraName before the first
                                // occurrence of the separator text, plus a fixed ending; if the
                                // separator were '.', 'libfoo.so.1' would give 'libfoo' followed
                                // by that ending, and a name without the separator is kept whole.
                                final String soLibName = fileNameOf(appendBase(appendPrefix(new StringBuilder(), StringUtils.substringBefore(extraName, d$d.g(""))), d$d.g("")));
                                final Path soLibLink = resolvePath(new File(projectLibDir, soLibName));
                                c.LOG.debug(describe(appendMessage(new StringBuilder(d$d.g("")), soLibLink)));
                                // Removes any earlier entry at the link path so the link is
                                // created on a cleared path when a() runs again.
                                deleteIfExists(soLibLink);
                                createSymbolicLink(soLibLink, link, new FileAttribute[0]);
                            }
                        }
                    }
                }
                c.LOG.debug(d$d.g(""), (Object)this.platform);
                String libToLoad;
                // A null platform takes the else branch, as does a platform containing the tested
                // text; only a non-null platform without it gets the first name.
                if (this.platform != null && !containsText(this.platform, d$d.g(""))) {
                    libToLoad = d$d.g("");
                }
                else {
                    libToLoad = d$d.g("");
                }
                // On Linux an extra ending is appended to the chosen name, so the two hosts look
                // for different file names.
                if (SystemUtils.IS_OS_LINUX) {
                    libToLoad = buildString(appendMore(appendFirst(new StringBuilder(), libToLoad), d$d.g("")));
                }
                final File libFile = new File(libDir, libToLoad);
                // An IOException raised while resolving the path reaches the catch below and
                // becomes IllegalStateException.
                this.libraryPath = canonicalPath(libFile);
                c.LOG.debug(d$d.g(""), (Object)this.libraryPath);
                // The full canonical path of the library file is what gets passed, not libDir.
                if (c.appendToPath) {
                    appendLibraryPath(this.libraryPath);
                }
                final File configFile = new File(libDir, d$d.g(""));
                c.LOG.debug(describe2(appendTag(new StringBuilder(d$d.g("")), this.tag)));
                // The write branch runs when equalsText is true, or when existsFile is false and
                // matchesTag is true. Example: no equalsText match and the file present skips
                // writing; no match, file absent and matchesTag true writes it.
                if (!equalsText(d$d.g(""), this.tag) && (existsFile(configFile) || !matchesTag(d$d.g(""), this.tag))) {
                    // On this path nothing is written; containsTag only decides whether a debug
                    // line appears.
                    if (containsTag(d$d.g(""), this.tag)) {
                        c.LOG.debug(d$d.g(""));
                    }
                }
                else {
                    final File configFile2 = configFile;
                    File libFile2 = libFile;
                    final c this2 = this;
                    // The template that formatText fills below.
                    String s = d$d.g("");
                    // With b.b_2 false the path is rebuilt from libFile and the static
                    // configFileName, replacing any value from a(String).
                    if (!b.b_2) {
                        this2.configPath = canonical(new File(libFile2, c.configFileName));
                    }
                    // On Linux this replaces the value from either source.
                    if (SystemUtils.IS_OS_LINUX) {
                        this2.configPath = absolutePathOf(new File(libFile2, d$d.g("")));
                    }
                    // StringUtils.replaceChars returns null for null input, so a still-null
                    // configPath passes through unchanged.
                    if (SystemUtils.IS_OS_WINDOWS) {
                        this2.configPath = StringUtils.replaceChars(this2.configPath, '\\', '/');
                    }
                    // JAVA_VERSION_INT gives the running version as an integer, for example 180 on
                    // Java 1.8, so Java 1.7 (170) skips the wrapping.
                    if (SystemUtils.JAVA_VERSION_INT >= 180) {
                        this2.configPath = normalizeJava(appendJava(appendConfig(new StringBuilder(d$d.g("")), this2.configPath), d$d.g("")));
                    }
                    // configPath fills the first template argument and the boxed enabled flag the
                    // second, so the template's placeholders must expect them in that order.
                    s = formatText(s, new Object[] { this2.configPath, boxEnabled(c.enabled) });
                    c.LOG.debug(d$d.g(""), pathOf(libFile2));
                    // FileWriter truncates an existing config file or creates a missing one, and
                    // writes in the platform default encoding.
                    final FileWriter out = new FileWriter(configFile2);
                    // Records a write failure so a later close failure is attached to it instead
                    // of replacing it, in the same shape as try-with-resources.
                    Throwable t = null;
                    try {
                        try {
                            // IOUtils.write decodes the byte array with the named encoding before
                            // writing the text to the writer.
                            IOUtils.write(getBytes(s, d$d.g("")), out, d$d.g(""));
                        }
                        catch (Throwable t2) {
                            t = t2;
                            throw t2;
                        }
                    }
                    catch (Throwable t2) {
                        // When the write failed, a close failure is added as suppressed and the
                        // write error is rethrown; with t null, closeStream runs and the throwable
                        // is rethrown.
                        if (t != null) {
                            try {
                                closeWriter(out);
                            }
                            catch (Throwable t3) {
                                addSuppressed(t, t3);
                            }
                        }
                        else {
                            closeStream(out);
                        }
                        throw t2;
                    }
                    // Runs only after a successful write.
                    flushAndClose(out);
                }
            }
            catch (IOException | ReflectiveOperationException e) {
                // Both checked failure kinds are logged with their stack trace and rethrown as
                // IllegalStateException with the original as cause; other throwables skip this and
                // reach the outer catch as they are.
                c.LOG.error(d$d.g(""), (Throwable)e);
                throw new IllegalStateException(e);
            }
        }
        catch (Throwable exception) {
            throw sneakyThrow(exception);
        }
    }
    
    // Appends the folder to a static String[] field of ClassLoader unless it is already listed.
    private static void appendLibraryPath(final String libFolder) throws ReflectiveOperationException {
        // The field name is decoded at run time; a reflective failure here propagates to a(),
        // whose catch wraps it in IllegalStateException.
        final Field libraryPathsField = getDeclaredField(ClassLoader.class, d$b$a.D(""));
        setAccessible(libraryPathsField, true);
        final String[] arr;
        // Read with a null receiver, so the field must be static; the same array is scanned and
        // then copied.
        final String[] oldLibraryPaths = arr = (String[])fieldGet(libraryPathsField, null);
        // Stops at the first entry for which arrayContains is true, leaving the array untouched.
        for (final String oldLibraryPath : arr) {
            if (arrayContains(oldLibraryPath, libFolder)) {
                return;
            }
        }
        // Copies into an array one longer: three entries give a length-4 array whose index 3
        // receives the new path while indices 0 to 2 keep the old ones. The cast back to String[]
        // needs copyOf to keep the runtime array type.
        final String[] newLibraryPaths = (String[])copyOf((Object[])oldLibraryPaths, oldLibraryPaths.length + 1);
        newLibraryPaths[newLibraryPaths.length - 1] = libFolder;
        // The field gets a new array instead of being edited in place, so anything holding the old
        // array keeps the old contents.
        fieldSet(libraryPathsField, null, newLibraryPaths);
    }
    
    public final void a(final File baseDir) {
        // Must run before a(); b() builds on the same value.
        this.baseDir = baseDir;
    }
    
    public final void a(final String configPath) {
        // This preset survives a() only under the conditions noted on the configPath field.
        this.configPath = configPath;
    }
    
    public final File b() {
        // Builds a path two levels under baseDir without touching the file system; with baseDir
        // null, File treats the first child as a relative path.
        final File far = new File(this.baseDir, d$d.g(""));
        return new File(far, d$d.g(""));
    }
    
    public final File c() {
        // Throws NullPointerException until a() has set libraryPath, since File rejects a null
        // pathname.
        return new File(this.libraryPath);
    }
    
    public final boolean d() {
        return this.linux;
    }
    
    // Decodes the encoded descriptor and binds the named static or virtual method as a constant call site.
    private static Object bootstrap(final MethodHandles.Lookup caller, final String dynMethName, final MethodType dynMethType, final String dynMethInstrs) {
        // state becomes 2 at the start of the only attempt, so an exception leaves the loop and
        // ends in BootstrapMethodError rather than retrying.
        int state = 0;
        Exception error = null;
        while (state == 0) {
            MethodHandle mh;
            try {
                state = 2;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                int s4 = 0;
                // The key is four ints from the first eight chars of the name, with the odd-index
                // char in the upper half: chars 'a' (0x61) then 'b' (0x62) give k[0] = 0x620061. A
                // name shorter than eight chars throws ArrayIndexOutOfBoundsException, which the
                // catch takes.
                final int[] k = new int[4];
                final char[] chars = dynMethName.toCharArray();
                k[0] = (chars[1] << 16) + chars[0];
                k[1] = (chars[3] << 16) + chars[2];
                k[2] = (chars[5] << 16) + chars[4];
                k[3] = (chars[7] << 16) + chars[6];
                final char[] instrs = dynMethInstrs.toCharArray();
                for (int length = instrs.length, i = 0; i < length; ++i) {
                    // Every eight chars the four state words get 48 more mixing rounds; they are
                    // never reset, so each block's keystream depends on all earlier blocks.
                    if (i % 8 == 0) {
                        for (int counter = 0; counter <= 47; ++counter) {
                            // Each round adds shifted and xored copies of the partner word plus
                            // key word counter % 4 offset by counter; int overflow wraps as Java
                            // defines.
                            s2 += s1 + ((s1 << 6) ^ s1 >> 8) + (k[counter % 4] + counter);
                            s1 += s2 + ((s2 << 6) ^ s2 >> 8) + (k[counter % 4] + counter);
                            s4 += s3 + ((s3 << 6) ^ s3 >> 8) + (k[counter % 4] + counter);
                            s3 += s4 + ((s4 << 6) ^ s4 >> 8) + (k[counter % 4] + counter);
                        }
                    }
                    // Positions 0 and 4 use the upper half of s1, 1 and 5 the lower half of s2, 2
                    // and 6 the upper half of s3, 3 and 7 the lower half of s4; the char cast
                    // keeps 16 bits.
                    switch (i % 8) {
                        case 0: {
                            instrs[i] = (char)(instrs[i] ^ s1 >> 16);
                            break;
                        }
                        case 1: {
                            instrs[i] = (char)(instrs[i] ^ s2);
                            break;
                        }
                        case 2: {
                            instrs[i] = (char)(instrs[i] ^ s3 >> 16);
                            break;
                        }
                        case 3: {
                            instrs[i] = (char)(instrs[i] ^ s4);
                            break;
                        }
                        case 4: {
                            instrs[i] = (char)(instrs[i] ^ s1 >> 16);
                            break;
                        }
                        case 5: {
                            instrs[i] = (char)(instrs[i] ^ s2);
                            break;
                        }
                        case 6: {
                            instrs[i] = (char)(instrs[i] ^ s3 >> 16);
                            break;
                        }
                        case 7: {
                            instrs[i] = (char)(instrs[i] ^ s4);
                            break;
                        }
                    }
                }
                // Decoded layout: char 0 selects the lookup kind, char 1 is the class-name length
                // L with the name from index 2, char L+2 is the method-name length M with the name
                // from L+3, and the descriptor fills the rest. L=5 and M=3 put the method name at
                // 8 to 10 and the descriptor from 11.
                final Class<?> clazz = Class.forName(new String(instrs, 2, instrs[1]));
                // Value 184 binds a static method; any other value binds a virtual one, whose
                // handle takes the receiver as its first parameter. Both resolve the descriptor
                // with c's class loader.
                switch (instrs[0]) {
                    case 184: {
                        mh = caller.findStatic(clazz, new String(instrs, instrs[1] + 3, instrs[instrs[1] + 2]), MethodType.fromMethodDescriptorString(new String(instrs, instrs[1] + instrs[instrs[1] + 2] + 3, instrs.length - (instrs[1] + instrs[instrs[1] + 2] + 3)), c.class.getClassLoader()));
                        break;
                    }
                    default: {
                        mh = caller.findVirtual(clazz, new String(instrs, instrs[1] + 3, instrs[instrs[1] + 2]), MethodType.fromMethodDescriptorString(new String(instrs, instrs[1] + instrs[instrs[1] + 2] + 3, instrs.length - (instrs[1] + instrs[instrs[1] + 2] + 3)), c.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the handle to the call site's type, such as Object parameters for
                // a receiver of a narrower class, and throws WrongMethodTypeException when no
                // conversion exists, which the catch also takes.
                mh = mh.asType(dynMethType);
            }
            catch (Exception e3) {
                error = e3;
                continue;
            }
            // A ConstantCallSite never changes target, so decoding and lookup happen once per
            // cell.
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }
    
    /**
     * The erased cast lets any throwable, checked or not, be rethrown undeclared; the
     * RuntimeException return type only lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    /**
     * Cell 0, typed (Object,Object)String. Every wrapper below has this shape with its own cell:
     * read the cell, link through bootstrapHandle and Linkage.site if it is empty, cache a
     * LinkageError on failure, then invokeExact the target. Being called from the constructor,
     * this one surfaces a link failure at construction.
     */
    private static String tagFor(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The site arguments become the bootstrap's lookup, name, type and descriptor in
                // that order; site compares the target type with the element at index 2.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""), null);
            }
            catch (LinkageError error) {
                // The stored error makes every later call rethrow the same error without
                // relinking.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the symbolic type (Object,Object)String to equal the target
            // type; the Object parameters and the String cast produce exactly that type.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            // pass rethrows whatever the target threw, checked or not, without wrapping.
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 1 holds a MethodHandle to a static bootstrap of this class with signature0's type.
     * Every other cell links through it, so a failure cached here makes every later link fail, and
     * each of those cells caches that same error object.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(c.class, "", signature0()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they fit a
                // cache that stores only LinkageErrors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType signature0() {
        // Matches bootstrap's parameter list: Lookup, String, MethodType, String, returning
        // Object.
        final Class<?>[] array = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType((Class)Object.class, array);
    }
    
    private static MethodType signature1() {
        // (Object,Object)String, used only by cell 0.
        final Class<?>[] array = { Object.class, Object.class };
        return MethodType.methodType((Class)String.class, array);
    }
    
    /**
     * Cell 2; a() checks the stored result for null.
     */
    private static String platformOf(final Object o) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature2() {
        // (Object)String, shared by cells 2, 8, 16, 20, 25, 28, 29, 35, 36, 37 and 42.
        final Class<?>[] array = { Object.class };
        return MethodType.methodType((Class)String.class, array);
    }
    
    /**
     * Cell 3; the boolean goes in primitive and a Boolean comes out for the debug call's Object
     * parameter.
     */
    private static Boolean boxWindowsFlag(final boolean b) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature3(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Boolean)((CallSite)linked.get()).getTarget().invokeExact(b);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature3() {
        // (boolean)Boolean, shared by cells 3, 4 and 41.
        final Class<?>[] array = { Boolean.TYPE };
        return MethodType.methodType((Class)Boolean.class, array);
    }
    
    /**
     * Cell 4 has the same type as cell 3 but links separately, so each keeps its own target and
     * cache slot.
     */
    private static Boolean boxLinuxFlag(final boolean b) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature3(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (Boolean)((CallSite)linked.get()).getTarget().invokeExact(b);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 5; a() calls it on the library folder and ignores the result.
     */
    private static boolean makeDirs(final Object o) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature4(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature4() {
        // (Object)boolean, shared by cells 5, 6, 7, 13, 22 and 32.
        final Class<?>[] array = { Object.class };
        return MethodType.methodType((Class)Boolean.TYPE, array);
    }
    
    /**
     * Cell 6; a() calls makeDir on a subfolder only when this returns false.
     */
    private static boolean exists(final Object o) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature4(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 7; a() ignores its result.
     */
    private static boolean makeDir(final Object o) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature4(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 8; a() passes the builder returned by append and uses the String result as the resource
     * path.
     */
    private static String finishPath(final Object o) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 9; last link of the resource-path chain, given the extra name.
     */
    private static StringBuilder append(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature5() {
        // (Object,Object)StringBuilder, shared by cells 9, 10, 11, 17, 18, 21, 26, 27, 30, 38 and
        // 39.
        final Class<?>[] array = { Object.class, Object.class };
        return MethodType.methodType((Class)StringBuilder.class, array);
    }
    
    /**
     * Cell 10; adds the separator text between appendName and append.
     */
    private static StringBuilder appendSep(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 11; first link, given the prefix builder and the subfolder name.
     */
    private static StringBuilder appendName(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 12; a null URL makes a() log the path and skip that extra name.
     */
    private static URL findResource(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (URL)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature6() {
        // (Object,Object)URL, used only by cell 12.
        final Class<?>[] array = { Object.class, Object.class };
        return MethodType.methodType((Class)URL.class, array);
    }
    
    /**
     * Cell 13; one of the three conditions for making a link.
     */
    private static boolean isFile(final Object o) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature4(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 14; the suffix test on the extra name.
     */
    private static boolean endsWith(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature7(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature7() {
        // (Object,Object)boolean, shared by cells 14, 24, 31, 33, 34 and 51.
        final Class<?>[] array = { Object.class, Object.class };
        return MethodType.methodType((Class)Boolean.TYPE, array);
    }
    
    /**
     * Cell 15; its Path becomes the link's target.
     */
    private static Path toPath(final Object o) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature8(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (Path)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 16; yields the link's file name from the builder.
     */
    private static String fileNameOf(final Object o) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature8() {
        // (Object)Path, shared by cells 15 and 19.
        final Class<?>[] array = { Object.class };
        return MethodType.methodType((Class)Path.class, array);
    }
    
    /**
     * Cell 17; adds the fixed ending after the prefix.
     */
    private static StringBuilder appendBase(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 18; puts the substringBefore result first in a new builder.
     */
    private static StringBuilder appendPrefix(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 19; its Path is where the link is created.
     */
    private static Path resolvePath(final Object o) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature8(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (Path)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 20; turns the message builder into the debug text.
     */
    private static String describe(final Object o) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 21; appends the link path to the message.
     */
    private static StringBuilder appendMessage(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 22; result ignored, and it runs before the link is made.
     */
    private static boolean deleteIfExists(final Object o) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature4(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 23, with its own type (Object, Object, FileAttribute[])Path; a() passes an empty
     * attribute array.
     */
    private static Path createSymbolicLink(final Object o, final Object o2, final FileAttribute[] array) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature9(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (Path)((CallSite)linked.get()).getTarget().invokeExact(o, o2, array);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature9() {
        final Class<?>[] array = { Object.class, Object.class, FileAttribute[].class };
        return MethodType.methodType((Class)Path.class, array);
    }
    
    /**
     * Cell 24; a true result, like a null platform, selects the second library name.
     */
    private static boolean containsText(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature7(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 25; used only on Linux to produce the name with the extra ending.
     */
    private static String buildString(final Object o) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 26; adds the Linux ending.
     */
    private static StringBuilder appendMore(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 27; starts the builder with the chosen name.
     */
    private static StringBuilder appendFirst(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 28; its result is libraryPath, which c() and appendLibraryPath use.
     */
    private static String canonicalPath(final Object o) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 29; message text for the tag debug line.
     */
    private static String describe2(final Object o) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 30; adds the tag to that message.
     */
    private static StringBuilder appendTag(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 31; a true result alone is enough to write the config.
     */
    private static boolean equalsText(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature7(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 32; evaluated only when cell 31 returned false, because of short-circuit evaluation.
     */
    private static boolean existsFile(final Object o) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature4(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 33; evaluated only when cells 31 and 32 both returned false.
     */
    private static boolean matchesTag(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature7(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 34; decides only whether the skip path logs.
     */
    private static boolean containsTag(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature7(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 35; its result becomes configPath when b.b_2 is false.
     */
    private static String canonical(final Object o) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 36; its result becomes configPath on Linux.
     */
    private static String absolutePathOf(final Object o) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 37; final step of the wrapping applied from Java 1.8 on.
     */
    private static String normalizeJava(final Object o) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 38; appends the closing text after configPath.
     */
    private static StringBuilder appendJava(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 39; places configPath after the opening text.
     */
    private static StringBuilder appendConfig(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 40; signature10 keeps the argument array typed Object[] so invokeExact matches the
     * two-value array a() builds.
     */
    private static String formatText(final Object o, final Object[] array) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature10(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(o, array);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature10() {
        final Class<?>[] array = { Object.class, Object[].class };
        return MethodType.methodType((Class)String.class, array);
    }
    
    /**
     * Cell 41; boxes the static enabled flag for the format arguments.
     */
    private static Boolean boxEnabled(final boolean b) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature3(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        try {
            return (Boolean)((CallSite)linked.get()).getTarget().invokeExact(b);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 42; libFile's path for the debug line before writing.
     */
    private static String pathOf(final Object o) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 43; its byte array is what IOUtils.write decodes with the named encoding.
     */
    private static byte[] getBytes(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature11(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        try {
            return (byte[])((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature11() {
        // (Object,Object)byte[], used only by cell 43.
        final Class<?>[] array = { Object.class, Object.class };
        return MethodType.methodType((Class)byte[].class, array);
    }
    
    /**
     * Cell 44; called only when the write itself failed.
     */
    private static void closeWriter(final Object o) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature12(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature12() {
        // (Object)void, shared by cells 44, 46 and 47; the void return is why these wrappers have
        // no result cast.
        final Class<?>[] array = { Object.class };
        return MethodType.methodType((Class)Void.TYPE, array);
    }
    
    /**
     * Cell 45; attaches the close failure to the write failure.
     */
    private static void addSuppressed(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature13(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature13() {
        final Class<?>[] array = { Object.class, Object.class };
        return MethodType.methodType((Class)Void.TYPE, array);
    }
    
    /**
     * Cell 46; called on the catch path when no write failure was recorded.
     */
    private static void closeStream(final Object o) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature12(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 47; called once after a successful write.
     */
    private static void flushAndClose(final Object o) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature12(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 48; appendLibraryPath calls it with true before reading and writing the field.
     */
    private static void setAccessible(final Object o, final boolean b) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature14(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(o, b);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature14() {
        // (Object, boolean)void; the boolean stays primitive so invokeExact matches.
        final Class<?>[] array = { Object.class, Boolean.TYPE };
        return MethodType.methodType((Class)Void.TYPE, array);
    }
    
    /**
     * Cell 49; given ClassLoader.class and the decoded field name.
     */
    private static Field getDeclaredField(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature15(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        try {
            return (Field)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature15() {
        final Class<?>[] array = { Object.class, Object.class };
        return MethodType.methodType((Class)Field.class, array);
    }
    
    /**
     * Cell 50; called with a null receiver, and the caller casts the Object result to String[].
     */
    private static Object fieldGet(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature16(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature16() {
        final Class<?>[] array = { Object.class, Object.class };
        return MethodType.methodType((Class)Object.class, array);
    }
    
    /**
     * Cell 51; a true result for any existing entry stops the append.
     */
    private static boolean arrayContains(final Object o, final Object o2) {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature7(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 52; signature17 keeps the length an int and both arrays typed Object[].
     */
    private static Object[] copyOf(final Object[] array, final int n) {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature17(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }
        try {
            return (Object[])((CallSite)linked.get()).getTarget().invokeExact(array, n);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature17() {
        final Class<?>[] array = { Object[].class, Integer.TYPE };
        return MethodType.methodType((Class)Object[].class, array);
    }
    
    /**
     * Cell 53, the highest index; stores the grown array back with a null receiver.
     */
    private static void fieldSet(final Object o, final Object o2, final Object o3) {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature18(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(o, o2, o3);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType signature18() {
        final Class<?>[] array = { Object.class, Object.class, Object.class };
        return MethodType.methodType((Class)Void.TYPE, array);
    }
    
    static {
        // Runs before any constructor, so the constructor's b.a_2 override always wins over this
        // default name.
        LOG = LoggerFactory.getLogger((Class)c.class);
        c.configFileName = d$b$a.D("");
        c.enabled = true;
        c.appendToPath = true;
    }
    
    // Caches each linked call site, or the linkage error it failed with, per cell.
    private static final class Linkage
    {
        /**
         * One slot per wrapper, indexed 0 to 53; once filled, a slot never changes.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * A CallSite for most cells, a MethodHandle for cell 1, and null whenever error is set.
         */
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet fills only an empty slot, so when threads race the first stored result
         * wins, every caller gets it back, and a loser's freshly linked site is dropped.
         */
        static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
            return Linkage.cells.get(n);
        }
        
        /**
         * A stored error is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap with the given arguments and requires a CallSite whose target type
         * equals array[2]; Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * For bootstraps that return a value: the handle must take at least two parameters with
         * Lookup first, and the result goes through the identity handle of the class at array[2],
         * which converts it to that type.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is;
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException get their
         * matching errors; other kinds, such as ClassNotFoundException, become
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * The same unchecked rethrow as sneakyThrow, used by every wrapper's catch.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // 54 slots for cells 0 to 53; any larger index would make AtomicReferenceArray throw
            // IndexOutOfBoundsException.
            cells = new AtomicReferenceArray<Linkage>(54);
        }
    }
}
