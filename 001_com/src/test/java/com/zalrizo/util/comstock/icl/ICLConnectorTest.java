package com.zalrizo.util.comstock.icl;

import static org.junit.Assert.assertEquals;

import com.zalrizo.util.comstock.ComStockConfigProvider;

import java.io.ByteArrayInputStream;
import java.io.PushbackInputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * Reading ICL messages from the ComStock stream.
 */
public class ICLConnectorTest {

    @Test
    public void aMessageSplitInTwoKeepsTheTypeOfItsFirstPart() throws Exception {
        ICLConnector connector = new ICLConnector("test", "127.0.0.1", 0,
                new ICLSession("test", new ComStockConfigProvider(new Properties(), null)));
        connector.in_ = new PushbackInputStream(new ByteArrayInputStream(
                "\u0002Get_SymD{IBM\u0003\u0002}\u0003".getBytes("ISO-8859-1")));
        assertEquals(ICL.CSP_GET_SYMD, connector.read().getMessageId());
    }
}
