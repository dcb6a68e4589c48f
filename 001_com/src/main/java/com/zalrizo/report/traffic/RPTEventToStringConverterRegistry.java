package com.zalrizo.report.traffic;

import java.util.HashMap;

/**
 * This class is a singleton grouping together 
 * with {@link com.zalrizo.report.traffic.IRPTEventToStringConverter} interface to
 * create the Converter Subsystem.
 * 
 */
public class RPTEventToStringConverterRegistry
{
    /** Protected constructor to support singleton.
     */
    protected RPTEventToStringConverterRegistry()
    {
    }
    
    /** Constructor which clones another instance of 
     * RPTEventToStringConverterRegistry. Can be used to 
     * support subclassing of the default implementation.
     *  
     * @param another cloned instance of RPTEventToStringConverterRegistry
     */
    protected RPTEventToStringConverterRegistry(RPTEventToStringConverterRegistry another)
    {
        // Shares the other registry's map rather than copying it, so a replacement registry keeps
        // the same converters.
        idToConverter_ = another.idToConverter_;
    }
    
    /** Initializes the registry for usage in this classloader, using the
     * default implicitly created instance of RPTEventToStringConverterRegistry.
     * 
     * @throws IllegalStateException if already initialized
     * 
     * @see #initialize(RPTEventToStringConverterRegistry)
     */
    public static final void initialize()
    {
        // Creates the default instance; throws if a registry is already installed.
        initialize(new RPTEventToStringConverterRegistry());
    }
    
    /** Initializes the registry for usage in this classloader, using the 
     * passed instance as the single instance of RPTEventToStringConverterRegistry.<br/>
     *  
     * This method can be used for either non-default initialization
     * or for replacing the default instance with a customized one.
     * 
     * @param registry Instance to put on SCI
     * @throws IllegalStateException if already initialized
     */
    public static final void initialize(RPTEventToStringConverterRegistry registry)
    {
        // The installed registry cannot be replaced without first calling uninitialize().
        if (isInitialized()) {
            throw new IllegalStateException("Already initialized");
        }
        if (registry == null) {
            throw new IllegalArgumentException("Cannot be initialized with null.");
        }
        // The check and assignment are not synchronized, so concurrent initialize calls can both
        // pass the check.
        instance = registry;
    }
    
    /** Makes the classloader "uninitialized", i.e. the instance on SCI is removed */
    public static final void uninitialize()
    {
        instance = null;
    }
    
    /** Checks if RPTEventToStringConverterRegistry instance is set on SCI
     */
    public static final boolean isInitialized()
    {
        // Defined by getInstance(), so a subclass-free null instance is the only uninitialized
        // state.
        return getInstance() != null;
    }
    
    /** Returns instance of RPTEventToStringConverterRegistry.
     * 
     * @return Instance on SCI, null if not {@link #isInitialized() initialized}.
     */
    public static final RPTEventToStringConverterRegistry getInstance()
    {
        return instance;
    }

    /**Register an {@link IRPTEventToStringConverter converter} 
     * which identifier is obtained with {@link com.zalrizo.report.traffic.IRPTEventToStringConverter#getIdentifier()}
     * 
     * @param converter converter to register.
     */
    public void registerConverter(IRPTEventToStringConverter converter)
    {
        // Registering a converter whose identifier is already present replaces the earlier one.
        idToConverter_.put(converter.getIdentifier(), converter);
    }
    
    /**Unregister a {@link IRPTEventToStringConverter converter} from this
     * RPTEventToStringConverterRegistry.
     *
     * @param converter Converter to unregister.
     */
    public void unregisterConverter(IRPTEventToStringConverter converter)
    {
        unregisterConverter(converter.getIdentifier());
    }
    
    /**Unregister a {@link IRPTEventToStringConverter converter} with the 
     * passed identifier from this RPTEventToStringConverterRegistry.
     *
     * @param id Identifier of converter to unregister.
     */
    public void unregisterConverter(Object id)
    {
        idToConverter_.remove(id);
    }
    
    /**
     * Gets a {@link IRPTEventToStringConverter converter} by its identifier.
     * @param id identifier of the converter.
     * @return {@link IRPTEventToStringConverter converter} with the identifier, null if not found.
     */
    public IRPTEventToStringConverter getConverter(Object id)
    {
        return (IRPTEventToStringConverter)idToConverter_.get(id);
    }

    /**
     * Gets definitions ids of all converter registered in this registry.
     * @return all ids.
     */
    public Object[] getRegisteredIds()
    {
        return idToConverter_.keySet().toArray();
    }
    
    /**
     * Gets all registered Event to String converters
     * @return an array of {@link IRPTEventToStringConverter}, possibly empty
     */
    public IRPTEventToStringConverter[] getConverters()
    {
    	Object[] vals = idToConverter_.values().toArray();
        IRPTEventToStringConverter[] retval = 
            new IRPTEventToStringConverter[vals.length];
        // The values array is Object[], so it is copied into a typed array; the copy fails if a
        // stored value is not a converter.
        System.arraycopy(vals, 0, retval, 0, retval.length);
        return retval;
            
    }   

    /**
     * Generates representation of this {@link RPTEventToStringConverterRegistry}
     * @return string representation
     */
    public String toString()
    {
    	return idToConverter_.toString();
    }

    /**
     * HashMap is unsynchronized; concurrent register and lookup calls need outside coordination.
     */
    protected HashMap idToConverter_ = new HashMap(11); //maps ids to converters
    
    private static RPTEventToStringConverterRegistry instance = null;
}
