/*
 * Holds a permission's parameters as an ordered identifier list plus three maps keyed by
 * identifier, for value, class and default value. setParameterValue first registers an unseen
 * identifier through addParameter, using the value's runtime class. It then stores the value, even
 * when the class differs and a warning is logged. supplement fills in identifiers, values and
 * classes that this container lacks, taking them from another ParameterContainer. clone copies the
 * list and the class map and tries a reflective clone of each value. equals compares identifiers,
 * values and classes, but not defaults.
 */
package com.zalrizo.security.permissions;

import com.zalrizo.util.GlobalSystem;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * @see com.zalrizo.security.permissions.IParameterContainer
 */
public class ParameterContainer implements IParameterContainer {

    private static final long serialVersionUID = -5886198777932869505L;
    
    /**
     * Ordered array of parameter identifiers (String or Integer)
     * @serial 
     */
    private ArrayList<Object> identifiers = new ArrayList<Object>();
    
    /**
     * Values of the parameters for the permission
     * @serial
     */
    private HashMap<Object, Object> values = new HashMap<Object, Object>();
    
    /**
     * Classes of the parameters values for the permission
     * @serial
     */
    private HashMap<Object, Class<?>> classes = new HashMap<Object, Class<?>>();
    
    /** 
     * @serial 
     */
    private HashMap<Object, Object> defaultValues = new HashMap<Object, Object>();

    
    /**
     * @see com.zalrizo.security.permissions.IParameterContainer#getParameterCount()
     */
    public int getParameterCount() {
        // Counts list entries, so an identifier added twice through addParameter is counted twice.
        return identifiers.size();
    }
    
    /**
     * @see com.zalrizo.security.permissions.IParameterContainer#getParameterIdentifierAt(int)
     */
    public Object getParameterIdentifierAt(int index) {
        // The index follows insertion order, and an index out of range throws
        // IndexOutOfBoundsException from the ArrayList.
        return identifiers.get(index);
    }

    /**
     * @see com.zalrizo.security.permissions.IParameterContainer#getParameterValue(java.lang.Object)
     */
    public Object getParameterValue(Object identifier) {
        // Gives null both for an unknown identifier and for one stored with a null value.
        return values.get(identifier);
    }

    public Class<?> getParameterClass(Object identifier) {
        return classes.get(identifier);
    }

    /**
     * @see com.zalrizo.security.permissions.IParameterContainer#getParameterDefaultValue(java.lang.Object)
     */
    public Object getParameterDefaultValue(Object identifier) {
        // Defaults are filled only by addParameter, and supplement does not copy them.
        return defaultValues.get(identifier);
    }

    /**
     * @see com.zalrizo.security.permissions.IParameterContainer#setParameterValue(java.lang.Object, java.lang.Object)
     */
    public void setParameterValue(Object identifier, Object value) {
        // Null is accepted, but a non-null value must be Serializable. The check runs before any
        // state changes, so a rejected value leaves the container untouched.
        if (value != null && !(value instanceof Serializable)) {
            throw new IllegalArgumentException("Permission parameter must be serializable!");
        }
        // An unknown identifier is registered with the value's runtime class, or with a null class
        // for a null value, and with no default. For example, setParameterValue("value", "abc") on
        // an empty container gives identifiers [value] and classes {value=String}.
        if (!identifiers.contains(identifier)) {
            addParameter(identifier, value != null ? value.getClass() : null);
        } else {
            if (value != null) {
                Class c = classes.get(identifier);
                // The classes are compared for exact equality, so an instance of a subclass of the
                // stored class also triggers the warning. The put below stores the value in either
                // case.
                if (c != null && !(value.getClass().equals(c))) {
                    GlobalSystem.getLogFacility().warning().write("ParameterContainer: skipping parameter '" + identifier + "', " +
                                              "existing class is " + c + " but new class is " + value.getClass());
                }
            }
        }
        values.put(identifier, value);
    }


    /**
     * Add parameter to container.
     * <br>Values must be set additionally.
     *
     * @param identifier    Parameter identifier (String or Integer)
     * @param c             Specific class of the parameter (must be serializible)
     */
    public void addParameter(Object identifier, Class<?> c) {
        // Delegates with a null default value.
        addParameter(identifier, c, null);
    }

