package com.zalrizo.report.converter;

import com.zalrizo.report.RPTEvent;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * This class allows exporting data from RPTEvent
 */
public abstract class RPTCompoundEventDataExporter
    implements IRPTEventDataExporter {

    /**
     * A builtin hash map for storing registered event data exporters
     */
    private Map exporters = new HashMap(); 

    /**
     * Create an instance of the RPTCompoundEventDataExporter class and 
     * register default data exporter for RPTEvent
     */
    public RPTCompoundEventDataExporter() {
        // The constructor registers the default under RPTEvent itself, so the superclass walk in
        // getEventDataExporter always ends with a match for any RPTEvent subclass;
        // createDefaultExporter runs here, before any subclass fields are initialised.
        registerEventExporter(
            RPTEvent.class,
            createDefaultExporter());
    }

    /**
     * Adds new event data exporter to registered ones.
     * 
     * @param eventClass an event class to which specify <code>exporter</code>
     * @param exporter an exporter (<code>null</code> is not supported)
     * @throws NullPointerException if <code>exporter</code> is null
     * @throws ClassCastException if <code>eventClass</code> is not an RPTEvent class
     */
    protected synchronized void registerEventExporter(Class eventClass, 
            IRPTEventDataExporter exporter) {
        if (exporter == null) {  
            throw new NullPointerException("Exporter can not be null");
        }
        // A non-null eventClass that is not RPTEvent or a subclass is rejected, so only event
        // classes can key the map; a repeated eventClass replaces the earlier exporter.
        if (!RPTEvent.class.isAssignableFrom(eventClass)) {  
                throw new ClassCastException(eventClass.getName());
        }
        exporters.put(eventClass, exporter);
    }

    /**
     * Writes event data to <code>writer</code>.
     * 
     * @param event an event to be read
     * @param writer a writer that is passed to the exporter for writing 
     *               event(s)'s data
     * @throws IOException in case of any error accessing writer
     */
    public void exportEventData(RPTEvent event, Writer writer)
        throws IOException {
        // Lookup is synchronized, but the export itself runs outside the lock, so concurrent
        // exports do not block each other.
        getEventDataExporter(event).exportEventData(event, writer);  
    }

    /**
     * Scans all registered event data exporters to find an exporter designed
     * for event
     * 
     * @param event an event
     * @return an IRPTEventDataExporter
     */
    protected synchronized IRPTEventDataExporter
        getEventDataExporter(RPTEvent event) {
        Class eventClass = event.getClass();
        // Exact class first, then superclasses: a subclass exporter takes precedence over one
        // registered for its parent.
        IRPTEventDataExporter exporter = (IRPTEventDataExporter)exporters.get(eventClass);
        while (exporter == null) {
            // Reached only after walking past Object, which means even the RPTEvent default is
            // gone from the map.
            if (eventClass == null) {
                throw new IllegalStateException(
                        "At least EventDataExporter for " + RPTEvent.class.getName() +
                        " should be registered");
            }
            eventClass = eventClass.getSuperclass();
            exporter = (IRPTEventDataExporter)exporters.get(eventClass);
        }
        return exporter;
    }

    /**
     * 'Abstract' method, that allows to create a default exporter within
     * derivative classes
     */
    protected abstract IRPTEventDataExporter createDefaultExporter();
    
}
