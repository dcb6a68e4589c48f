/*
 * Sets messagesSupersetTypes on the shared FIX metadata to D and generates the superset metadata.
 * It then expects tag 35 MsgType in the header's main group fields and tag 10 CheckSum in the
 * trailer's. The global system is initialized once before the test and uninitialized after it.
 */
package com.zalrizo.eltrader.message.superset;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTEngineUtilTest;
import com.zalrizo.eltrader.message.ELTAllMessagesMetaData;
import com.zalrizo.util.GlobalSystem;

/**
 * The messages superset of the configured message types still merges the header and trailer.
 */
public class ELTMessagesSupersetTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ELTEngineUtilTest.initializeBehindLicenceCheck("ELTVEngineConfigViewComponent", null);
    }

    @AfterClass
    public static void tearDown() {
        GlobalSystem.uninitialize();
    }

    @Test
    public void configuredTypesKeepHeaderAndTrailerFields() {
        // This changes global metadata that stays set for the rest of the class run; the test does
        // not reset it.
        ELTSystem.getFixMetaData().setAttributeValue("messagesSupersetTypes", "D");
        ELTAllMessagesMetaData superset = ELTMessagesSuperset.generateMessagesSupersetMetadata();
        assertTrue(Arrays.stream(superset.getHeaderMetaData().getFieldGroupMetadata().getMainGroupFields()).anyMatch(f -> f == 35));
        assertTrue(Arrays.stream(superset.getTrailerMetaData().getFieldGroupMetadata().getMainGroupFields()).anyMatch(f -> f == 10));
    }
}
