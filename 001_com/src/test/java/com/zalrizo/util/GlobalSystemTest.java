package com.zalrizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrizo.util.xml.XMLData;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * GlobalSystem starts from the bootstrap section of its component type and stops in the reverse
 * order of registration.
 */
public class GlobalSystemTest {

    private static XMLData bootstrap() throws Exception {
        InputStream in = GlobalSystemTest.class.getResourceAsStream("bootstrap.xml");
        try {
            return new XMLData(in);
        } finally {
            in.close();
        }
    }

    @Test
    public void initializesFromItsSectionAndUninitializes() throws Exception {
        final List<String> calls = new ArrayList<String>();
        GlobalSystem.registerInitializer(() -> calls.add("initializer"));
        GlobalSystem.registerUninitializer(() -> calls.add("first"));
        GlobalSystem.registerUninitializer(() -> calls.add("second"));

        GlobalSystem.initialize(bootstrap(), "TestProcess", "one");
        try {
            assertTrue(GlobalSystem.isInitialized());
            assertEquals("TestProcess::one", GlobalSystem.getProcessTypeAndName());
            assertEquals("test", GlobalSystem.getGlobalNameSpace());
            assertEquals("d1", GlobalSystem.getDeploymentId());
            assertEquals(Arrays.asList("initializer"), calls);

            StringWriter out = new StringWriter();
            GlobalSystem.getCmdInterpreter().interpretLine(out, "help", true);
            assertTrue(out.toString(), out.toString().contains("getVersion"));
        } finally {
            GlobalSystem.uninitialize();
        }
        assertFalse(GlobalSystem.isInitialized());
        assertEquals(Arrays.asList("initializer", "second", "first"), calls);
    }

    @Test
    public void aMissingSectionIsReported() throws Exception {
        try {
            GlobalSystem.initialize(bootstrap(), "NoSuchProcess");
            fail("initialized without a bootstrap section");
        } catch (BadConfigFileException expected) {
            assertFalse(GlobalSystem.isInitialized());
        }
    }
}
