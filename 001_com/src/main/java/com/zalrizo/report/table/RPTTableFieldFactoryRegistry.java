/*
 * Keeps one registry per process in a static field and maps table field factories to their
 * identifiers. initialize installs a registry, a new empty one by default, and uninitialize clears
 * the field so a later initialize can install another.
 */
package com.zalrizo.report.table;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton holding table field factories keyed by their identifiers (the table
 * metadata identifiers). getInstance returns null until initialize is called.
 */
public class RPTTableFieldFactoryRegistry {
    private static RPTTableFieldFactoryRegistry instance;

    public static RPTTableFieldFactoryRegistry getInstance() {
        return instance;
    }
    public static boolean isInitialized() {
        return getInstance() != null;
    }
    public static void initialize() {
        initialize(new RPTTableFieldFactoryRegistry());
    }
    /**
     * The check and the assignment both run under the class lock, so two concurrent initialize
     * calls cannot both install a registry.
     */
    public synchronized static void initialize(RPTTableFieldFactoryRegistry registry) {
        if (isInitialized())
            throw new IllegalStateException("Already initialized");
        instance = registry;
    }

    public synchronized static void uninitialize() {
        instance = null;
    }

    private Map factories = new HashMap(11);

    public void registerTableFieldFactory(RPTTableFieldFactory tableFieldFactory) {
        factories.put(tableFieldFactory.getIdentifier(), tableFieldFactory);
    }
    /**
     * An identifier with no registered factory gives null.
     */
    public RPTTableFieldFactory getTableFieldFactory(Object keyIdentifier) {
        return (RPTTableFieldFactory) factories.get(keyIdentifier);
    }
    @Override
    public String toString() {
        return "RPTTableFieldFactoryRegistry: " + factories.toString();
    }
}
