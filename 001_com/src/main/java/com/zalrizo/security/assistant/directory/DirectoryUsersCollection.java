/*
 * Builds the in-memory user map from the security directory: every subfolder of Users is taken as
 * a user name and a DirectoryUser is created for it. Folders whose user has no profile are left
 * out. The two factory overrides let the base UsersCollection create DirectoryUser objects too. If
 * the Users folder cannot be listed, the collection ends up empty.
 */
package com.zalrizo.security.assistant.directory;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.assistant.User;
import com.zalrizo.security.assistant.UsersCollection;
import com.zalrizo.util.Configurator;

import javax.naming.CompoundName;

/**
 * Collection of users stored in the security directory.
 */
public class DirectoryUsersCollection extends UsersCollection  
    implements IDirectoryDefs 
{
    public DirectoryUsersCollection() throws SecurityAssistantException
    {
    }

    @Override
    protected User createUserInstance(String name, Configurator properties) 
            throws SecurityAssistantException
    {
        return new DirectoryUser(name, properties);
    }

    @Override
    protected User createUserInstance(String name) 
            throws SecurityAssistantException
    {
        return new DirectoryUser(name);
    }


    /**
     * Loads user data from directory to memory.
     */
    @Override
    public void loadUsers() throws SecurityAssistantException 
    {
        // Starts empty so that a failed listing still clears users_ and yields no users instead of
        // keeping old ones.
        CompoundName[] folders = new CompoundName[0];
        try {
            String usersFolder = SecuritySystem.getSecurityHome() + USERS_FOLDER;
            folders = DirectorySystem.getDirectory().listFolderNames
                    (DirectorySystem.convertStringToCompoundName(usersFolder, "/"));
        } catch (DirectoryException ex) {
            // a missing folder yields no users
        }

        // remove old settings
        users_.clear();

        for (int i = 0; i < folders.length; ++i)
        {   // the last name component is the user name
            // For a folder name such as "Security/Users/bob", the last component is "bob".
            String userName = folders[i].get(folders[i].size()-1);
            User newUser = createUserInstance(userName);
            // The profile is checked right after construction, so it must already be loaded when
            // the user object is created.
            if (newUser.getProperties() != null) 
            {   // ignore users without profile file
                users_.put(userName, newUser);
            }
        } 
    }
}