    /**
     * Add parameter to container with default value.
     * <br>Values must be set additionally.
     *
     * @param identifier     Parameter identifier (String or Integer)
     * @param c             Specific class of the parameter (must be serializible)
     * @param defaultValue    Default value of the parameter
     */
    public void addParameter(Object identifier, Class<?> c, Object defaultValue) {
        // Appends without a duplicate check, so re-adding an existing identifier lists it twice.
        // The maps keep one entry each, and the latest class and default overwrite the earlier
        // ones.
        identifiers.add(identifier);
        Class previous = classes.put(identifier, c);
        if (c != null) {
            // The warning is logged only when both the old and the new class are non-null and
            // differ. A null new class replaces the old one without a message.
            if (previous != null && !(c.equals(previous))) {
                GlobalSystem.getLogFacility().warning().write("ParameterContainer: replacing parameter '" + identifier + "', " +
                                  "new class is " + c + ", old class was " + previous);
            }
        }
        defaultValues.put(identifier, defaultValue);
    }

    /**
     * Remove the parameter from container.
     *
     * @param identifier     Parameter identifier (String or Integer)
     */
    public void removeParameter(Object identifier) {
        // ArrayList.remove(Object) drops only the first occurrence of the identifier.
        identifiers.remove(identifier);
        values.remove(identifier);
        classes.remove(identifier);
    }
    
    /**
     * @see com.zalrizo.security.permissions.IParameterContainer#supplement(com.zalrizo.security.permissions.IParameterContainer)
     */
    public void supplement(IParameterContainer parameterContainer) {
        // Reads the other container's private fields, so any other IParameterContainer
        // implementation, like null, is ignored.
        if (parameterContainer == null || !(parameterContainer instanceof ParameterContainer)) {
            return;
        }
        ParameterContainer pwc = (ParameterContainer)parameterContainer;
        for(int i = 0; i < pwc.identifiers.size(); i++) {
            Object identifier = pwc.identifiers.get(i);
            // Identifiers already present keep their own value and class, and missing ones are
            // appended in the other container's order. For example, this [a] supplemented by other
            // [a,b] becomes [a,b], with this container's value for a.
            if (!identifiers.contains(identifier)) {
                identifiers.add(identifier);
                values.put(identifier, pwc.getParameterValue(identifier));
                classes.put(identifier, pwc.getParameterClass(identifier));
            }
        }
    }


    /**
     * @see com.zalrizo.security.permissions.IParameterContainer#clone()
     */
    public Object clone() {
        try {
            ParameterContainer p = (ParameterContainer)super.clone();
            // Copy identifiers array
            p.identifiers = (ArrayList)identifiers.clone();
            // The values map is rebuilt below rather than shared, so puts on the copy do not reach
            // the original.
            p.classes = (HashMap)classes.clone();
            // Clone values
            p.values = new HashMap<Object, Object>();
            for(Iterator<Object> ai = values.keySet().iterator(); ai.hasNext();) {
                Object key = ai.next();
                Object value = values.get(key);
                try {
                    // getMethod finds only public methods, so a value without a public clone falls
                    // into the catch with NoSuchMethodException. A null value throws
                    // NullPointerException there. Any such failure stores the original reference.
                    Method m = value.getClass().getMethod("clone", (Class[])null);
                    value = m.invoke(value, (Object[])null);
                } catch(Exception e) {
                }
                p.values.put(key, value);
            }
            return p;
        } catch(CloneNotSupportedException e) {
            // Turns the checked CloneNotSupportedException into an unchecked InternalError.
            throw new InternalError(e.toString());
        }
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Only ParameterContainer instances can be equal.
        if (obj == null || !(obj instanceof ParameterContainer)) {
            return false;
        }
        ParameterContainer pwc = (ParameterContainer)obj;
        // The identifier lists are compared in order, so the same parameters added in a different
        // order are not equal. Default values are not compared.
        return identifiers.equals(pwc.identifiers) &&
               values.equals(pwc.values) && 
               classes.equals(pwc.classes);
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Prints only the values map, in HashMap iteration order.
        return values.toString();
    }
}
