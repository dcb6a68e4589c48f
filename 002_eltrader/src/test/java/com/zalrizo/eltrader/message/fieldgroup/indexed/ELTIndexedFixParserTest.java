package com.zalrizo.eltrader.message.fieldgroup.indexed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalrizo.eltrader.engine.ELTEngineUtilTest;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.message.fieldgroup.ELTIndexedLogFacilityHelper;
import com.zalrizo.util.GlobalSystem;

/**
 * Reading FIX text into messages: garbage before a message, and fields read one after another.
 */
public class ELTIndexedFixParserTest {

    /**
     * Body, BodyLength and CheckSum as written here are what both tests parse.
     */
    private static final String MSG = "8=FIX.4.2\0019=20\00135=1\001112=PING\00110=000\001";

    @BeforeClass
    public static void setUp() throws Exception {
        ELTEngineUtilTest.initializeBehindLicenceCheck("ELTVEngineConfigViewComponent", null);
    }

    @AfterClass
    public static void tearDown() {
        GlobalSystem.uninitialize();
    }

    @Test
    public void garbageEndingInEightKeepsTheMessage() throws Exception {
        ELTIndexedFixParser parser = new ELTIndexedFixParser(ELTFieldGroupContentIndexed.ContentFactory_);
        // The 8 directly before the message could be taken as its start. Both bytes must count as
        // garbage while the real message still parses.
        ELTMessage message = parser.parse("x8" + MSG);
        assertEquals(2, parser.getGarbageSize());
        assertEquals("PING", message.getFieldValue(112).stringValue());
    }

    @Test
    public void eachFieldHoldsOnlyItsOwnText() {
        // Field 8 must end at its SOH and not run on into the following fields.
        ELTMessage message = new ELTIndexedLogFacilityHelper().readFromStringSimple(ELTFieldGroupContentIndexed.ContentFactory_, MSG, "FIX.4.2");
        assertEquals("FIX.4.2", message.getFieldValue(8).stringValue());
        assertEquals("PING", message.getFieldValue(112).stringValue());
    }
}
