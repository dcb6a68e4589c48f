package com.zalrizo.security.permissions;

import java.security.Permission;

/**
 * Permission to execute an action. The granted permission carries the Boolean parameter
 * "execute"; it implies a request for the action only when that parameter is true.
 */
public class ActionPermission extends BasePermission
{
    private static final long serialVersionUID = 1L;

    /** The parameter telling whether the action may be executed. */
    public static final String EXECUTE_PARAM_ID = "execute";

    public ActionPermission(String applicationName, String permissionId, IParameterContainer parameters)
    {
        super(applicationName, permissionId, parameters);
    }

    /**
     * The parameters of a request to execute an action.
     */
    public static IParameterContainer createExecutionParameterContainer()
    {
        ParameterContainer result = new ParameterContainer();
        result.setParameterValue(EXECUTE_PARAM_ID, Boolean.TRUE);
        return result;
    }

    public boolean canExecute()
    {
        // A missing parameter, or any value other than Boolean.TRUE (a String "true" included),
        // forbids execution.
        return Boolean.TRUE.equals(getParameters().getParameterValue(EXECUTE_PARAM_ID));
    }

    @Override
    public boolean implies(Permission permission)
    {
        // The execute flag is read from this granted permission, not from the one asked for.
        return super.implies(permission) && canExecute();
    }

    /**
     * The action may be executed when either permission allows it.
     */
    @Override
    public void merging(BasePermission mergedPermission)
    {
        // Merging can only turn execution on, never off: a forbidding permission merged into an
        // allowing one leaves it allowing. Other parameters are not merged.
        if (equalsByName(mergedPermission) && mergedPermission instanceof ActionPermission
            && ((ActionPermission) mergedPermission).canExecute())
        {
            parameters_.setParameterValue(EXECUTE_PARAM_ID, Boolean.TRUE);
        }
    }
}
