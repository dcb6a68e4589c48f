/*
 * Configures one facility from XML with LogFacilityManager.initialize, looks it up by name, writes
 * one line at each level and reads the files back. The facility's outputDestination receives the
 * info and warning lines. The ErrorLogger element sends error lines to a file of their own with a
 * prefix, and the disabled DebugLogger drops debug lines.
 */
package com.zalrizo.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A configured log facility writes each logger's lines to its output destination.
 */
public class LogFacilityManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void configuredFacilityWritesToItsFile() throws Exception {
        // The logs directory does not exist beforehand, so the test needs the facility to create
        // it.
        File log = new File(folder.getRoot(), "logs/test.log");
        File errors = new File(folder.getRoot(), "logs/errors.log");
        XMLData list = XMLData.valueOf("<OutputLogFacilityList>"
                + "<OutputLogFacility name=\"FileTest\" outputDestination=\"" + log.getPath() + "\">"
                + "<DebugLogger enabled=\"false\"/>"
                + "<ErrorLogger outputDestination=\"" + errors.getPath() + "\" prefix=\"E \"/>"
                + "</OutputLogFacility></OutputLogFacilityList>");

        LogFacilityManager.initialize(list);
        ILogFacility facility = LogFacilityManager.getLogFacility("FileTest");
        assertEquals("FileTest", facility.getName());
        // An unknown name gives the default facility, not null.
        assertSame(LogFacilityManager.getDefaultLogFacility(), LogFacilityManager.getLogFacility("no such facility"));

        facility.info().write("info line");
        facility.debug().write("debug line");
        facility.warning().write(this, "warning line");
        facility.error().write("error line");
        // The lines are read from disk right after, so any buffered output must be written out
        // first.
        facility.flush();

        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("info line"));
        assertTrue(text, text.contains("warning line"));
        // Debug is disabled, and error lines go only to the error file.
        assertTrue(text, !text.contains("debug line"));
        assertTrue(text, !text.contains("error line"));
        String errorText = new String(Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8);
        assertTrue(errorText, errorText.contains("E error line"));
        facility.uninitialize();
    }
}
