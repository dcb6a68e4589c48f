package com.zalrizo.security.permissions;

import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.security.Permission;

/**
 * User list permission.
 * Contains list of user names (login names). In the form "user1,user2,user3" in one string parameter
 * 
 */
public class UserListPermission extends BasePermission implements SecurityUtilities.ISystemVariableListener {

    private static final long serialVersionUID = 1L;

    private String[] users;
    
    private static final String userListParamId = "userList";
    
    public UserListPermission(String aApplicationName, String aName, IParameterContainer aParameters) {
        super(aApplicationName, aName, aParameters);
        users = null;
    }

    /**
     * Not supported: this permission only provides a user list.
     * @param aPermission   Permission to compare to.
     * @throws UnsupportedOperationException always
     */
    public boolean implies(Permission aPermission) {
        // Always throws, so this permission must not be used in access checks.
        throw new UnsupportedOperationException("This permission provides only user list.");
    }

    /**
     * Get users list as an array of logins.
     */
    public synchronized String[] getUsers() {
        // The parsed list is cached until a system variable changes, the permission is merged or copied; a
        // missing parameter gives an empty array, never null.
        if (users == null) {
            String allUsersStr = (String)getParameters().getParameterValue(userListParamId);
            if (allUsersStr != null) {
                users = UtilityFunctions.getTokens(SecurityUtilities.expandSystemVariables(allUsersStr, GlobalSystem.getUserTicket(), ",", this), ",", true);
            }
            if (users == null) {
                users = new String[0];
            }
        }
        return users;
    }
    
    /**
     * Add parameters from given permission to current permission.
     * <br>aPermission must be instance of the same class and with the same name, otherwise
     * <br>no actions are be done with this object.
     * @param aPermission Permission to merge with the current one.
     */
    public void merging(BasePermission aPermission)
    {
        if (equalsByName(aPermission))
        {
            // Assumes equalsByName also guarantees the same class; otherwise this cast fails.
            String[] newUsers = ((UserListPermission)aPermission).getUsers();
            String[] currentUsers = getUsers();
            
            // Union without duplicates: new users not already present are added to the current
            // ones, e.g. "a,b" merged with "b,c" gives both sets joined with b once.
            currentUsers = UtilityFunctions.uniteArrays(
                UtilityFunctions.excludeFromArray(newUsers, currentUsers),
                currentUsers);
                
            // The cache is cleared here, so getUsers returns the merged list.
            parameters_.setParameterValue(userListParamId, UtilityFunctions.arrayToString(currentUsers, ","));
            synchronized (this) { users = null; }
        }
    }
    
    /**
     * @see com.zalrizo.security.permissions.BasePermission#copyToGroup(java.lang.String, java.lang.String)
     */
    public BasePermission copyToGroup(String aApplicationName, String aPermissionGroup) {
        UserListPermission result = (UserListPermission)copyToGroup(aApplicationName, aPermissionGroup, userListParamId);
        // remove cached old value
        result.users = null;
        return result;
    }

    public synchronized void onSystemVariableChanged() {
        users = null;
    }
}
