package com.zalrizo.report.config;

/**
 * RPTResourceIOEvent
 *
 * Base class for a resource changed event.
 *
 *
 */

public abstract class RPTResourceIOEvent {

    /**
     * Kept as Object so subclasses can narrow it with their own typed getter.
     */
    private Object resourceDescriptor;

    private String resourceName;


    /**
     * Both values are stored as given; null is accepted for either.
     */
    public RPTResourceIOEvent(Object resourceDescriptor, String resourceName) {

        this.resourceDescriptor = resourceDescriptor;
        this.resourceName = resourceName;
    }


    /**
     * getResourceDescriptor
     *
     * Get the descriptor for the resource.
     *
     */
    public Object getResourceDescriptor() {

        return resourceDescriptor;
    }


    /**
     * getResourceName
     *
     * Get the name of the resource.
     *
     */
    public String getResourceName() {

        return resourceName;
    }
}
