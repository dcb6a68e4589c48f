package com.zalrizo.eltrader.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalrizo.eltrader.engine.ELTEngineUtilTest;
import com.zalrizo.eltrader.message.conversion.xml.ELTXmlStringMessageConverter;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersionRegistry;
import com.zalrizo.util.GlobalSystem;

/**
 * Reading of ELTMessage flags, conversion of message strings and switching a message to another
 * protocol version (the metadata has FIX.4.2 and FIX.4.1).
 */
public class ELTMessageTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ELTEngineUtilTest.initializeBehindLicenceCheck("ELTVEngineConfigViewComponent",
                "file://src/test/resources/com/zalrizo/eltrader/engine/fix/fixml/FIXMLIndex.xml");
    }

    @AfterClass
    public static void tearDown() {
        GlobalSystem.uninitialize();
    }

    @Test
    public void possResendNoIsNotAPossibleResend() {
        ELTMessage m = ELTMessage.valueOf("8=FIX.4.2\u00019=5\u000135=D\u000197=N\u000111=A\u000110=000\u0001");
        assertFalse(m.isPossibleResend());
    }

    @Test(expected = IllegalArgumentException.class)
    public void xmlConverterRejectsTextThatIsNotXml() {
        new ELTXmlStringMessageConverter().convertFromString("not xml");
    }

    @Test
    public void switchedMessageTakesTheMetaDataIdOfTheOtherVersion() {
        ELTMessage m = ELTMessage.valueOf("8=FIX.4.2\u00019=5\u000135=D\u000111=A\u000110=000\u0001");
        m.switchToCompatibleMetadata("FIX.4.1");
        assertEquals(ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion("FIX.4.1").getMessageMetadata("D").ID,
                m.getMessageMetaDataId());
    }
}
