package com.zalrizo.report.specconverters;

import com.zalrizo.report.IRPTElementSpec;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of spec converters keyed by exact spec class. It has a static singleton
 * and instances that can also be used directly.
 */
public class RPTElementSpecToStringConverterRegistry {
    
    private static RPTElementSpecToStringConverterRegistry instance = null;
    
    /**
     * The default extractor always returns null, so a string-only conversion fails with
     * UnknownSpecificationType until a real extractor is set.
     */
    public RPTElementSpecToStringConverterRegistry() {
        setElementSpecClassExtractor(new IRPTElementSpecClassExtractor() {
            public Class extractElementSpecClass(String specString) {
                return null;
            }
        });
    }
    
    /**
     * Creates default ElementSpecCreatorRegistrySingleton.
     * @throws IllegalStateException if the creator registry is already initialized
     */
    public static void initialize() {
        initialize(new RPTElementSpecToStringConverterRegistry());
    }
    
    /**
     * Creates ElementSpecCreatorRegistrySingleton to be this <code>registry</code>.
     * @param converterRegistry a register to be singleton
     * @throws IllegalStateException if the creator registry is already initialized
     */
    public static void initialize(RPTElementSpecToStringConverterRegistry converterRegistry) {
        // Initializing twice throws. Call uninitialize first to replace the instance. The static
        // instance field is not synchronized.
        if (isInitialized()) {
            throw new IllegalStateException("Already initialized");
        }
        instance = converterRegistry;
    }
    
