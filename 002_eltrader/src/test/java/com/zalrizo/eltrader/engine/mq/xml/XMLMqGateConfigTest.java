/*
 * Round-trips an MQ gate configuration: builds XMLMqGateConfig from XML, writes it with toXml,
 * parses that output again and checks that the copy keeps its settings.
 */
package com.zalrizo.eltrader.engine.mq.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.zalrizo.eltrader.engine.mq.ELTMqHandleMode;
import com.zalrizo.util.xml.XMLData;

/**
 * A gate config written with toXml and parsed again keeps its settings.
 */
public class XMLMqGateConfigTest {

    @Test
    public void toXmlRoundTripKeepsSslFactorySubscribeModeAndConverter() throws Exception {
        // Sets every setting the test then reads back, plus one Connection element.
        XMLMqGateConfig config = new XMLMqGateConfig(XMLData.valueOf("<MQGate host='h' channel='c' qManager='q'"
                + " sslSocketFactory='ssl' subscribeDirectly='true'>"
                + "<MessageConverter implementationClass='x.Conv'/><Connection name='A' readQueue='R'/></MQGate>"));

        // The second config is built only from toXml's text, so a setting toXml omits is lost
        // here.
        XMLMqGateConfig parsed = new XMLMqGateConfig(XMLData.valueOf(XMLMqGateConfig.toXml(config).toString()));

        assertEquals("ssl", parsed.getSSLSocketFactory());
        // The attribute value 'true' is read as ELTMqHandleMode.ON.
        assertEquals(ELTMqHandleMode.ON, parsed.getSubscribeDirectly());
        assertNotNull(parsed.getMessageConverter());
        assertEquals("x.Conv", parsed.getMessageConverter().getAttributeStringValue("implementationClass", null));
    }
}
