/*
 * Maps event classes and event type strings to converters, and turns an incoming event string into
 * an event. It asks the type extractor for the string's type, then delegates to the converter
 * registered under that type. A single process-wide instance is held statically: getInstance
 * returns null until initialize has run, and initialize may run again only after uninitialize.
 * Each registered converter sits in two maps, one keyed by its event class and one by its type
 * string, and register and unregister keep the two in step. The constructor installs the XML type
 * extractor and five XML converters.
 */
package com.zalrizo.report.gate;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.gate.converters.xml.RPTXmlEventSourceStatusEventConverter;
import com.zalrizo.report.gate.converters.xml.RPTXmlEventTypeExtractor;
import com.zalrizo.report.gate.converters.xml.RPTXmlGroupEventConverter;
import com.zalrizo.report.gate.converters.xml.RPTXmlRecordEventConverter;
import com.zalrizo.report.gate.converters.xml.RPTXmlStateEventConverter;
import com.zalrizo.report.gate.converters.xml.RPTXmlTableEventConverter;

import java.util.HashMap;

public class RPTEventConverterRegistry {

    private static RPTEventConverterRegistry instance = null;

    public static void initialize() {
        initialize(new RPTEventConverterRegistry());
    }

    /**
     * A second call while an instance is set throws, so callers must uninitialize first. Only
     * initialize and uninitialize are synchronized; getInstance reads the field without locking.
     */
    public static synchronized void initialize(RPTEventConverterRegistry inst) {
        if ( isInitialized() ) {
            throw new IllegalStateException("Already initialized");
        }
        instance = inst;
    }

    public static boolean isInitialized() {
        return getInstance() != null;
    }

    public static RPTEventConverterRegistry getInstance() {
        return instance;
    }

    public static synchronized void uninitialize() {
        instance = null;
    }

    /**
     * Converters keyed by event class. Its size is what getRegisteredEventConverterCount reports,
     * and the 11 is only an initial capacity.
     */
    private HashMap convertersByClass = new HashMap(11);

    /**
     * The same converters keyed by type string. convertStringToEvent resolves through this map.
     */
    private HashMap convertersByTypeString = new HashMap(11);

    private IRPTEventTypeExtractor eventTypeExtractor = null;

    /**
     * Registers the default XML set. The tree event converter in the same package is not among
     * them.
     */
    public RPTEventConverterRegistry() {
        setEventTypeExtractor(new RPTXmlEventTypeExtractor());
        registerEventConverter(new RPTXmlStateEventConverter());
        registerEventConverter(new RPTXmlRecordEventConverter());
        registerEventConverter(new RPTXmlGroupEventConverter());
        registerEventConverter(new RPTXmlTableEventConverter());
        registerEventConverter(new RPTXmlEventSourceStatusEventConverter());
    }

    public IRPTEventTypeExtractor getEventTypeExtractor() {
        return this.eventTypeExtractor;
    }

    public void setEventTypeExtractor(IRPTEventTypeExtractor extractor) {
        this.eventTypeExtractor = extractor;
    }

    public int getRegisteredEventConverterCount() {
        return this.convertersByClass.size();
    }

    /**
     * A key that is already present is replaced in that map. For example, replacing a converter
     * for class A with type T by one for class A with type S leaves T still mapped to the old
     * converter.
     */
    public void registerEventConverter(IRPTEventConverter converter) {
        this.convertersByClass.put(converter.getEventClass(), converter);
        this.convertersByTypeString.put(converter.getEventTypeString(), converter);
    }

    public void unregisterEventConverter(IRPTEventConverter converter) {
        unregisterEventConverter(converter.getEventClass());
    }

    /**
     * The converter is found by class first, and its own type string is then removed. The other
     * overload therefore needs only a converter with a matching event class, not the same
     * instance.
     */
    public void unregisterEventConverter(Class eventClass) {
        IRPTEventConverter eventConverter = (IRPTEventConverter) this.convertersByClass.remove(eventClass);
        if ( eventConverter != null ) {
            this.convertersByTypeString.remove(eventConverter.getEventTypeString());
        }
    }

    public boolean isEventConverterRegistered(IRPTEventConverter converter) {
        return this.convertersByClass.containsKey(converter.getEventClass());
    }

    /**
     * Returns a new array of the current keys, in HashMap iteration order, which is not fixed.
     */
    public Class[] getEventConverterClasses() {
        Class[] resSet = new Class[this.convertersByClass.size()];
        this.convertersByClass.keySet().toArray(resSet);
        return resSet;
    }

    public IRPTEventConverter getEventConverter(Class eventClass) {
        return (IRPTEventConverter) this.convertersByClass.get(eventClass);
    }

    public String[] getEventConverterTypeStrings() {
        String[] resSet = new String[this.convertersByTypeString.size()];
        this.convertersByTypeString.keySet().toArray(resSet);
        return resSet;
    }

    public IRPTEventConverter getEventConverter(String eventTypeString) {
        return (IRPTEventConverter) this.convertersByTypeString.get(eventTypeString);
    }

    /**
     * Fails in one of three ways. A missing extractor gives IllegalStateException. An unreadable
     * or untyped string, for which the extractor returns null, or a type with no converter gives
     * IllegalArgumentException. A failure inside the converter surfaces as
     * RPTEventConversionException.
     */
    public RPTEvent convertStringToEvent(String evtString) throws RPTEventConversionException {
        IRPTEventTypeExtractor typeExtractor = getEventTypeExtractor();
        if ( typeExtractor == null ) {
            throw new IllegalStateException("Event type extractor cannot be null in this case");
        }

        String eventTypeString = typeExtractor.extractEventTypeString(evtString);
        if ( eventTypeString == null ) {
            throw new IllegalArgumentException("Unsupported event type " + eventTypeString);
        }

        IRPTEventConverter evtConverter = getEventConverter(eventTypeString);
        if ( evtConverter == null ) {
            throw new IllegalArgumentException("Unsupported event type " + eventTypeString);
        }

        // The whole original string is passed on, so the converter parses it a second time.
        return evtConverter.convertStringToEvent(evtString);
    }

}
