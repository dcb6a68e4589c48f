/*
 * Publishes system alerts as JMS object messages. The constructor opens two publishers from the
 * same session, one on the error topic and one on the warning topic. Each send wraps the subsystem
 * and text in a SystemEvent and picks a publisher by the event's kind. Publishing failures are
 * logged and not rethrown, so the sender gets no sign that an alert was not delivered.
 */
package com.zalrizo.util.sysalert;

import com.zalrizo.util.GlobalSystem;

import javax.jms.JMSException;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * This class is responsible for allowing to send different system alerts to
 * {@link SystemAlertClient}.
 * 
 */
public class SystemAlertServer
{
    private TopicSession session;
    private TopicPublisher errorPublisher;
    private TopicPublisher warningPublisher;
    
    /**  
     * Constructs {@link SystemAlertServer}.
     * 
     * @param session {@link TopicSession} of communication.
     * @throws JMSException
     */
    public SystemAlertServer(TopicSession session) throws JMSException
    {
        this.session = session;
        // Topics come from SystemAlertUtils, the same helper SystemAlertClient subscribes through,
        // so publisher and subscriber resolve the same destination names.
        errorPublisher = this.session.createPublisher(SystemAlertUtils.createSystemErrorTopic(this.session));
        warningPublisher = this.session.createPublisher(SystemAlertUtils.createSystemWarningTopic(this.session));
    }

    public void sendWaringAlert(String subSystem, String message)
    {
        sendAlert(subSystem, message, SystemEvent.EVENT_KIND_WARNING);
    }

    public void sendErrorAlert(String subSystem, String message)
    {
        sendAlert(subSystem, message, SystemEvent.EVENT_KIND_ERROR);
    }

    protected void sendAlert(String subSystem, String message, int kind)
    {
        SystemEvent systemEvent = new SystemEvent(subSystem, message, kind);
        // The SystemEvent constructor has already thrown for any kind other than error or warning,
        // so the second branch only ever receives warnings.
        TopicPublisher topicPublisher = (kind == SystemEvent.EVENT_KIND_ERROR) ? errorPublisher : warningPublisher;
        try
        {
            topicPublisher.publish(session.createObjectMessage(systemEvent));
        }
        catch (JMSException e)
        {
            GlobalSystem.getLogFacility().error().write(
                new Object[] { "Cannot send system event: ", systemEvent, " because of error:\n", e });
        }
    }
}
