/*
 * Resolves a user's permission from the admin assistant's list of that user's permissions, and
 * returns a non-granted permission when nothing matches. The requested string is split into an
 * application name and a permission id. An entry matching both wins, and an entry with the same id
 * under application "*" is the fallback.
 */
package com.zalrizo.security.provider;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.IAdminAssistant;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.NonGrantedPermission;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;

public class PermissionProvider implements IPermissionProvider
{
    private IAdminAssistant adminAssistant;

    public PermissionProvider(IAdminAssistant securityAssistant)
    {
        adminAssistant = securityAssistant;
    }

    public BasePermission getPermission(UserTicket user, String permission)
    {
        BasePermission permissionRec = null;

        if(adminAssistant != null)
        {
            try
            {
                // Assistant errors are logged below and produce a non-granted result instead of an
                // exception.
                BasePermission[] userPermissions = adminAssistant.getPermissions(user.getUserId());

                String appName0 = BasePermission.parseAppName(permission);
                String permissionName0 = BasePermission.parsePermissionId(permission);

                BasePermission permissionWildcard = null;

                for(int i = 0; i < userPermissions.length; i++)
                {
                    if(!userPermissions[i].getPermissionId().equals(permissionName0))
                    {
                        continue;
                    }

                    String appName = userPermissions[i].getAppName();

                    // A wildcard does not end the loop, so a later exact application match still
                    // wins; if several wildcards match the id, the last one seen is kept.
                    if("*".equals(appName))
                    {
                        permissionWildcard = userPermissions[i];
                    }
                    else
                    {
                        if(appName.equals(appName0))
                        {
                            permissionRec = userPermissions[i];

                            break;
                        }
                        else
                        {
                            continue;
                        }
                    }
                }

                if(permissionRec == null && permissionWildcard != null)
                {
                    if("*".equals(appName0))
                    {
                        permissionRec = permissionWildcard;
                    }
                    else
                    {
                        // Example: the user holds "print" under "*" and asks for it under
                        // "reports"; a new "reports"/"print" permission is built with the wildcard
                        // entry's parameters.
                        permissionRec = SecuritySystem.getInstance().getPermissionFactory().createPermission(appName0, permissionName0, permissionWildcard.getParameters());
                    }
                }
            }
            catch(SecurityAssistantException ex)
            {
                GlobalSystem.getLogFacility().error().write(ex);
            }
        }

        // Null here means there is no assistant, no match or an assistant error, so the method
        // never returns null.
        if(permissionRec == null)
        {
            permissionRec = new NonGrantedPermission(user.getProcessType());
        }

        return permissionRec;
    }

    public void uninitialize()
    {
    }
}
