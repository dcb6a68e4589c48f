package com.zalrizo.report.converter;

import com.zalrizo.report.RPTEvent;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This is a container of event converters 
 */
public class RPTEventConverterRegistry {

    private static RPTEventConverterRegistry instance;

    /**
     * Keys are converter identifiers, so registering a second converter with an equal identifier
     * replaces the first.
     */
    protected HashMap converters_ = new HashMap(11);

    protected RPTEventConverterRegistry() {
        // nothing to do
    }

    // description:
    // This method initializes the registry with its default instance.
    // Throws an <code>IllegalStateException</code> if the registry is
    // already initialized.
    // seealso:
    // #isInitialized
    public final static void initialize() {
        initialize(new RPTEventConverterRegistry());
    }

    // description:
    // This method initializes the registry with the specified instance.
    // Throws an <code>IllegalStateException</code> if the registry is
    // already initialized.
    // arguments:
    // registry_ - instance to be used instead of the default one.
    // seealso:
    // #isInitialized
    public final static void initialize(RPTEventConverterRegistry registry_) {
        // Initialisation happens once; call uninitialize before installing a different registry.
        if (isInitialized()) {
            throw new IllegalStateException("Already initialized");
        } else if (registry_ == null) {
            throw new IllegalArgumentException(
                "Cannot be initialized with null.");
        } else {
            instance = registry_;
        }
    }

    // description:
    // This method uninitializes the registry.
    // seealso:
    // #isInitialized
    public final static void uninitialize() {
        instance = null;
    }

    // description:
    // This method checkes whether the registry has been already initialized.
    // result:
    // true - the registry has been already initialized;
    // <p>
    // false - otherwise.
    public final static boolean isInitialized() {
        return getInstance() != null;
    }

    // description:
    // This method returns the instance of the registry
    // result:
    // the instance of the registry
    public final static RPTEventConverterRegistry getInstance() {
        return instance;
    }

    // description:
    // This method registers an event converter
    // arguments:
    // processor_ - event converter to be registered
    public void registerConverter(IRPTEventConverter processor_) {
        // The identifier is read at registration; a converter whose identifier later changes stays
        // under its old key.
        converters_.put(processor_.getIdentifier(), processor_);
    }

    // description: 
    // This method unregisters any converter having specified identifier
    // arguments:
    // identifer_ - converter identifier
    public void unregisterConverter(Object identifer_) {
        converters_.remove(identifer_);
    }

    // description:
    // This method returns a converter having specified identifier
    // arguments:
    // identifer_ - converter identifier,
    // result:
    // the converter having specified identifier or null if no such event
    // converter.
    public IRPTEventConverter getConverter(Object identifer_) {
        return (IRPTEventConverter)converters_.get(identifer_);
    }

    // description:
    // This method returns a converter to convert specified event to the
    // specified event class
    // arguments:
    // event_ - event to be converted
    // eventClass_ - event class to be converted to
    // result:
    // the converter that is registered
    public IRPTEventConverter getConverter(RPTEvent event_,
            Class eventClass_) {
        // HashMap iteration order is unspecified, so when several converters match, which one is
        // returned is not predictable.
        Iterator iter = converters_.values().iterator();
        while (iter.hasNext()) {
            IRPTEventConverter aConverter = ((IRPTEventConverter)iter.next());
            // Matches when the event is an instance of the source class and the result class is
            // the requested class or a subclass of it.
            if (aConverter.getSourceEventClass().isAssignableFrom(
                event_.getClass()) &&
                eventClass_.isAssignableFrom(aConverter.getResultEventClass())) {
                return aConverter;
            }
        }
        return null;
    }
    
    // description:
    // This method returns a number of converters registered
    // result:
    // the number of converters registered
    public int getRegisteredConverterCount() {
        return converters_.size();
    }
    
    // description:
    // This method returns intetifiers of the registered converters.
    // result:
    // Object[] - intetifiers of the registered converters.
    public Object[] getRegisteredConverterIdentifiers() {
        return converters_.keySet().toArray();
    }
    
    // description:
    // This method returns the string representation of the registry.
    // result:
    // the string representation of the registry.
    public String toString() {
        return converters_.toString();
    }
}
