package com.zalrizo.eltrader.message.conversion;

import com.zalrizo.util.map.OrderedMap;

/**
 * Stores String message converters by their type.
 */
public class ELTStringMessageConverterRegistry {

    /**
     * Stays null until one of the initialize methods runs; getInstance fails until then.
     */
    private static ELTStringMessageConverterRegistry instance = null;
    
    // Converter type -> converter.
    private OrderedMap converters;

    /**
     * Returns singleton.
     */
    public static ELTStringMessageConverterRegistry getInstance() {
        if (!isInitialized())
            throw new IllegalStateException(
                ELTStringMessageConverterRegistry.class.getName() +
                " was not initialized!");
        else
            return instance;
    }
    
    /**
     * Initializes custom singleton instance.
     */
    public static void initialize(ELTStringMessageConverterRegistry instance) {
        // Initialization is one-shot: a second call fails even when it passes the same instance.
        if (isInitialized()) 
            throw new IllegalStateException("Already initialized");
        // Passing null leaves the registry uninitialized, so initialize may be called again.
        ELTStringMessageConverterRegistry.instance = instance;
    }

    /**
     * Initializes singleton with default implementation.
     */
    public static void initialize() {
        initialize(new ELTStringMessageConverterRegistry());
    }
    
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Initializes set of converters.
     */
    protected ELTStringMessageConverterRegistry() {
        prepare();
    }
    
    /**
     * Prepares <code>ELTStringMessageConverterRegistry</code> for use.
     */
    protected void prepare() {
        // Overriding prepare lets subclasses pre-register converters; it runs from the
        // constructor, before subclass fields are set.
        converters = new OrderedMap(3);
    }
    
    /**
     * Registers a converter for the type.
     */
    public void registerConverter(Object type, IELTStringMessageConverter converter) {
        // Registering an existing type replaces the previous converter under that key.
        converters.put(type, converter);
    }
    
    /**
     * Registers a converter for its own type.
     */
    public void registerConverter(IELTStringMessageConverter converter) {
        registerConverter(converter.getType(), converter);
    }
    
    /**
     * Unregisters a converter for the type.
     */
    public void unregisterConverter(Object type) {
        converters.remove(type);
    }

    /**
     * Returns registered converter for specified type 
     * or <code>null</code> if no converter is registered.
     */
    public IELTStringMessageConverter getConverter(Object type) {
        return (IELTStringMessageConverter) converters.get(type);
    }
    
    /**
     * Returns registered converter by index.
     */
    public IELTStringMessageConverter getConverter(int index) {
        // Index follows the OrderedMap's own ordering of registered converters.
        return (IELTStringMessageConverter) converters.get(index);
    }
    
    /**
     * Returns all registered converters.
     */
    public IELTStringMessageConverter[] getConverters() {
        // Returns a fresh array; an empty registry yields a zero-length array.
        IELTStringMessageConverter[] result = new IELTStringMessageConverter[converters.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = getConverter(i);
        return result;
    }
    
}
