package com.zalrizo.report;

import com.zalrizo.util.DualHashMap;

import java.util.Iterator;

/**
 * Report element type registry.
 */
public class RPTElementTypeRegistry {

    /**
     * Singleton instance reference.
     */
    private static RPTElementTypeRegistry instance;

    /**
     * Initializes the report element type registry with the default
     * implementation. This method is not thread-safe and must be called before
     * any of the threads call {@link #getInstance()}.
     */
    public static void initialize() {
        initialize(new RPTElementTypeRegistry());
    }

    /**
     * Initializes the report element type registry with specified
     * implementation.
     *
     * @param registry
     *            report element type registry implementation.
     */
    public static void initialize(RPTElementTypeRegistry registry) {
        if (isInitialized()) {
            throw new IllegalStateException("Already initialized");
        }
        // Same non-atomic check-then-set as the creator registry; initialize before sharing across
        // threads.
        instance = registry;
    }

    /**
     * Returns boolean value for checking that element type registry is
     * initialized.
     *
     * @return boolean check result.
     */
    public static boolean isInitialized() {
        return getInstance() != null;
    }

    /**
     * Returns singleton instance reference, or <code>null</code> if the
     * registry is not initialized. This method is not thread-safe.
     *
     * @return the singleton instance
     */
    public static RPTElementTypeRegistry getInstance() {
        return instance;
    }

    /**
     * Uninitializes current instance. This method is not thread-safe and must be
     * called on the last thread, which uses the report element type registry.
     */
    public static void uninitialize() {
        instance = null;
    }

    /**
     * All registered report element types.
     */
    private DualHashMap elementTypes = new DualHashMap(11);

    /**
     * Returns count of registered element types.
     *
     * @return int count of registered element types.
     */
    public int getRegisteredElementTypeCount() {
        return elementTypes.getSize();
    }

    /**
     * Returns array of registered element types.
     *
     * @return String[] array of registered element types.
     */
    public String[] getRegisteredElementTypes() {
        String[] res = new String[elementTypes.getSize()];
        Iterator it = elementTypes.keyIterator();
        // The array is sized from the map and filled from its key iterator, so any concurrent
        // change would break the loop.
        for (int i = 0; i < res.length; i++) {
            res[i] = (String) it.next();
        }
        return res;
    }

    /**
     * Registers the specified report element type.
     *
     * @param elementType
     *            String type being registered.
     * @param elementSpecClass
     *            Class report element spec class
     */
    public void registerElementType(String elementType,
            Class<? extends IRPTElementSpec> elementSpecClass) {
        // Registering an existing name or class updates the mapping in the underlying dual map.
        elementTypes.put(elementType, elementSpecClass);
    }

    /**
     * Unregisters the specified report element specification class.
     *
     * @param elementSpecClass
     *            Class element specification class to unregister its type.
     */
    public void unregisterElementType(Class elementSpecClass) {
        elementTypes.removeByValue(elementSpecClass);
    }

    /**
     * Unregisters the specified element type.
     *
     * @param elementType
     *            String type to unregister.
     */
    public void unregisterElementType(String elementType) {
        elementTypes.removeByKey(elementType);
    }

    /**
     * Checks that element type is already registered.
     *
     * @param elementType
     *            String element type to check registration for.
     * @return boolean check result.
     */
    public boolean isElementTypeRegistered(String elementType) {
        return elementTypes.containsKey(elementType);
    }

    /**
     * Checks that element spec class is already registered.
     *
     * @param elementSpecClass
     *            Class element spec class to check registration for.
     * @return boolean check result.
     */
    public boolean isElementTypeRegisteredFor(Class elementSpecClass) {
        return elementTypes.containsValue(elementSpecClass);
    }

    /**
     * Find element spec classes by the specified element type.
     *
     * @param elementType
     *            String element type to find spec class
     * @return Class element spec class.
     */
    public Class getElementSpecClass(String elementType) {
        return (Class) elementTypes.getValue(elementType);
    }

    /**
     * Find element type by the specified element spec class.
     *
     * @param specClass
     *            Class element spec class to find type for.
     * @return String element type.
     */
    public String getElementType(Class specClass) {
        // Exact-class lookup: a subclass of a registered spec class returns null.
        return (String) elementTypes.getKey(specClass);
    }

    /**
     * Returns element type of the specified element specification.
     *
     * @param elementSpec
     *            element specification.
     * @return String element type of the specified element specification.
     */
    public String getElementType(IRPTElementSpec elementSpec) {
        // A null spec gives a null type instead of throwing.
        return elementSpec != null ? getElementType(elementSpec.getClass()) : null;
    }

}
