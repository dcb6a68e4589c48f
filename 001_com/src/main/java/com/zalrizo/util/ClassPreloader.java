package com.zalrizo.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This utility preloads all classes in specified directories and jar files.
 *
 * Configuration file consists of several lines with paths to directories and jar files. Example:<br>
 * <pre>
 * # This is comment
 * # These are some directories to preload classes
 * abc/def/ghi/
 * x/y/z/
 * # This is some jar file to preload classes
 * jjj.jar
 * kkk.jar
 * </pre>
 */
public class ClassPreloader
        implements Runnable
{
    /**
     * This is the system property that names the configuration file. When it is absent,
     * initialize() registers nothing.
     */
    private static final String CONFIG_PROPERTY = "classPreloaderConfig";
    private static final String COMMENT_PREFIX = "#";
    private static final String CLASS_SUFFIX = ".class";
    private static final String JAR_SUFFIX = ".jar";

    /**
     * Directories to scan for classes to be loaded
     */
    private List<String> classNames = new ArrayList<String>();

    /**
     * Jar files to scan for classes to be loaded
     */
    private List<String> jarPaths = new ArrayList<String>();

    /** Time accumulated by Class.forName (debugging purposes only) */
    private long loadNanos = 0L;

    /** Amount of loaded classes (debugging purposes only) */
    private int classCount = 0;

    /**
     * Constructs preloader with configuration specified in file of given name.
     *
     * @param configFileName name of preloader configuration file
     */
    public ClassPreloader(String configFileName)
            throws ResourceLoaderException
    {
        byte[] config = ResourceLoader.load(configFileName);
        final ByteArrayInputStream is = new ByteArrayInputStream(config);
        final BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try
        {
            // Each line is sorted by its form. Lines starting with '#' are skipped, lines ending
            // in ".jar" are jar paths, and everything else, including blank lines, is treated as a
            // directory.
            for (; ; )
            {
                String line = br.readLine();
                if (line == null)
                    break;
                if (line.startsWith(COMMENT_PREFIX))
                    continue;

                if (line.endsWith(JAR_SUFFIX))
                {
                    jarPaths.add(line);
                    continue;
                }
                classNames.add(line);
            }
        }
        catch (IOException ex)
        {
            // A read failure is logged and keeps the entries parsed so far.
            GlobalSystem.getLogFacility().error().write(ex);
        }
    }

    @Override
    public void run()
    {
        // Preload classes from configured directories
        for (String className : classNames)
            loadDirectory(className);
        // Preload classes from configured jars
        for (String jarPath : jarPaths)
            loadJar(jarPath);

        // The elapsed time converts nanoseconds to seconds. The count includes classes that failed
        // to load, since it is incremented in finally.
        GlobalSystem.getLogFacility().debug().write(String.format(
                "Class preloading finished: %d classes took %g sec", classCount, loadNanos / (1E+9)));
    }

    /**
     * Preloads classes in specified jar
     *
     * @param jarPath the path to jar file
     */
    private void loadJar(String jarPath)
    {
        try
        {
            // The ZipFile opened here is never closed within this method.
            ZipFile jar = new ZipFile(jarPath);
            Enumeration entries = jar.entries();

            while (entries.hasMoreElements())
            {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                if (zipEntry.isDirectory())
                    continue;

                String entryName = zipEntry.getName();
                // Entry names use '/' separators, so "a/b/C.class" becomes "a.b.C".
                if (entryName.endsWith(CLASS_SUFFIX))
                    loadClass(stripClassSuffix(entryName).replace('/', '.'));
            }
        }
        catch (IOException ex)
        {
            // Every IOException is reported as a missing jar, including failures to read an
            // existing file.
            GlobalSystem.getLogFacility().error().write(
                    "ClassPreloader error: Cannot find jar file '" + jarPath + "'");
        }
    }

    /**
     * Scans directory for all classes inside including this and
     * inner directories, and preloads them.
     *
     * @param path the path to directory
     */
    private void loadDirectory(String path)
    {
        File dir = new File(path);

        // The directory given is treated as the package root, so its own name is not part of class
        // names.
        if (dir.exists() && dir.isDirectory())
            scanDirectory(dir, "");

        else
            GlobalSystem.getLogFacility().error().write(
                    "ClassPreloader error: Cannot find directory '" + path + "'");
    }

    private void scanDirectory(File dir, String cls)
    {
        // listFiles() returns null when the directory cannot be read, and the loop below does not
        // check for that.
        File[] dirContent =  dir.listFiles();

        for(File file : dirContent)
        {
            String fname  = file.getName();
            if (file.isDirectory())
                scanDirectory(file, cls + fname + '.');
            else
            {
                if (fname.endsWith(CLASS_SUFFIX))
                {
                    String tmp = stripClassSuffix(fname) ;
                    loadClass(cls + tmp);
                }
            }
        }
    }


    /**
     * Loads class with specified name
     *
     * @param name is a name of class to be loaded
     */
    private void loadClass(String name)
    {
        // Subtracting the start time here and adding the end time in finally sums each call's
        // duration without needing a local variable.
        loadNanos -= System.nanoTime();
        try
        {
            // Class.forName also runs static initializers, which is why initializer errors are
            // reported separately.
            Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            GlobalSystem.getLogFacility().error().write(
                    "ClassPreloader error: Class with name '" + name + "' is not found");
        }
        catch (ExceptionInInitializerError ex)
        {
            GlobalSystem.getLogFacility().error().write(
                    "ClassPreloader error: Exception while initializing class '" + name + "'", ex);
        }
        catch (NoClassDefFoundError | VerifyError ex)
        {
            // Linkage errors are ignored
        }
        catch (Throwable ex)
        {
            GlobalSystem.getLogFacility().error().write(
                    "ClassPreloader error: Exception while loading class '" + name + "'", ex);
        }
        finally
        {
            // Class loading time accumulation
            loadNanos += System.nanoTime();
            ++classCount;
        }
    }

    /**
     * Strips suffix from class name
     *
     * @param name is a class file name
     * @return class name without suffix
     */
    private static String stripClassSuffix(String name)
    {
        // The caller guarantees the name ends in ".class", so the result cannot be negative.
        return name.substring(0, name.length() - CLASS_SUFFIX.length());
    }

    /**
     * Initializes class preloader. It will be run on global initialization stage with minimum priority.
     * Actual preloading process will be performed in separate thread.
     */
    public static void initialize()
    {
        // configPath is copied to a final local so that the anonymous initializer can capture it.
        String configPath = System.getProperties().getProperty(CONFIG_PROPERTY, null);
        if (configPath != null)
        {
            final String classPreloaderConfiguration = configPath;
            GlobalSystem.registerInitializer(new IInitializer()
            {
                @Override
                public void initialize()
                {
                    try
                    {
                        ClassPreloader classPreloader = new ClassPreloader(classPreloaderConfiguration);
                        Thread preloadThread = new Thread(classPreloader, "ClassPreloader Thread");
                        // Preloading runs on its own minimum-priority thread, so startup does not
                        // wait for it to finish.
                        preloadThread.setPriority(Thread.MIN_PRIORITY);
                        preloadThread.start();
                    }
                    catch (ResourceLoaderException ex)
                    {
                        GlobalSystem.getLogFacility().error().write(ex);
                    }
                }
            });
        }
    }
}
