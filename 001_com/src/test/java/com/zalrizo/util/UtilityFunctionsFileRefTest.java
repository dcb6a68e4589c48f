package com.zalrizo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The parts of a file reference are cut at the last delimiter found in the reference itself
 * (the failover DB recovery finds its statement logs by getFileExt(name).equals("stmt")).
 */
public class UtilityFunctionsFileRefTest {

    @Test
    public void splitsAtLastDelimiterOfTheReference() {
        assertEquals("stmt", UtilityFunctions.getFileExt("proc1.stmt"));
        // The dot in the directory "v1.2" does not count; the extension is cut at the last dot.
        assertEquals("stmt", UtilityFunctions.getFileExt("logs/v1.2/proc1.stmt"));
        // With no dot after the last separator the extension is empty, not "2/proc1".
        assertEquals("", UtilityFunctions.getFileExt("logs/v1.2/proc1"));
        assertEquals("logs/v1.2/", UtilityFunctions.getFilePath("logs/v1.2/proc1.stmt"));
        // Backslash separators are cut as well as slashes.
        assertEquals("proc1.stmt", UtilityFunctions.getFileName("logs\\v1.2\\proc1.stmt"));
        assertEquals("proc1.stmt", UtilityFunctions.getFileName("proc1.stmt"));
    }

    @Test
    public void relativePathSplitsAtWholeSegment() {
        // "abc1" and "abc2" share the characters "abc" but not the segment, so the path climbs out
        // of abc2.
        assertEquals("../abc1/x.xml", UtilityFunctions.getRelativePath("/rep/abc1/x.xml", "/rep/abc2/y.xml"));
    }
}
