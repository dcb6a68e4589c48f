/*
 * Permission whose single "value" parameter is a StringWithList, and getValue returns that
 * object's string value. The overridden paramValueToString and paramStringToValue hooks convert
 * the parameter to and from text through one static StringWithListConverter.
 */
package com.zalrizo.security.permissions;

import com.zalrizo.security.permissions.util.StringWithList;
import com.zalrizo.security.permissions.xml.parameter.StringWithListConverter;

/**
 * Get parameter value as String
 *
 */
public class StringWithListPermission extends BasePermission {
    
    private static final long serialVersionUID = 6542539569662312124L;
    
    /**
     * A single converter instance is shared by all instances of this class.
     */
    private static final StringWithListConverter converter = new StringWithListConverter();

    public static final String VALUE_PARAM_ID = "value";
    
    public StringWithListPermission(String aApplicationName, String aName, IParameterContainer aParameters) {
        super(aApplicationName, aName, aParameters);
    }

    /**
     * Empty body: merging never changes this permission.
     */
    public void merging(BasePermission aPermission) {
    }
    
    public String getValue() {
        String result = null;
        Object value = getParameters().getParameterValue(VALUE_PARAM_ID);
        // A value of any other type, or null, gives null rather than an exception.
        if (value instanceof StringWithList) {
            StringWithList svl = (StringWithList)value;
            result = svl.getValue();
        }
        return result;
    }
    
    public BasePermission copyToGroup(String aApplicationName, String aPermissionGroup) {
        return copyToGroup(aApplicationName, aPermissionGroup, VALUE_PARAM_ID);
    }
    
    /**
     * The key is ignored, so every parameter is converted the same way.
     */
    protected String paramValueToString(Object key, Object value) {
        return converter.convertToString(value);
    }
    
    protected Object paramStringToValue(Object key, String value) {
        return converter.convertFromString(value);
    }
}
