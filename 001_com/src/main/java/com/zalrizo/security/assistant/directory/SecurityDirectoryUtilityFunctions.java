package com.zalrizo.security.assistant.directory;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;

/**
 *
 * Provides utility functions for files in security directory such as 
 * user's config and groups config.
 *
 */
public final class SecurityDirectoryUtilityFunctions implements IDirectoryDefs
{
    /**
     * Checks security profiles (the user's, then those of groups which the user belongs to) 
     * to find a file with given name. 
     * 
     * @param fileName is a simple file name (such as permissions.xml) 
     * @return path of the first found resource, or null if none exists
     */
    public static String findResourceInSecurityUserProfile(String fileName)
    {
        String result = null;
        // The lookup uses the user of the current ticket, not a user passed in as an argument.
        String userName = GlobalSystem.getUserTicket().getUserId();

        String usersFolder = SecuritySystem.getSecurityHome() + USERS_FOLDER;
        String groupsFolder = SecuritySystem.getSecurityHome() + GROUPS_FOLDER;

        // The user's own folder takes priority over any group folder.
        String uPermissionsPath = usersFolder + "/" + userName + "/" + fileName;

        // first check a user file-resource
        try {
            if (ResourceLoader.doesResourceExist(uPermissionsPath)) {
                result = uPermissionsPath;
            }
        } catch (ResourceLoaderException ex) {
            // A failed existence check is only logged, and the search then goes on into the groups
            // as if the file were absent.
            GlobalSystem.getLogFacility().error().write(ex);
        }

        if (result == null) {   // scan through all user's linked groups

            try {
                String[] groups =
                        SecuritySystem.getInstance().getAdminAssistant().
                        getGroupsOfUser(null,
                        userName);

                // Groups are tried in the order the admin assistant returns them, and the first
                // one that has the file wins.
                for (int i = 0; i < groups.length; i++)
                {
                    String gResPath = groupsFolder + "/" + groups[i] + "/" + fileName;

                    try {
                        if (ResourceLoader.doesResourceExist(gResPath)) {
                            return gResPath;
                        }
                    } catch (ResourceLoaderException ex) {
                        GlobalSystem.getLogFacility().error().write(ex);
                    }
                }
            } catch (SecurityAssistantException ex) {
                // If the groups cannot be read, the failure is logged and the method returns null.
                GlobalSystem.getLogFacility().error().write(ex);
            }
        }

        return result;
    }

}
