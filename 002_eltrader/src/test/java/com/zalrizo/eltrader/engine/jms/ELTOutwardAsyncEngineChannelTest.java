/*
 * Replaces ELTSystem's static topicConnection, by reflection, with a proxy whose every method
 * throws JMSException, and swaps the log facility for a fresh one. It then expects posting and
 * connecting on a new ELTOutwardAsyncEngineChannel to fail, each with its own exception type. A
 * destination name builder is registered first so the channel can name its topic without a
 * factory. The finally block restores both statics for later tests.
 */
package com.zalrizo.eltrader.engine.jms;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.jms.JMSException;
import javax.jms.TopicConnection;

import org.junit.Test;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionUnavailableException;
import com.zalrizo.eltrader.engine.ELTEngineJMSUtil;
import com.zalrizo.jms.JMSDestinationNameBuilder;
import com.zalrizo.jms.JMSDestinationNameFactory;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.log.LogFacilityManager;

public class ELTOutwardAsyncEngineChannelTest {

    /** The topic connection cannot make a session: connecting fails and posting reports it. */
    @Test
    public void publisherThatCannotBeMadeIsReported() throws Exception {
        // The builder ignores the parts and always names the topic channel.
        JMSSystem.getDestinationNameBuilderManager().registerDestinationNameBuilder(ELTEngineJMSUtil.TOPICTYPE_MESSAGE_CHANNEL,
                new JMSDestinationNameBuilder((JMSDestinationNameFactory) null) {
                    public String buildDestinationName(Object[] parts) { return "channel"; }
                });
        TopicConnection down = (TopicConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { TopicConnection.class }, (p, m, a) -> { throw new JMSException("down"); });
        Field connection = ELTSystem.class.getDeclaredField("topicConnection");
        connection.setAccessible(true);
        // The old value is read before anything changes so the finally block can put it back.
        Object oldConnection = connection.get(null);
        ILogFacility log = ELTSystem.getLogFacility();
        ELTSystem.setLogFacility(new LogFacilityManager.ConfiguredLogFacility());
        connection.set(null, down);
        try {
            ELTOutwardAsyncEngineChannel channel = new ELTOutwardAsyncEngineChannel("engine", null);
            try {
                channel.postInternalMessageAsynchronously(null, new ELTConnectionName("c"), "8=FIX.4.4");
                fail("posted without a publisher");
            } catch (ELTConnectionUnavailableException e) {
                // no publisher: the connection is unavailable
            }
            try {
                channel.connect();
                fail("connected without a publisher");
            } catch (CannotConnectException e) {
                // the JMS error is raised, not only logged
            }
        } finally {
            // Restored even when an assertion fails, since the connection field is static and
            // shared by every later test.
            connection.set(null, oldConnection);
            ELTSystem.setLogFacility(log);
        }
    }
}
