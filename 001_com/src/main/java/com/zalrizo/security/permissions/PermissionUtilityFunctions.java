package com.zalrizo.security.permissions;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.OrderedMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionUtilityFunctions
{
    private static final String separator = ",";
    
    /**
     * Add new permissions to exising permissions list. If permission with the same name exists,
     * <br>invoke merging method of that permission with the new one, otherwise a clone
     * <br>of the new permission is stored under its name.
     *
     * @param existingPermissions  existing permissions keyed by permission name
     * @param newPermissions        new permissions array to add
     */
    public static void mergePermissions(Map existingPermissions, BasePermission[] newPermissions)
    {
        for (int i = 0; i < newPermissions.length; i++)
        {
            // Existing entries are changed in place; only new ones are cloned, so the caller's
            // array is never stored directly.
            if (existingPermissions.containsKey(newPermissions[i].getName()))
            {
                ((BasePermission)existingPermissions.get(newPermissions[i].getName())).merging(newPermissions[i]);
            }
            else
            {
                existingPermissions.put(newPermissions[i].getName(), newPermissions[i].clone());
            }
        }
    }
    
    /**
     * Add new permissions to exising permissions list. If permission with the same name exists,
     * <br>invoke supplement method of that permission with the new one, otherwise a clone
     * <br>of the new permission is stored under its name.
     *
     * @param existingPermissions  existing permissions keyed by permission name
     * @param newPermissions        new permissions array to add
     */
    public static void supplementPermissions(Map existingPermissions, BasePermission[] newPermissions)
    {
        for (int i = 0; i < newPermissions.length; i++)
        {
            // Same as mergePermissions but calls supplement, which fills only what is missing.
            if (existingPermissions.containsKey(newPermissions[i].getName()))
            {
                ((BasePermission)existingPermissions.get(newPermissions[i].getName())).supplement(newPermissions[i]);
            }
            else
            {
                existingPermissions.put(newPermissions[i].getName(), newPermissions[i].clone());
            }
        }
    }
    
    public static String[] parseAppNamesList(String namesStr)
    {
        return UtilityFunctions.getTokens(namesStr, separator);
    }
    
    public static String createAppNamesList(String[] namesArray)
    {
        
        return UtilityFunctions.arrayToString(namesArray, separator);
    }
    
    /**
     * Sorts the caller's list in place. Permissions with the same id and equal parameters form one
     * group; groups keep the sorted order of their first member through OrderedMap.
     */
    public static BasePermission[][] splitToEqualGroups(List<BasePermission> permissions)
    {
        Collections.sort(permissions);
        Map<PermissionKeyWrapper, List<BasePermission>> groupedPermissions = new OrderedMap<PermissionKeyWrapper, List<BasePermission>>();
        for (BasePermission permission : permissions)
        {
            PermissionKeyWrapper key = new PermissionKeyWrapper(permission);
            if (!(groupedPermissions.containsKey(key)))
                groupedPermissions.put(key, new ArrayList<BasePermission>());
            groupedPermissions.get(key).add(permission);
        }
        
        Set keys = groupedPermissions.keySet();
        BasePermission[][] result = new BasePermission[keys.size()][];
        int currentIndex = 0;
        for (Object key : keys)
        {
            List<BasePermission> permissionsGroup = groupedPermissions.get(key);
            result[currentIndex++] = permissionsGroup.toArray(new BasePermission[permissionsGroup.size()]);
        }
        
        return result;
    }
    
    private static class PermissionKeyWrapper
    {
        private final BasePermission permission;

        PermissionKeyWrapper(BasePermission permission)
        {
            this.permission = permission;
        }

        /**
         * The hash uses the id alone, consistent with equals, which also compares parameters.
         */
        public int hashCode()
        {
            return permission.getPermissionId().hashCode();
        }
        
        public boolean equals(Object obj)
        {
            if (obj == this)
                return true;
            if (obj == null || !(obj instanceof PermissionKeyWrapper))
                return false;
            PermissionKeyWrapper wrapper = (PermissionKeyWrapper)obj;
            return permission.getPermissionId().equals(wrapper.permission.getPermissionId())
                        && permission.getParameters().equals(wrapper.permission.getParameters());
        }
    }
}
