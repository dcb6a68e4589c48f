package com.zalrizo.eltrader.engine.esevent;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalrizo.eltrader.engine.ELTEngineUtilTest;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.GlobalSystem;

/**
 * Serialization of ELTMultipleMessageEvent.
 */
public class ELTMultipleMessageEventTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ELTEngineUtilTest.initializeBehindLicenceCheck("ELTVEngineConfigViewComponent", null);
    }

    @AfterClass
    public static void tearDown() {
        GlobalSystem.uninitialize();
    }

    @Test
    public void messagesComeBackAfterSerialization() throws Exception {
        ELTMessage m = ELTMessage.valueOf("8=FIX.4.2\u00019=5\u000135=D\u000111=A\u000155=MSFT\u000110=000\u0001");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        new ELTMultipleMessageEvent(new ELTMessage[] { m }).writeExternal(out);
        out.close();

        ELTMultipleMessageEvent read = new ELTMultipleMessageEvent();
        read.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StringBuilder());

        assertEquals("MSFT", read.getMessages()[0].getFieldValue(55).stringValue());
    }
}
