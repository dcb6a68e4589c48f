/*
 * Permission that exposes its "value" parameter as an unconverted Object; merging does nothing.
 */
package com.zalrizo.security.permissions;

public class SystemPropertiesPermission extends BasePermission {
    private static final long serialVersionUID = 4898031987177882602L;

    public SystemPropertiesPermission(String aApplicationName, String aName, IParameterContainer aParameters) {
        super(aApplicationName, aName, aParameters);
    }

    public void merging(BasePermission aPermission) {
    }
    
    public Object getValue() {
        return getParameters().getParameterValue("value");
    }
    
}
