package com.zalrizo.eventsrvc.sockets;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * A process of the event service across processes: "Sub" prints each text message of the topic it
 * receives, "Pub" publishes a number of them; both through the JMS topic connection that
 * GlobalSystem makes for the bootstrap's section of that name.
 */
public class ESTopicClientMain {

    /**
     * args: 0 is the role, either Sub or Pub, and also the bootstrap section name. 1 is the
     * bootstrap file, 2 the topic, and 3 the count for Pub.
     */
    public static void main(String[] args) throws Exception {
        String role = args[0];
        GlobalSystem.initialize(new XMLData(args[1]), role);
        GlobalSystem.getTopicConnection().start();
        TopicSession session = GlobalSystem.getDefaultTopicSession();
        Topic topic = session.createTopic(args[2]);
        if ("Sub".equals(role)) {
            session.createSubscriber(topic).setMessageListener(new MessageListener() {
                public void onMessage(Message message) {
                    try {
                        System.out.println("RECEIVED " + ((TextMessage) message).getText());
                    } catch (JMSException e) {
                        e.printStackTrace(System.out);
                    }
                }
            });
            // Printed only after the listener is set. The test waits for it before starting the
            // publisher.
            System.out.println("SUBSCRIBED");
            // Stays up for 60 seconds to receive, then exits.
            Thread.sleep(60000);
        } else {
            TopicPublisher publisher = session.createPublisher(topic);
            // Printed before the first message, so the wildcard test can start its subscriber
            // while messages are still being published.
            System.out.println("PUBLISHING");
            // Messages go out 200 ms apart as news 0 to news count-1.
            for (int i = 0; i < Integer.parseInt(args[3]); i++) {
                publisher.publish(session.createTextMessage("news " + i));
                Thread.sleep(200);
            }
            System.out.println("PUBLISHED");
        }
        System.exit(0);
    }
}
