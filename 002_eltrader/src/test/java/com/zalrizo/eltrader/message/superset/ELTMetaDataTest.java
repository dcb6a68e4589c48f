/*
 * Writes a messages-info file with an unclosed Message element into a new folder under target and
 * points an ELTMetaData at it. It then expects saveAs to throw ELTMetadataException and leave the
 * file exactly as written.
 */
package com.zalrizo.eltrader.message.superset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalrizo.eltrader.engine.ELTEngineUtilTest;
import com.zalrizo.util.GlobalSystem;

/**
 * Saving the FIX metadata in its own folder.
 */
public class ELTMetaDataTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ELTEngineUtilTest.initializeBehindLicenceCheck("ELTVEngineConfigViewComponent", null);
    }

    @AfterClass
    public static void tearDown() {
        GlobalSystem.uninitialize();
    }

    @Test
    public void saveKeepsAMessagesInfoThatCannotBeParsed() throws Exception {
        // A new temporary folder per run keeps the saved files apart from other runs; target is
        // created first if absent.
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "md");
        Path info = dir.resolve("FIXMessagesInfo.xml");
        // The Message element is never closed, so this text cannot be parsed as XML.
        String text = "<Messages><Message type=\"D\" name=\"NewOrderSingle\"></Messages>";
        Files.write(info, text.getBytes(StandardCharsets.UTF_8));
        ELTMetaData metaData = new ELTMetaData();
        metaData.setPropStringValue("messagesInfoResource", "file://" + info.toAbsolutePath());

        try {
            metaData.saveAs("file://" + dir.toAbsolutePath() + "/FIXMetaData.xml");
            fail("the save went on");
        } catch (ELTMetadataException expected) {
        }
        // Compares the whole text, so a save that rewrote or truncated the file before throwing
        // would fail here.
        assertEquals(text, new String(Files.readAllBytes(info), StandardCharsets.UTF_8));
    }
}
