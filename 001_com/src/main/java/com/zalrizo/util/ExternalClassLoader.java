package com.zalrizo.util;

import com.zalrizo.util.log.ILogger;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Arrays;
import java.util.Collections;

/**
 * It is the version of the URL class loader, which is built on the class
 * path of the system class loader and allows adding further paths to it.
 */
public class ExternalClassLoader extends URLClassLoader {

    /**
     * Gets the shared instance of this class.
     * Use this method instead of the constructor.
     */
    public static ExternalClassLoader getInstance() {
        // Created eagerly during class initialization, so the system class loader must already be
        // available then.
        return instance;
    }

    /**
     * Creates a new ExternalClassPath instance from scratch by extracting the URLs to be loaded from the system properties
     * See {@link java.net.URLClassLoader}
     */
    protected ExternalClassLoader() {
        // Reuses the system loader's URLs when it is a URLClassLoader; otherwise the
        // java.class.path property is parsed. The system loader stays parent, so parent-first
        // delegation still applies.
        super(
                GlobalSystem.getSystemClassLoader() instanceof URLClassLoader
                        ? ((URLClassLoader) GlobalSystem.getSystemClassLoader()).getURLs()
                        : ClassLoaderUtil.pathToURLs(System.getProperty("java.class.path", ""), File.pathSeparator),
                GlobalSystem.getSystemClassLoader());
    }

    /**
     * Adds the specified path to the list of URLs that the external URL loader will use
     *
     * @param name The specified path
     */
    public void addToClassPath(String name) {
        if (null != name && name.length() > 0) {
            // The path may hold several entries; each resulting URL is appended after the existing
            // ones.
            URL[] urls = ClassLoaderUtil.pathToURLs(name);
            if (null != urls && urls.length > 0) {
                for (URL url : urls) {
                    this.addURL(url);
                }
            }
        }
    }

    /**
     * Gets all the URLs, which the ClassLoader uses for class loading
     */
    public URL[] getClassPathUrls() {
        return getURLs();
    }

    /**
     * To make this class accessible from other class loaders
     *
     * @param name The binary name of the class
     * @return The resulting Class object
     * @throws ClassNotFoundException The exception when the class cannot be loaded
     */
    public Class<?> loadClassAsExternal(String name) throws ClassNotFoundException {
        // findClass skips parent delegation, so the first call loads this loader's own copy from
        // its URLs even when the parent could load the class; later calls return that copy.
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            return null != c ? c : findClass(name);
        }
    }

    /**
     * For testing only
     */
    public static void main(String[] args) {
        try {
            URL[] delta = new URL[0];
            URL[] previousClassPath = new URL[0];
            for (int i = 0; i < 3; ++i) {
                previousClassPath = getInstance().getURLs();
                // The same path is added on each pass, so the printed delta shows whether repeats
                // are appended.
                getInstance().addToClassPath("\\test");
                URL[] currentClassPath = getInstance().getURLs();
                delta = UtilityFunctions.excludeFromArray(currentClassPath, previousClassPath);
                System.out.println("Class path dif: ");
                System.out.println(Arrays.asList(delta));

                Class<?> testClass = getInstance().loadClass("com.test.MainTest");

                testClass.getMethod("main", String[].class).invoke(null, new Object[]{args});
            }

            ClassLoader thisCL = ExternalClassLoader.class.getClassLoader();
            System.out.println("thisCL: " + thisCL.getClass().getName());

            // Loading this class through itself gives a second copy of it, defined by this loader.
            Class<?> testExtendedClass = getInstance().loadClassAsExternal(ExternalClassLoader.class.getName());
            ClassLoader classLoader = testExtendedClass.getClassLoader();
            System.out.println("extCL: " + classLoader.getClass().getName());

            System.out.println("" + testExtendedClass.getMethod("getInstance").invoke(null));

            Object o = getInstance().loadClassAsExternal("com.zalrizo.util.log.Logger").newInstance();
            ILogger logger = (ILogger) o;

            System.out.println("logger = " + logger);
            System.out.println("logger class loader = " + logger.getClass().getClassLoader());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds to the permissions granted by the super class those permissions
     * of this class' protection domain, which are not implied yet
     *
     * @param codesource The code source
     * @return The resulting permissions
     */
    @Override
    protected PermissionCollection getPermissions(CodeSource codesource) {
        // Classes loaded here also receive the permissions of this loader's own protection domain.
        PermissionCollection pc = super.getPermissions(codesource);
        copyMissingPermissions(
                this.getClass().getProtectionDomain().getPermissions(),
                pc);

        return pc;
    }

    private static void copyMissingPermissions(PermissionCollection from,
            PermissionCollection to) {
        for (Permission p : Collections.list(from.elements())) {
            // Only permissions not already implied are added, which avoids redundant entries.
            if (!to.implies(p)) {
                to.add(p);
            }
        }
    }

    static void dumpPermissions(PrintStream ps,
            String header,
            PermissionCollection pc) {
        // Keeps the header and its entries together in the output.
        synchronized (ps) {
            ps.println(header);

            for (Permission p : Collections.list(pc.elements())) {
                ps.println("\t" + p);
            }
        }
    }

    /**
     * Stores the only allowed instance of the class
     */
    private static ExternalClassLoader instance = new ExternalClassLoader();
}
