/*
 * Permission carrying two Boolean flags, showCrosses and allowCrossing. Merging copies each flag
 * that the other permission sets onto this one.
 */
package com.zalrizo.security.permissions;

/**
 * Permission describes targets cross parameters for user.
 */
public class TargetsCrossingPermission extends DefaultPermission {
   
    public static final Object PARAMETER_SHOW_CROSSES = "showCrosses";
    public static final Object PARAMETER_ALLOW_CROSSING = "allowCrossing";
    private static final long serialVersionUID = 1L;

    public TargetsCrossingPermission(String aApplicationName, String aName, IParameterContainer aParameters) {
        super(aApplicationName, aName, aParameters);
    }

    /**
     * Only a permission equal by name is merged. A null flag on the other side keeps this side's
     * value, while a non-null flag overwrites it, so true can become false. For example, this
     * showCrosses=true merged with other false gives false. A value that is not a Boolean throws
     * ClassCastException.
     */
    public void merging(BasePermission aPermission) {
        if (equalsByName(aPermission)) {
            Boolean showCrosses = (Boolean)aPermission.getParameters().getParameterValue(PARAMETER_SHOW_CROSSES);
            Boolean allowCrossing = (Boolean)aPermission.getParameters().getParameterValue(PARAMETER_ALLOW_CROSSING);

            if (showCrosses != null) {
                getParameters().setParameterValue(PARAMETER_SHOW_CROSSES, showCrosses);
            }
            if (allowCrossing != null) {
                getParameters().setParameterValue(PARAMETER_ALLOW_CROSSING, allowCrossing);
            }
        }
    }
}
