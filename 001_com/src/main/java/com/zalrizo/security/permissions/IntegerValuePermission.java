package com.zalrizo.security.permissions;

/**
 * This class gives up the security check for any action, and just return
 * predefined integer value.
 * 
 *
 */
public class IntegerValuePermission extends BasePermission {
    /**
     * The configured value is returned without any security check; merging never changes it.
     */
    private static final long serialVersionUID = -6702679085210554023L;
    /* Permission construction parameters ids * */
    /** The parameter name, containing the integer value. */
    public static final String VALUE_PARAM_ID = "value";

    /**
     * Creates a new instance of IntegerValuePermission.
     * 
     * @param fromApplicationName
     *            application name of permission's creator
     * @param permissionId
     *            permission identifier
     * @param parameters
     *            permission's parameters container
     */
    public IntegerValuePermission(String fromApplicationName,
            String permissionId, IParameterContainer parameters) {
        super(fromApplicationName, permissionId, parameters);
    }

    /**
     * Merge method. Just need for implementing BasePermission.
     * @param mergedPermission the permission to merge with this
     */
    @Override
    public void merging(BasePermission mergedPermission) {
    }

    public int getValue() {
        Object value = getParameters().getParameterValue(VALUE_PARAM_ID);
        // A missing value reads as 0; a non-Integer value causes ClassCastException.
        return (value != null) ? ((Integer) value).intValue() : 0;
    }
}