    /**
     * Returns <code>true</code> if the singleton converter register is initialized
     * @return <code>true</code> if the singleton converter register is initialized
     */
    public static boolean isInitialized() {
        return (instance != null);
    }

    
    /**
     * Fails fast and does not create an instance on first use.
     */
    public static RPTElementSpecToStringConverterRegistry getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Converters registry " + RPTElementSpecToStringConverterRegistry.class.getName() +
                    " should be initialized");
        }
        return instance;
    }
    
    /**
     * Sets a <code>null</code> singleton instance. After uninitializing it would be possible to initialize
     * the creator registry once again. 
     */
    public static void uninitialize() {
        instance = null;
    }
    
    
    private Map<Class, IRPTElementSpecToStringConverter> converters = new HashMap<Class, IRPTElementSpecToStringConverter>(5);
    
    private IRPTElementSpecClassExtractor elementSpecClassExtractor;
    
    /**
     * Registers the element spec converter <code>converter</code> for the converter's element spec class.
     * @param converter the element spec converter to register
     */
    public void registerElementSpecConverter(IRPTElementSpecToStringConverter converter) {
        // A later converter for the same spec class replaces the earlier one.
        converters.put(converter.getElementSpecClass(), converter);
    }
    
    /**
     * Unregisters the element spec creator for the class <code>elementSpecClass</code>.
     * @param elementSpecClass class to register a spec creator for.
     */
    public void unregisterElementSpecCreator(Class elementSpecClass) {
        converters.remove(elementSpecClass);
    }
    
    /**
     * Gets an element spec class extractor that is used to extract element spec classes from spec strings.
     * @return an element spec class extractor
     */
    public IRPTElementSpecClassExtractor getElementSpecClassExtractor() {
        return elementSpecClassExtractor;
    }
    
    /**
     * Sets an element spec class extractor that is used to extract element spec classes from spec strings.
     * @param extractor an element spec class extractor which is to be set 
     */
    public void setElementSpecClassExtractor(IRPTElementSpecClassExtractor extractor) {
        // Null is rejected so that extractElementSpecClass never dereferences null.
        if (extractor == null) {
            throw new IllegalArgumentException("Element spec class extractor cannot be null");
        }
        this.elementSpecClassExtractor = extractor;
    }
    
    /**
     * Retruns <code>true</code> if the spec converter fro the <code>elementSpecClass</code> is registered 
     * in the registry.
     * @param elementSpecClass an element spec class to check
     * @return <code>true</code> if a converter is registered for the class
     */
    public boolean isElementSpecConverterRegisteredFor(Class elementSpecClass) {
        return getElementSpecConverter(elementSpecClass) != null;
    }
    
    /**
     * Extracts an element spec class from <code>specString</code> that represents an element spec.
     * @param specString a string representation of the element spec object
     * @return an element spec class 
     */
    public Class extractElementSpecClass(String specString) {
        return elementSpecClassExtractor.extractElementSpecClass(specString);
    }
    
    /**
     * Converts string representation of the element spec to the element spec object. A converter 
     * to use is identified using the <code>elementSpecClassExtractor</code> which must be set previously.
     * @param specString a string representation of the element spec
     * @return an element spec 
     * @throws RPTCannotConvertSpecException a spec cannot be recreated for any reason(a converter for
     *           the spec is not registered, the string cannot be parsed, etc.)
     */
    public IRPTElementSpec convertStringToRPTElementSpec(String specString) throws RPTCannotConvertSpecException {
        // A null class from the extractor means the string's type is unknown. This is reported
        // separately from a class that has no converter.
        Class elementSpecClass = extractElementSpecClass(specString);
        if (elementSpecClass == null) {
            throw RPTCannotConvertSpecException.createUnknownSpecificationType();
        }
        return convertStringToRPTElementSpec(elementSpecClass, specString);
    }
    
    /**
     * Converts string representation of the element spec to the element spec object. 
     * @param elementSpecClass a spec class to use for the conversion
     * @param specString a string representation of the element spec
     * @return an element spec 
     * @throws RPTCannotConvertSpecException a spec cannot be recreated for any reason(a converter for
     *           the spec is not registered, the string cannot be parsed, etc.)
     */
    public IRPTElementSpec convertStringToRPTElementSpec(Class elementSpecClass, String specString) throws RPTCannotConvertSpecException {
        IRPTElementSpecToStringConverter creator = getElementSpecConverter(elementSpecClass);
        if (creator == null) {
            throw RPTCannotConvertSpecException.createConverterNotRegisteredException(elementSpecClass);
        }
        return creator.convertStringToRPTElementSpec(specString);
    }
    
    /**
     * Converts an element spec <code>spec<code> to its string representation.
     * @param spec an element spec 
     * @return a string representation of the element spec
     * @throws RPTCannotConvertSpecException cannot find converter for the spec, failed to form
     * string for any reason
     */
    public String convertRPTElementSpecToString(IRPTElementSpec spec) throws RPTCannotConvertSpecException {
        // Delegates with encodeSpecName set to true. The flag does not change the result.
        return convertRPTElementSpecToString(spec, true);
    }
    
    /**
     * Converts an element spec <code>spec<code> to its string representation.
     * @param spec an element spec 
     * @param encodeSpecName not used by this implementation
     * @return a string representation of the element spec
     * @throws RPTCannotConvertSpecException cannot find converter for the spec, failed to form
     * string for any reason
     */
    public String convertRPTElementSpecToString(IRPTElementSpec spec, boolean encodeSpecName) throws RPTCannotConvertSpecException {
        IRPTElementSpecToStringConverter creator = getElementSpecConverter(spec);
        if (creator == null) {
            throw RPTCannotConvertSpecException.createConverterNotRegisteredException(spec.getClass());
        }
        return creator.convertRPTElementSpecToString(spec);
    }
    
    /**
     * Returns an element spec converter for the <code>spec</code>. Unless the <code>elementSpecClass</code>
     * is registered, returns <code>null</code>.
     * @param spec an element spec object to find a converter for
     * @return an element spec converter or 
     *         <code>null</code> if the <code>elementSpecClass</code> is not registered.
     */
    protected IRPTElementSpecToStringConverter getElementSpecConverter(IRPTElementSpec spec) {
        // Lookup uses the runtime class exactly, so a subclass of a registered spec class finds no
        // converter.
        return getElementSpecConverter(spec.getClass());
    }
    
    /**
     * Returns an element spec creator for the <code>elementSpecClass</code>. Unless the <code>elementSpecClass</code>
     * is registered, returns <code>null</code>.
     * @param elementSpecClass a class of element spec creator to get
     * @return an element spec creator singleton for the <code>elementSpecClass</code> or 
     *         <code>null</code> if the <code>elementSpecClass</code> is not registered.
     */
    public IRPTElementSpecToStringConverter getElementSpecConverter(Class elementSpecClass) {
        return converters.get(elementSpecClass);
    }
    
    /**
     * Returns a unmodifiable collection of registered element spec classes
     * @return registered element spec classes
     */
    public Collection<Class> getRegisteredElementSpecClasses() {
        // The view is read-only but live, so later register and unregister calls show through it.
        return Collections.unmodifiableCollection(converters.keySet());
    }
    
    /**
     * Creates a default spec object of the element spec class <code>elementSpecClass</code>
     * @param elementSpecClass an element spec class to obtain element spec creator
     * @return a default update spec object
     */
    public IRPTElementSpec createDefaultSpec(Class elementSpecClass) {
        // Unlike the conversion methods, an unregistered class yields null here and does not
        // throw.
        IRPTElementSpecToStringConverter converter = getElementSpecConverter(elementSpecClass);
        if (converter != null) {
            return converter.createDefaultSpec();
        }
        return null;
    }

}
