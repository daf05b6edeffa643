/*
 * Prepares the native PKCS#11 libraries for the application. The constructor picks which library
 * names are in play and registers the file names to copy. initNativeComponents, which needs
 * setAppHome first, creates lib/<platform> folders under the application home and, on systems
 * other than Linux, copies each bundled library from the classpath into them. It then picks the
 * folder matching the JVM bitness and writes lib/pkcs11.cfg pointing at the chosen library. The
 * chosen folder and the written library path are kept in fields, so their getters only return
 * meaningful values after initNativeComponents has run.
 */
package es.zensavia.transport.key;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeLibrarian {
  private static final Logger log = LoggerFactory.getLogger(NativeLibrarian.class);
  public static final String PKCS11_CFG_FILENAME = "pkcs11.cfg";
  public static final String ATHENA_DLL = "asepkcs.dll";
  public static final String ATHENA_SO = "libASEP11.so";

  private final List<String> libs = new ArrayList<>();
  /**
   * Each name is both a subfolder of lib and a classpath resource folder; initNativeComponents
   * creates a folder for every entry even when nothing is copied into it.
   */
  private String[] platforms = new String[] { "x32", "x64", "x32_so", "x64_so" };
  private File appHome = null;
  private final String arch;

  /**
   * Shared by all instances: the constructor may switch this and PKCS11_SO to the alternative
   * library, so the switch affects every instance and every other reader of PKCS11_DLL.
   */
  public static String PKCS11_DLL = ATHENA_DLL;
  private static final String ATHENA_LINUX_PATH = "/usr/lib/x86-athena/libASEP11.so";
  private static String PKCS11_SO = ATHENA_LINUX_PATH;

  private static final String SECRET_REF_FIELD_USR_PATHS = "usr_paths";

  public static final String ALADDIN_DLL = "jcPKCS11-2.dll";
  private static final String ALADDIN_LINUX_PATH = "/usr/lib/libjcPKCS11.so";

  private static final String PKCS11_JNI_LIB = "lib_pkcs11_jni.dll";

  private String pkcs11LibraryPath;

  public static boolean SHOW_INFO = true;
  public static boolean ENABLE_HACK_LIBRARY_PATH = false;

  private String nativeLibDirPath;

  private final boolean isLinux;
  private static final boolean IS_CUSTOM_LINUX = true;

  /**
   * Read once at construction from the create_pkcs11_config_file system property, defaulting to
   * always; the constants it uses are compile-time constants, so naming them before their
   * declaration compiles.
   */
  private final String createPkcs11 = System.getProperty(CREATE_PKCS11_CONFIG_FILE, ALWAYS_CREATE_PKCS11);

  private static final String CREATE_PKCS11_CONFIG_FILE = "create_pkcs11_config_file";
  private static final String ALWAYS_CREATE_PKCS11 = "always";
  private static final String ONCE_CREATE_PKCS11 = "once";
  private static final String DONT_CREATE_PKCS11 = "none";


  public NativeLibrarian() {
    arch = System.getProperty("sun.arch.data.model");
    log.debug("Битность системы: [{}]", arch);
    log.debug("Версия системы: [{}]", SystemUtils.OS_NAME);
    log.debug("Windows: [{}]", SystemUtils.IS_OS_WINDOWS);
    log.debug("Linux: [{}]", SystemUtils.IS_OS_LINUX);
    isLinux = SystemUtils.IS_OS_LINUX;

    // When the KeyMaster flag is on, the config names the alternative DLL on Windows and its
    // absolute system path on Linux.
    if (KeyMaster.USE_NEW_ALADDIN_LIBRARY) {
      PKCS11_DLL = ALADDIN_DLL;
      PKCS11_SO = ALADDIN_LINUX_PATH;
    }

    // All four names are registered whatever the flag says; copying skips any name that has no
    // resource under a platform folder.
    addNativeLibrary(ATHENA_DLL);
    addNativeLibrary(ATHENA_SO);

    addNativeLibrary(ALADDIN_DLL);

    addNativeLibrary(PKCS11_JNI_LIB);
  }

  /**
   * Throws IllegalStateException without setAppHome; IO and reflection failures are logged and
   * rethrown as IllegalStateException, so callers see a single exception type.
   */
  public void initNativeComponents() {
    if (appHome == null) {
      throw new IllegalStateException("app home is not specified");
    }

    try {
      File libDir = new File(appHome, "lib");
      libDir.mkdir();

      for (String platform : platforms) {
        File dir = new File(libDir, platform);

        if (!dir.exists()) {
          dir.mkdir();
        }

        // On Linux nothing is copied; the config later names either the .so in the chosen folder
        // or an absolute system path.
        if (isLinux) {
          log.debug("Копирование библиотек отключено");
        } else {
          for (String libname : libs) {
            // Resources are looked up from the classpath root as /<platform>/<libname>, e.g.
            // /x64/lib_pkcs11_jni.dll; a missing one is logged and skipped.
            String resourcePath = "/" + platform + "/" + libname;
            URL url = NativeLibrarian.class.getResource(resourcePath);
            if (url == null) {
              log.debug("Не найден: {}", resourcePath);
              continue;
            }

            File destFile = new File(dir, libname);
            log.debug("Копирование {} в {}", libname, dir);

            // Overwrites any existing copy on every call.
            FileUtils.copyURLToFile(url, destFile);

            if (isLinux) {
              if (destFile.exists() && libname.contains(".so.")) {
                Path target = destFile.toPath();
                String linkname = StringUtils.substringBefore(libname, ".so.") + ".so";
                Path newLink = new File(dir, linkname).toPath();

                log.debug("Создаем символическую ссылку:" + newLink);

                Files.deleteIfExists(newLink);
                Files.createSymbolicLink(newLink, target);
              }
            }
          }
        }
      }

      log.debug("Битность системы: [{}]", arch);

      String nativeLibDirName;
      // A null data model falls back to x64; otherwise any value containing 64 picks x64, so "64"
      // gives x64 and "32" gives x32, and Linux appends _so, giving e.g. x64_so.
      if (arch == null || arch.contains("64")) {
        nativeLibDirName = "x64";
      } else {
        nativeLibDirName = "x32";
      }
      if (SystemUtils.IS_OS_LINUX) {
        nativeLibDirName += "_so";
      }

      File dir = new File(libDir, nativeLibDirName);
      nativeLibDirPath = dir.getAbsolutePath();
      log.debug("Нативные файла находятся здесь:[{}]", nativeLibDirPath);

      // Off by default; when on, the chosen folder is appended to the JVM's cached library search
      // path so System.loadLibrary can find libraries there.
      if (ENABLE_HACK_LIBRARY_PATH) {
        addLibraryPath(nativeLibDirPath);
      }

      // Создание файла с pkcs11-настройками
      File pkcs11 = new File(libDir, PKCS11_CFG_FILENAME);
      log.debug("Создавать PKCS11 файл:" + createPkcs11);
      // always rewrites the config on each call, once writes it only when the file is absent, none
      // just logs, and any other property value leaves the file untouched without a message.
      if (ALWAYS_CREATE_PKCS11.equals(createPkcs11) ||
        (!pkcs11.exists() && ONCE_CREATE_PKCS11.equals(createPkcs11))
      ) {
        createPKCS11ConfigFile(dir, pkcs11);
      } else if(DONT_CREATE_PKCS11.equals(createPkcs11)) {
        log.debug("Создание PKCS11 конфиг файла отключено");
      }
    } catch (IOException | ReflectiveOperationException e) {
      log.error("Ошибка инициализации нативных библиотек", e);
      throw new IllegalStateException(e);
    }
  }

  /**
   * Builds the library path, keeps it in pkcs11LibraryPath for getPkcs11LibraryPath, and writes a
   * three-line, CRLF-separated config with a fixed name, that library and SHOW_INFO printed as
   * true or false.
   */
  private void createPKCS11ConfigFile(File dir, File pkcs11) throws IOException {
    String pattern = "name=TransportTerminal\r\nlibrary = {0}\r\nshowInfo={1}";

    File pkcs11LibraryFile = new File(dir, PKCS11_DLL);
    pkcs11LibraryPath = pkcs11LibraryFile.getCanonicalPath();
    // On Linux the file in the folder is always ATHENA_SO rather than PKCS11_DLL, unless the
    // KeyMaster flag replaces it with the absolute path held in PKCS11_SO.
    if (SystemUtils.IS_OS_LINUX) {
      pkcs11LibraryFile = new File(dir, ATHENA_SO);
      pkcs11LibraryPath = pkcs11LibraryFile.getCanonicalPath();
      if (KeyMaster.USE_NEW_ALADDIN_LIBRARY) {
        pkcs11LibraryPath = PKCS11_SO;
      }
    } else {
      // Backslashes become forward slashes, e.g. C:\app\lib\x64\<dll> becomes
      // C:/app/lib/x64/<dll>.
      pkcs11LibraryPath = StringUtils.replaceChars(pkcs11LibraryPath, '\\', '/');
    }
    // JAVA_VERSION_INT encodes 1.8 as 180, so Java 8 and later get the path wrapped in double
    // quotes.
    if (SystemUtils.JAVA_VERSION_INT >= 180) {
      pkcs11LibraryPath = "\"" + pkcs11LibraryPath + "\"";
    }

    String content = MessageFormat.format(pattern, pkcs11LibraryPath, SHOW_INFO);

    log.debug("Загрузка нативных библиотек из папки: [{}]", dir.getAbsolutePath());
    // IOUtils decodes the UTF-8 bytes back to text, and the FileWriter writes that text in the
    // platform default charset; try-with-resources closes the file even on failure.
    try (FileWriter fw = new FileWriter(pkcs11)) {
      IOUtils.write(content.getBytes("UTF-8"), fw, "UTF-8");
    }
  }

  /**
   * Reads ClassLoader's static usr_paths array by reflection and returns if the path is already
   * listed; otherwise it installs a copy one slot longer with the new path last. Throws
   * ReflectiveOperationException, e.g. NoSuchFieldException, on a JVM without that field.
   */
  public static void addLibraryPath(String pathToAdd) throws
    ReflectiveOperationException {
    Field usrPathsField = ClassLoader.class.getDeclaredField(SECRET_REF_FIELD_USR_PATHS);
    usrPathsField.setAccessible(true);

    String[] paths = (String[]) usrPathsField.get(null);
    for (String path : paths) {
      if (path.equals(pathToAdd)) {
        return;
      }
    }

    String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
    newPaths[newPaths.length - 1] = pathToAdd;

    usrPathsField.set(null, newPaths);
  }

  public void addNativeLibrary(String libraryName) {
    libs.add(libraryName);
  }

  /**
   * Returns the live list, so callers can add or remove names before initNativeComponents.
   */
  public List<String> getNativeLibraries() {
    return libs;
  }

  public void setPlatforms(String[] platforms) {
    this.platforms = platforms;
  }

  public void setAppHome(File appHome) {
    this.appHome = appHome;
  }

  public String getPkcs11LibraryPath() {
    return pkcs11LibraryPath;
  }

  public void setPkcs11LibraryPath(String pkcs11LibraryPath) {
    this.pkcs11LibraryPath = pkcs11LibraryPath;
  }

  /**
   * Derives the same location that initNativeComponents writes to, without checking that the file
   * exists.
   */
  public File getPKCS11ConfigFile() {
    File lib = new File(appHome, "lib");
    return new File(lib, PKCS11_CFG_FILENAME);
  }

  /**
   * Valid only after initNativeComponents; before that the field is null and the File constructor
   * throws NullPointerException.
   */
  public File getNativeLibDirPath() {
    return new File(nativeLibDirPath);
  }

  public boolean isLinux() {
    return isLinux;
  }
}
