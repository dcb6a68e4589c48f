package com.zalrizo.security.permissions;

import java.security.Permission;

/**
 * This permission denies everything.
 *
 */

public class NonGrantedPermission extends BasePermission
{
    private static final long serialVersionUID = 1L;

    public NonGrantedPermission(String fromApplicationName)
    {
        // No parameters are kept; the id is always "non_granted".
        super(fromApplicationName, "non_granted", null);
    }

    /**
     * Creates a new instance of NonGrantedPermission. The permission id of
     * this permission is always "non_granted".
     * 
     * @param fromApplicationName
     *            name of the application ower.
     * @param parameters
     *            ignored.
     * @param permissionAlias
     *            ignored.
     */
    public NonGrantedPermission(String fromApplicationName, String permissionAlias, IParameterContainer parameters)
    {
        this(fromApplicationName);
    }

    /**
     * Always return <code>false</code>, due to absolute denied rights.
     */
    @Override
    public boolean implies(Permission permissionToCheck)
    {
        // Denies every check, whatever is passed.
        return false;
    }

    /**
     * Nothing to merge.
     */
    @Override
    public void merging(BasePermission mergedPermission)
    {
    }
}
