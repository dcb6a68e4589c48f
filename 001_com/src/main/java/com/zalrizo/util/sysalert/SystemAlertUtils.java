package com.zalrizo.util.sysalert;

import com.zalrizo.jms.JMSDestinationNameBuilder;
import com.zalrizo.util.GlobalSystem;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSession;

/**
 * Utility class to create appropriate JMS topics.
 * 
 *
 */
public class SystemAlertUtils
{
    /**
     * Created once, at class initialization, from the factory GlobalSystem returns at that moment.
     */
    private static JMSDestinationNameBuilder destinationNameBuilder = new JMSDestinationNameBuilder(
        GlobalSystem.getTopicDestinationNameFactory());

    /**
     * Client and server build their topic names from these same parts, so both meet on the same
     * topics. Changing a part here moves both sides together.
     */
    private static String[] errorDestinationName = new String[] { "SystemAlerts", "Error" };
    private static String[] warningDestinationName = new String[] { "SystemAlerts", "Warning" };

    /**
     * Creates system error alert topic.
     * 
     * @param session
     *            session of communication
     * @return systems errors alerts topic
     * @throws JMSException
     */
    public static Topic createSystemErrorTopic(TopicSession session) throws JMSException
    {
        // Name parts are passed to the builder as "SystemAlerts" then "Error".
        return session.createTopic(destinationNameBuilder.buildDestinationName(errorDestinationName));
    }

    /**
     * Creates system warning alert topic.
     * 
     * @param session
     *            session of communication
     * @return systems warnings alerts topic
     * @throws JMSException
     */
    public static Topic createSystemWarningTopic(TopicSession session) throws JMSException
    {
        // Name parts are passed to the builder as "SystemAlerts" then "Warning".
        return session.createTopic(destinationNameBuilder.buildDestinationName(warningDestinationName));
    }

}
