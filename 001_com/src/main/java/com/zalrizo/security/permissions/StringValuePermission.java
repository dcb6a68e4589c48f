/*
 * Permission holding a single string parameter under "value". It reads the parameter back with
 * system variables expanded and copies it to another group by that parameter id.
 */
package com.zalrizo.security.permissions;

import com.zalrizo.security.util.SecurityUtilities;

/**
 * This permission have one string parameter 'value'.
 *
 */
public class StringValuePermission extends BasePermission {
    
    private static final long serialVersionUID = 3975916271353569401L;

    public static final String VALUE_PARAM_ID = "value";
    
    public StringValuePermission(String aApplicationName, String aName, IParameterContainer aParameters) {
        super(aApplicationName, aName, aParameters);
    }

    /**
     * Empty body: merging never changes this permission.
     */
    public void merging(BasePermission aPermission) {
    }
    
    /**
     * Get "value" parameter expanding system variables
     * @return expanded value
     */
    public String getValue() {
        // The parameter must be a String or null, since any other type throws ClassCastException
        // at the cast.
        return SecurityUtilities.expandSystemVariables((String)getParameters().getParameterValue(VALUE_PARAM_ID));
    }
    
    public BasePermission copyToGroup(String aApplicationName, String aPermissionGroup) {
        return copyToGroup(aApplicationName, aPermissionGroup, VALUE_PARAM_ID);
    }
}
