/*
 * Each test initializes the global system from the bootstrap.xml resource beside this class for
 * TestProcess. It then starts an interpreter that reads one command from a StringReader and writes
 * to a StringWriter, and polls the output for the help listing. Both steps are undone in a finally
 * block.
 */
package com.zalrizo.util;

import static org.junit.Assert.assertTrue;

import com.zalrizo.util.xml.XMLData;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/**
 * The command loop reads a line that is already waiting on its input (piped input) whole.
 */
public class CmdInterpreterTest {

    @Test
    public void answersALineAlreadyWaitingOnItsInput() throws Exception {
        // Resolved relative to this class's package; a missing resource gives null.
        InputStream in = CmdInterpreterTest.class.getResourceAsStream("bootstrap.xml");
        try {
            GlobalSystem.initialize(new XMLData(in), "TestProcess");
        } finally {
            in.close();
        }
        StringWriter out = new StringWriter();
        CmdInterpreter interpreter = new CmdInterpreter(new StringReader("help\n"), out, true);
        try {
            interpreter.start();
            long end = System.currentTimeMillis() + 5000;
            // The answer comes only after start, so the output is polled every 20 ms until
            // "getVersion" appears or 5 seconds pass.
            while (!out.toString().contains("getVersion") && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertTrue(out.toString(), out.toString().contains("getVersion"));
        } finally {
            // The interpreter is stopped before the global system is uninitialized, and both run
            // even when the assertion fails.
            interpreter.stop();
            GlobalSystem.uninitialize();
        }
    }

    @Test
    public void answersACommandTypedInAnotherCase() throws Exception {
        InputStream in = CmdInterpreterTest.class.getResourceAsStream("bootstrap.xml");
        try {
            GlobalSystem.initialize(new XMLData(in), "TestProcess");
        } finally {
            in.close();
        }
        StringWriter out = new StringWriter();
        // Same as the test above, but the command is in upper case and must give the same listing.
        CmdInterpreter interpreter = new CmdInterpreter(new StringReader("HELP\n"), out, true);
        try {
            interpreter.start();
            long end = System.currentTimeMillis() + 5000;
            while (!out.toString().contains("getVersion") && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertTrue(out.toString(), out.toString().contains("getVersion"));
        } finally {
            interpreter.stop();
            GlobalSystem.uninitialize();
        }
    }
}
