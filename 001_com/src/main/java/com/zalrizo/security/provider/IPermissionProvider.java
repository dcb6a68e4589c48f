package com.zalrizo.security.provider;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.UserTicket;

/**
 * Resolves a single permission for a user. The shown implementations return a non-granted
 * permission rather than null when nothing matches.
 */
public interface IPermissionProvider
{
    /**
     * Gets the granted permission for a top level process by process identifier from
     * persistent storage. If the permission is not granted or doesn not exist returns non-granted
     * permission.
     *
     * @param user       User ticket
     * @param permission Permission identifier
     * @return Permission object
     */
    public BasePermission getPermission(UserTicket user, String permission);

    /**
     * Uninitializes provider
     */
    public void uninitialize();
}
