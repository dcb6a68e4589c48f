/*
 * Builds a buffered dispatcher for mail alerts: each incoming IMailEvent passes to
 * BaseBufferedEventDispatcher, whose EmailEventsGrouper keys it by recipients, sender and subject
 * and turns a group of events sharing a key into one mail via createGroupedEvent, which
 * EmailDispatcher then parses and hands to the global mail client. Buffer timeout and threshold
 * can come from system properties through the two getters, which fall back to defaults on bad
 * input. The nested key class supplies the equality that grouping relies on, and main runs the
 * whole path against an inline mail client configuration.
 */
package com.zalrizo.util.bufevents.email;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.IMailSender;
import com.zalrizo.util.bufevents.AbstractEventsGrouper;
import com.zalrizo.util.bufevents.BaseBufferedEventDispatcher;
import com.zalrizo.util.bufevents.EventsGroup;
import com.zalrizo.util.xml.XMLData;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailEventDispatcherFactory {
    private static final String TIMEOUT_PROPERTY_KEY = "email.alerts.buffer.timeout.ms";
    private static final String THRESHOLD_PROPERTY_KEY = "email.alerts.buffer.threshold";
    /**
     * Used when the threshold property is absent, unparseable or negative.
     */
    private static final int DEFAULT_BUFFER_THRESHOLD = 1;
    /**
     * 120000 ms is two minutes; used when the timeout property is absent, unparseable or negative.
     */
    private static final long DEFAULT_BUFFER_TIMEOUT_MS = 120000;

    /**
     * Reads the threshold from a system property: zero and positive values are kept, a negative
     * value such as -3 reverts to 1 with an error log, and text such as "abc" leaves the default
     * in place and logs both the message and the exception, so bad input never throws out of here.
     */
    public static int getSystemEmailAlertsBufferThreshold() {
        int threshold = DEFAULT_BUFFER_THRESHOLD;
        String p = System.getProperty(THRESHOLD_PROPERTY_KEY, null);
        if (p != null) {
            try {
                threshold = Integer.parseInt(p);
                if (threshold < 0) {
                    threshold = DEFAULT_BUFFER_THRESHOLD;
                    GlobalSystem.getLogFacility().error().write("Illegal value " + p + " of parameter " +
                            THRESHOLD_PROPERTY_KEY + ". Threshold should be positive integer.");
                }
            } catch (NumberFormatException e) {
                // threshold still holds the default here because parseInt threw before any
                // assignment.
                GlobalSystem.getLogFacility().error().write("Unable parse value " + p + " of parameter " +
                        THRESHOLD_PROPERTY_KEY + ". Threshold should be positive integer.");
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
        return threshold;
    }

    /**
     * Same scheme as the threshold getter, for the buffer timeout in milliseconds: 0 is accepted,
     * while negatives and unparseable text yield 120000.
     */
    public static long getSystemEmailAlertsBufferTimeout() {
        long timeout = DEFAULT_BUFFER_TIMEOUT_MS;
        String p = System.getProperty(TIMEOUT_PROPERTY_KEY, null);
        if (p != null) {
            try {
                timeout = Long.parseLong(p);
                if (timeout < 0) {
                    timeout = DEFAULT_BUFFER_TIMEOUT_MS;
                    GlobalSystem.getLogFacility().error().write("Illegal value " + p + " of parameter " +
                            TIMEOUT_PROPERTY_KEY + ". Timeout should be non negative long in ms.");
                }
            } catch (NumberFormatException e) {
                GlobalSystem.getLogFacility().error().write("Unable parse value " + p + " of parameter " +
                        TIMEOUT_PROPERTY_KEY + ". Timeout should be non negative long in ms.");
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
        return timeout;
    }

    /**
     * Builds a fresh grouper and sender for each call, so dispatchers made by separate calls share
     * no buffered state.
     */
    public static BaseBufferedEventDispatcher<IMailEvent, IMailEvent> createDispatcher(long timeoutMillis, int threshold) {
        EmailEventsGrouper grouper = new EmailEventsGrouper(timeoutMillis, threshold);
        EmailDispatcher dispatcher = new EmailDispatcher();
        return new BaseBufferedEventDispatcher<IMailEvent, IMailEvent>(grouper, dispatcher);
    }

    /**
     * Mail grouping policy: createKey decides which events merge, and createGroupedEvent builds
     * the merged mail.
     */
    private static class EmailEventsGrouper extends AbstractEventsGrouper<IMailEvent, IMailEvent> {

        public EmailEventsGrouper(long timeoutMillis, int threshold) {
            super(timeoutMillis, threshold);
        }

        @Override
        protected IMailEvent createGroupedEvent(EventsGroup<IMailEvent> group) {
            PlainMailEvent groupedEvent = new PlainMailEvent();
            int i = 0;
            StringBuilder bodyBuilder = new StringBuilder();
            for (IMailEvent event : group.getEvents()) {
                // i flags whether the first event has already supplied the addressing fields.
                if (i == 0) {
                    groupedEvent.setTo(event.getTo());
                    groupedEvent.setFrom(event.getFrom());
                    groupedEvent.setSubject(event.getSubject());
                    i = 1;
                }
                // The merged mail is high priority if any of its events is.
                if (event.isHighPriority()) {
                    groupedEvent.setHighPriority(event.isHighPriority());
                }
                // The separator goes only between bodies; an empty first body leaves the builder
                // empty, so no separator precedes the next body.
                if (bodyBuilder.length() > 0) {
                    bodyBuilder.append("\r\n");
                }
                bodyBuilder.append(event.getBody());
            }
            groupedEvent.setBody(bodyBuilder.toString());
            return groupedEvent;
        }

        @Override
        protected Object createKey(IMailEvent event) {
            return new PlainEmailGroupKey(event.getTo(), event.getFrom(), event.getSubject());
        }
    }

    /**
     * Last stage, which sends each merged mail through the globally configured client.
     */
    private static class EmailDispatcher implements IEventDispatcher<IMailEvent> {
        @Override
        public void dispatchEvent(IMailEvent event) {
            InternetAddress from = null;
            InternetAddress[] to = null;
            try {
                // The single-address constructor rejects a string holding two addresses, so a
                // sender such as from2 in main ends in the catch below.
                from = new InternetAddress(event.getFrom());
                to = InternetAddress.parse(event.getTo());
                final IMailSender mailClient = GlobalSystem.getMailClient();
                if (mailClient != null) {
                    mailClient.send(from, event.getSubject(), event.getBody(), to, event.isHighPriority());
                } else {
                    GlobalSystem.getLogFacility().error().write("Unable to send email notification about alert: mail client is not configured.");
                }
            } catch (AddressException e) {
                GlobalSystem.getLogFacility().error().write("Unable parse email addresses: from - " + event.getFrom() + ", to " + event.getTo());
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * Composite grouping key; its fields are set only in the constructor, so its hash stays stable
     * while it sits in a map.
     */
    private static class PlainEmailGroupKey {
        private String to;
        private String from;
        private String subject;

        public PlainEmailGroupKey(String to, String from, String subject) {
            super();
            this.to = to;
            this.from = from;
            this.subject = subject;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ( ( from == null ) ? 0 : from.hashCode() );
            result = prime * result + ( ( subject == null ) ? 0 : subject.hashCode() );
            result = prime * result + ( ( to == null ) ? 0 : to.hashCode() );
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if ( this == obj ) {
                return true;
            }
            if ( obj == null ) {
                return false;
            }
            if ( getClass() != obj.getClass() ) {
                return false;
            }
            final PlainEmailGroupKey other = (PlainEmailGroupKey) obj;
            if ( from == null ) {
                if ( other.from != null ) {
                    return false;
                }
            } else if ( !from.equals( other.from ) ) {
                return false;
            }
            if ( subject == null ) {
                if ( other.subject != null ) {
                    return false;
                }
            } else if ( !subject.equals( other.subject ) ) {
                return false;
            }
            if ( to == null ) {
                if ( other.to != null ) {
                    return false;
                }
            } else if ( !to.equals( other.to ) ) {
                return false;
            }
            return true;
        }
    }

    /**
     * Manual demo: configures GlobalSystem by reflectively invoking its declared method b with an
     * XMLData parsed from the inline mail-client XML, then feeds ten events into a dispatcher with
     * a 120000 ms timeout and threshold 2.
     */
    public static void main(String[] args) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, InterruptedException {
        String xml = "<MailClient smtpHost=\"smtp.mail.example\" smtpPort=\"25\" />";
        Method idm = GlobalSystem.class.getDeclaredMethod("b", new Class[] {XMLData.class});
        // setAccessible lets the reflective call through even when b is not public.
        idm.setAccessible(true);
        idm.invoke(null, new XMLData(new StringReader(xml)));

        String to1 = "user1@mail.example";
        String to2 = "user1@mail.example, user@mail.example";
        String from1 = "test.support@mail.example";
        String from2 = "test.support@mail.example, user@mail.example";
        // The events below form three keys: (to1, from1, test) gets five events, (to2, from1,
        // test1) four, and (to2, from2, test1) one.
        IEventDispatcher dispatcher = createDispatcher(120000, 2);
        dispatcher.dispatchEvent(new PlainMailEvent(to1, from1, "test", "test1", true));
        dispatcher.dispatchEvent(new PlainMailEvent(to2, from2, "test1", "test1_1", false));
        dispatcher.dispatchEvent(new PlainMailEvent(to1, from1, "test", "test2", false));
        dispatcher.dispatchEvent(new PlainMailEvent(to2, from1, "test1", "test1_2", true));
        dispatcher.dispatchEvent(new PlainMailEvent(to1, from1, "test", "test3", false));
        dispatcher.dispatchEvent(new PlainMailEvent(to2, from1, "test1", "test1_3", false));
        dispatcher.dispatchEvent(new PlainMailEvent(to1, from1, "test", "test4", false));
        dispatcher.dispatchEvent(new PlainMailEvent(to2, from1, "test1", "test1_4", true));
        dispatcher.dispatchEvent(new PlainMailEvent(to1, from1, "test", "test5", false));
        dispatcher.dispatchEvent(new PlainMailEvent(to2, from1, "test1", "test1_5", false));
        // Keeps the JVM alive for 180000 ms, longer than the 120000 ms timeout given above.
        Thread.sleep(180000);
    }
}
