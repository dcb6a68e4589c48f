package com.zalrizo.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * A command line is split at unquoted whitespace into the arguments of the launched process.
 */
public class UtilityFunctionsCmdArrayTest {

    @Test
    public void repeatedAndLeadingSpacesGiveNoEmptyArguments() {
        assertArrayEquals(new String[] { "ls", "-l", "/tmp" }, UtilityFunctions.getCmdArray(" ls  -l /tmp", false));
        assertArrayEquals(new String[] { "cmd.exe", "/c", "x y" }, UtilityFunctions.getCmdArray("cmd.exe  /c \"x y\"", true));
    }
}
