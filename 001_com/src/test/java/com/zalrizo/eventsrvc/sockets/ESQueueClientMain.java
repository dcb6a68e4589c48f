package com.zalrizo.eventsrvc.sockets;

import com.zalrizo.eventsrvc.ESEventBroker;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

/**
 * A process of the event service across processes with a JMS queue connection: with a count it
 * sends that many text messages on the queue, without one it prints each message it receives.
 */
public class ESQueueClientMain {

    public static void main(String[] args) throws Exception {
        // args: 0 is the bootstrap section name, 1 the bootstrap file, 2 the queue name, and 3,
        // when present, the number of messages to send.
        GlobalSystem.initialize(new XMLData(args[1]), args[0]);
        GlobalSystem.getQueueConnection().start();
        QueueSession session = GlobalSystem.getDefaultQueueSession();
        Queue queue = session.createQueue(args[2]);
        if (args.length == 3) {
            session.createReceiver(queue).setMessageListener(new MessageListener() {
                public void onMessage(Message message) {
                    try {
                        System.out.println("RECEIVED " + ((TextMessage) message).getText());
                    } catch (JMSException e) {
                        e.printStackTrace(System.out);
                    }
                }
            });
            System.out.println("RECEIVING");
            // Stays up for 60 seconds to receive, then exits.
            Thread.sleep(60000);
        } else {
            QueueSender sender = session.createSender(queue);
            // Sends once the receiver's subscription has reached this process's broker.
            while (0 == ((ESEventBroker) ((ESSession) session).getEventBroker()).getSubscriberCount((ESTopic) queue))
                Thread.sleep(50);
            // Sends 200 ms apart. With a count of 4 the messages are work 0 to work 3.
            for (int i = 0; i < Integer.parseInt(args[3]); i++) {
                sender.send(session.createTextMessage("work " + i));
                Thread.sleep(200);
            }
            System.out.println("SENT");
        }
        // Exits explicitly, ending the process whatever threads the connection has left running.
        System.exit(0);
    }
}
