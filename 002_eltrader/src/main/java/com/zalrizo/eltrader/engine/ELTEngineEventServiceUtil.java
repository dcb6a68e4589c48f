/*
 * Builds and parses event-service topic names for engine events through one shared
 * EngineTopicBuilder, which initialize must create before any other static method is used. A topic
 * name is the prefix "<domain>::engine" followed by "::"-separated subject and ids.
 * makeTopicsForConnections gives one topic per connection name, and getConnectionName later
 * recovers it from the last segment.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESTopicBuilder;

import javax.jms.JMSException;

public class ELTEngineEventServiceUtil {

    //-------------------------- Static Fields ----------------------------------------------------------------------//

    protected static EngineTopicBuilder TopicBuilder_;

    //---------------------------------------------------------------------------------------------------------------//

    public static final void initialize() {
        TopicBuilder_ = new EngineTopicBuilder();
    }

    //-------------------------- makeTopicsForConnections() ---------------------------------------------------------//

    public static final ESTopic[] makeTopicsForConnections(String subject, ELTConnectionName[] connNames) {
        final ESTopic topics[] = new ESTopic[connNames.length];
        // Example: domain "D", subject "msg" and connection "C1" give the topic
        // "D::engine::msg::C1".
        for (int i = 0; i < connNames.length; i++) topics[i] = TopicBuilder_.makeTopic(subject, new Object[] { connNames[i].toString() });
        return topics;
    }

    //-------------------------- isEngineTopic() --------------------------------------------------------------------//

    /** Utility method to determine if a given topic is an engine-related one. */
    public static final boolean isEngineTopic(ESTopic topic) {
        return TopicBuilder_.isEngineTopic(topic);
    }

    //-------------------------- getTopicPrefix() -------------------------------------------------------------------//

    public static final String getTopicPrefix() {
        return TopicBuilder_.getTopicPrefix();
    }

    //-------------------------- getConnectionName() ----------------------------------------------------------------//

    public static final String getConnectionName(ESTopic topic) {
        return TopicBuilder_.getConnectionName(topic);
    }

    //-------------------------- EngineTopicBuilder -----------------------------------------------------------------//

    protected static class EngineTopicBuilder implements IESTopicBuilder {
        public final ESTopic makeTopic(String subject, Object[] ids) {
            String topicName = getTopicPrefix() + "::" + subject;
            // Each id is added with a "::" separator using its string form; a null ids array gives
            // just prefix and subject.
            for (int i = 0; ((ids != null) && (i < ids.length)); topicName += "::" + ids[i++]);
            return EventService.getTopic(topicName);
        }

        public boolean isEngineTopic(ESTopic topic) {
            try {
                // The prefix is recomputed on each call from the current system context's domain.
                return topic.getTopicName().startsWith(getTopicPrefix());
            } catch (JMSException ex) {
                ELTSystem.getLogFacility().error().write(ex);
                // A failure to read the topic name is logged and treated as a non-engine topic.
                return false;
            }
        }

        public final String getTopicPrefix() {
            return ELTSystem.getSystemContext().getDomain() + "::" + "engine";
        }

        public String getConnectionName(ESTopic topic) {
            try {
                // A non-engine topic raises IllegalArgumentException, which passes through, since
                // only JMSException is caught.
                if (!isEngineTopic(topic)) throw new IllegalArgumentException();
                String name = topic.getTopicName();
                // Returns the text after the last "::": "D::engine::msg::C1" gives "C1", and a
                // topic built without ids gives its subject.
                return name.substring(name.lastIndexOf("::") + "::".length());
            } catch (JMSException ex) {
                ELTSystem.getLogFacility().error().write(ex);
                return null;
            }
        }
    }
}
