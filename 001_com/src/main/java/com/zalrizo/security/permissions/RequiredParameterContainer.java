package com.zalrizo.security.permissions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @see com.zalrizo.security.permissions.IRequiredParameterContainer
 */
public class RequiredParameterContainer implements IRequiredParameterContainer {
    
    /**
     * Ordered array of parameter identifiers (String or Integer)
     */
    private ArrayList identifiers;
    
    /**
     * Classes of the parameters values for the permission
     */
    private HashMap classes;
    
    private HashMap defaultValues;

    /**
     * Defaults to false until setCountLimit is called.
     */
    private boolean countLimit;

    public RequiredParameterContainer() {
        identifiers = new ArrayList();
        classes = new HashMap();
        defaultValues = new HashMap();
    }

    /**
     * @see com.zalrizo.security.permissions.
     *  IRequiredParameterContainer#getParameterCount()
     */
    public int getParameterCount() {
        return identifiers.size();
    }
    
    /**
     * @see com.zalrizo.security.permissions.
     *  IRequiredParameterContainer#getParameterIdentifierAt(int)
     */
    public Object getParameterIdentifierAt(int index) {
        return identifiers.get(index);
    }

    /**
     * @see com.zalrizo.security.permissions.
     *  IRequiredParameterContainer#getParameterClass(java.lang.Object)
     */
    public Class getParameterClass(Object aIdentifier) {
        return (Class)classes.get(aIdentifier);
    }

    /**
     * @see com.zalrizo.security.permissions.
     *  IRequiredParameterContainer#getParameterDefaultValue(java.lang.Object)
     */
    public Object getParameterDefaultValue(Object aIdentifier) {
        return defaultValues.get(aIdentifier);
    }
    
    /**
     * Add parameter to container.
     *
     * @param identifier    Parameter identifier (String or Integer)
     * @param aClass            Specific class of the parameter (must be serializible)
     */
    public void addParameter(Object identifier, Class aClass) {
        addParameter(identifier, aClass, null);
    }

    /**
     * Add parameter to container.
     *
     * @param aIdentifier     Parameter identifier (String or Integer)
     * @param aClass     Specific class of the parameter (must be serializible)
     * @param aDefaultValue    Default value of the parameter
     */
    public void addParameter(Object aIdentifier, Class aClass, Object aDefaultValue) {
        // No duplicate check: a repeated identifier is listed twice while the maps keep one entry.
        identifiers.add(aIdentifier);
        classes.put(aIdentifier, aClass);
        defaultValues.put(aIdentifier, aDefaultValue);
    }

    /**
     * Remove the parameter from container.
     *
     * @param identifier     Parameter identifier (String or Integer)
     */
    public void removeParameter(Object identifier) {
        // Only the first occurrence is removed, and the default value stays in the map.
        identifiers.remove(identifier);
        classes.remove(identifier);
    }
    
    /**
     * Set counting limitations for user for particular action
     *
     * @param aLimit set to 'true' if limitations for current action should be used
     */
    public void setCountLimit(boolean aLimit) {
        countLimit = aLimit;
    }

    /**
     * Check whether user should be allowed to execute certian action unlimited
     *
     * @return 'true' if limitations for current action should be used
     */
    public boolean hasCountLimit() {
        return countLimit;
    }
}
