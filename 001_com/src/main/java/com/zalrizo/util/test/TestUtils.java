/*
 * Static test helpers: they locate the project root and its native-library directory, detect a
 * JUnit caller, force an OutOfMemoryError, settle the heap through repeated GC, log, and produce
 * random printable strings. getPathToNatives builds on findTMSRoot and the JVM data-model
 * property, and runGC reports its timing through log.
 */
package com.zalrizo.util.test;

import com.zalrizo.util.log.LogFacilityManager;

import java.io.File;
import java.util.Random;

/**
 * Set of utility static functions.
 */
public class TestUtils {

    public static String getPathToNatives() {
        String os = System.getProperty("os.name").toLowerCase();
        // Any OS name containing "win" selects "win" and every other OS falls back to "linux";
        // 64-bit Windows with root /r gives /r/release/common/win64/native.
        String osPrefix = os.contains("win") ? "win" : "linux";
        File tmsRoot = findTMSRoot();
        String path = tmsRoot + File.separator + "release" + File.separator + "common" +
                File.separator + osPrefix + getArchitectureBits() + File.separator + "native";
        System.out.println("auto-resolved natives path to '" + path + "'");
        return path;
    }

    public static File findTMSRoot() {
        String tmsRootPathMarker = "release" + File.separator + "Directory";

        File fileFromPath = new File(".");
        File currentDir = fileFromPath.getAbsoluteFile();
        // Walks upward from the absolute working directory until one contains release/Directory,
        // and returns null if the filesystem root is passed without a match.
        while (currentDir != null && !(new File(currentDir.getAbsolutePath() + File.separator + tmsRootPathMarker)).exists()) {
            currentDir = currentDir.getParentFile();
        }
        return currentDir;
    }

    public static void triggerOOME() {
        try {
            // 1000×1000×1000 longs need about 8 GB; the error is caught and only printed, so
            // callers carry on normally.
            long[][][] largeArray = new long[1000][1000][1000];
        } catch (OutOfMemoryError e) {
            System.out.println("Succefully triggered an OutOfMemoryError with message '" + e.getMessage() + "'.");
        }
    }

    public static boolean isJUnit() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for (StackTraceElement e : elements) {
            if (e.getClassName().contains("junit")) {
                return true;
            }
        }

        return false;
    }

    private static int getArchitectureBits() {
        return Integer.valueOf(System.getProperty("sun.arch.data.model"));
    }

    /**
     * Runs the garbage collector repeatedly until total and free memory
     * change by no more than the given tolerance between runs.
     */
    public static void runGC(long tolerance) {
        long start = System.nanoTime();
        Runtime r = Runtime.getRuntime();

        // Capped at 1000 rounds so a heap that never settles still returns.
        for (int i = 0; i < 1000; i++) {
            long prevTotalMemory = r.totalMemory();
            long prevFreeMemory = r.freeMemory();

            r.runFinalization();
            r.gc();

            long currTotalMemory = r.totalMemory();
            long currFreeMemory = r.freeMemory();

            if (Math.abs(prevTotalMemory - currTotalMemory) <= tolerance &&
                    Math.abs(prevFreeMemory - currFreeMemory) <= tolerance)
            {
                break;
            }
        }
        long end = System.nanoTime();

        // Nanoseconds divided by 1e6 give milliseconds, e.g. 2,500,000 ns prints "2.5 ms".
        TestUtils.log(String.format("------- runGC() done, took %,.1f ms", (end - start) / 1e6f));
    }

    public static void log(Object o) {
        LogFacilityManager.getDefaultLogFacility().info().write(o);
    }

    public static String nextRandomASCIIString(Random random, int min, int max) {
        // Length is uniform over min..max inclusive, e.g. min 2 and max 5 draw nextInt(4) for 2 to
        // 5; max below min makes the bound non-positive and nextInt throws.
        final int sLength = min + random.nextInt((max - min) + 1);
        char mark = 33;
        final char startChar = mark;
        mark = 127 - 1;
        final char endChar = mark;
        final char[] s = new char[sLength];
        for (int i = 0; i < s.length; i++) {
            // Characters span 33 to 126 inclusive, the printable ASCII range without space.
            s[i] = (char) (startChar + random.nextInt(endChar - startChar + 1));
        }
        return new String(s);
    }

}
