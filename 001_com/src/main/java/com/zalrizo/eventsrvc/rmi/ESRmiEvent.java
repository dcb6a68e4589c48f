/*
 * Carries an event across RMI as plain strings and numbers: the topic name, the event class name,
 * the property text, the body as a string and the originating broker id. On the receiving side,
 * convertToJava looks up the topic and loads the class by name. It then builds the event through a
 * constructor that takes an ESTopic, restores the properties and body, and gives ownership to the
 * receiving proxy. Conversion failures are logged and yield null. The array converters map element
 * by element and return null for a null or empty array.
 */
package com.zalrizo.eventsrvc.rmi;

import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.event.ESAdvancedEvent;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.event.ESEventUtilities;
import com.zalrizo.jms.eventsrvc.message.ESMessage;
import com.zalrizo.util.UtilityFunctions;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

/**
 * Wrapper around ESEventBase that is RMI safe.
 *
 */
@SuppressWarnings("unchecked")
class ESRmiEvent implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Constructor signature that every transported event class must declare, used in
     * convertToJava.
     */
    private static final Class[] topicArgTypes = new Class[] {ESTopic.class};

    private String topic;
    private String className;
    /**
     * Defaults to empty text, so events that are not ESAdvancedEvent send no properties.
     */
    private String properties = "";
    private String serializedBody;
    private int    originatingBroker;
    private long   validationToken;
    private long   seqNum;

    // TODO Recheck for adaptive design
    public ESRmiEvent(ESEventBase event) {
        // The receiver passes this string to EventService.getTopic, so it must name a topic known
        // there.
        this.topic = event.getTopic().toString();
        // The receiver loads this class by name, so it must be on the receiver's classpath.
        this.className = event.getClass().getName();
        this.originatingBroker = event.getOriginatingEventBrokerId();

        ESMessage.SerializedData data = event.getSerializedBody();

        // A missing body or missing byte data becomes "", which convertToJava treats as no body
        // and skips.
        this.serializedBody = null != data && null != data.data_ ? UtilityFunctions.bytesToString(data.data_) : "";
        if (event instanceof ESAdvancedEvent) {
            ESAdvancedEvent aEvent = (ESAdvancedEvent)event;
            // Null properties also become "", matching the default.
            this.properties = aEvent.getProperties() == null ? "" : aEvent.getProperties().toStringValue();
        }
    }

    public long getValidationToken() {
        return this.validationToken;
    }

    public long getSeqNum() {
        return this.seqNum;
    }

    public ESEventBase convertToJava(ESEventBrokerProxy proxy) {
        return convertToJava(this, proxy);
    }

    /**
     * Returns null, not an exception, on every failure path, so callers must handle null events.
     */
    public static ESEventBase convertToJava(ESRmiEvent event, ESEventBrokerProxy proxy) {
        try {
            ESTopic topic = EventService.getTopic(event.topic);
            // The false flag loads the class without running its static initializers, using this
            // class's loader.
            Class clazz = Class.forName(event.className, false, ESRmiEvent.class.getClassLoader());
            // Classes outside the ESEventBase hierarchy are rejected with a log entry instead of
            // being instantiated.
            if (!ESEventBase.class.isAssignableFrom(clazz)) {
                EventService.getLogFacility().error().write(proxy.getName(), " does not recognize event of type ", event.className);
                return null;
            }
            // Needs a public constructor taking ESTopic; without one, NoSuchMethodException is
            // caught below.
            ESEventBase result = (ESEventBase)clazz.getConstructor(topicArgTypes).newInstance(topic);

         // TODO Recheck for adaptive design
            if (result instanceof ESAdvancedEvent) {
                ((ESAdvancedEvent)result).loadProperties(event.properties);
            }

            // TODO Recheck for adaptive design, get rid of copying
            if (null != event.serializedBody && 0 < event.serializedBody.length()) {
                // The body is restored only for a non-empty string; the bytes come from the
                // receiver-side stringToBytes counterpart of the sender's bytesToString.
                byte[] serBody = UtilityFunctions.stringToBytes(event.serializedBody);
                // The length passed is the whole array, so all decoded bytes count as the body.
                ESEventUtilities.setSerializedBody(result, serBody, serBody.length, false);
                ESEventUtilities.deserializeBody(result, new StringBuilder());
            }

            // Ties the rebuilt event to the receiving proxy and keeps the sender's broker id from
            // the wire.
            ESEventUtilities.setEventOwnership(result, proxy, event.originatingBroker);

            return result;
        }
        catch(ClassNotFoundException ex) {
            EventService.getLogFacility().error().write(proxy.getName(), " does not recognize event of type ", event.className);
        }
        catch(NoSuchMethodException ex) {
            EventService.getLogFacility().error().write(event.className, ex);
        }
        catch(InvocationTargetException ex) {
            EventService.getLogFacility().error().write(event.className, ex);
        }
        catch(IllegalAccessException ex) {
            EventService.getLogFacility().error().write(event.className, ex);
        }
        catch(InstantiationException ex) {
            EventService.getLogFacility().error().write(event.className, ex);
        }
        catch(Exception ex) {
            // Catch-all for anything else, such as a runtime error from the constructor or
            // getTopic; logged without the class name.
            EventService.getLogFacility().error().write(ex);
        }
        return null;
    }

    /**
     * Failed elements become null entries in the result rather than being dropped, so indexes
     * match the input.
     */
    public static ESEventBase [] convertToJava(ESRmiEvent[] events, ESEventBrokerProxy proxy) {
        ESEventBase[] result = null;
        if (null != events && 0 != events.length) {
            result = new ESEventBase[events.length];
            for (int i=0; i < events.length; i++) {
                result[i] = convertToJava(events[i], proxy);
            }
        }
        return result;
    }

    /**
     * Each element goes through the constructor, so a null element throws NullPointerException
     * from event.getTopic().
     */
    public static ESRmiEvent [] convertToRmi(ESEventBase[] events) {
        ESRmiEvent[] result = null;
        if (null != events && 0 != events.length) {
            result = new ESRmiEvent[events.length];
            for (int i=0; i < events.length; i++) {
                result[i] = new ESRmiEvent(events[i]);
            }
        }
        return result;
    }

    public int getOriginatingBroker() {
        return originatingBroker;
    }

}
