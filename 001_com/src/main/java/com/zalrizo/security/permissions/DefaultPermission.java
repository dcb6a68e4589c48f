package com.zalrizo.security.permissions;

/**
 * A permission that is granted by its presence: it implies the permission of the same id, and a
 * permission of the same name merged into it adds the parameters it lacks.
 */
public class DefaultPermission extends BasePermission
{
    private static final long serialVersionUID = 1L;

    public DefaultPermission(String applicationName, String permissionId, IParameterContainer parameters)
    {
        super(applicationName, permissionId, parameters);
    }

    @Override
    public void merging(BasePermission mergedPermission)
    {
        if (equalsByName(mergedPermission))
        {
            // As with supplement: the parameters this permission has are kept, missing ones are
            // taken over, and a permission of another name changes nothing. implies is inherited
            // unchanged.
            parameters_.supplement(mergedPermission.getParameters());
        }
    }
}
