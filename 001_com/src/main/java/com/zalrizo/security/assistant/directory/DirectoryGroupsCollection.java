/*
 * Rebuilds the in-memory group index from the security directory. Each subfolder of the groups
 * folder names a group, a DirectoryGroup is loaded from it, and only those with a profile are
 * indexed.
 */
package com.zalrizo.security.assistant.directory;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.Group;
import com.zalrizo.security.assistant.GroupsCollection;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.util.Configurator;

import javax.naming.CompoundName;

/**
 * Collection of groups stored in the security directory, one folder per group.
 */
public class DirectoryGroupsCollection extends GroupsCollection implements IDirectoryDefs
{
    public DirectoryGroupsCollection() throws SecurityAssistantException
    {
    }

    @Override
    protected Group createGroupInstance(String name, Configurator properties) throws SecurityAssistantException
    {
        return new DirectoryGroup(name, properties);
    }

    @Override
    protected Group createGroupInstance(String name) throws SecurityAssistantException
    {
        return new DirectoryGroup(name);
    }

    /**
     * Loads group data from directory to memory; folders without a profile are not groups.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadGroups() throws SecurityAssistantException
    {
        // Starts empty so that a failed listing, such as a missing groups folder, leaves the loop
        // nothing to add.
        CompoundName[] folders = new CompoundName[0];
        try {
            String groupsFolder = SecuritySystem.getSecurityHome() + GROUPS_FOLDER;
            folders = DirectorySystem.getDirectory().listFolderNames
                    (DirectorySystem.convertStringToCompoundName(groupsFolder, "/"));
        } catch (DirectoryException ex) {
            // a missing folder yields no groups
        }

        // Cleared after the listing, whatever its outcome, so a failed listing leaves no groups in
        // memory.
        groups_.clear();

        for (int i = 0; i < folders.length; ++i)
        {
            // The last component of the folder path is the group name: a folder ending in "/staff"
            // gives "staff".
            String groupName = folders[i].get(folders[i].size() - 1);
            Group group = createGroupInstance(groupName);
            // A null profile, left by DirectoryGroup.loadProperties when no profile file exists,
            // marks a folder that is not a group.
            if (group.getProperties() != null)
            {
                groups_.put(groupName, group);
            }
        }
        // Runs after the index is filled, so the base class sees the freshly loaded groups.
        super.loadGroups();
    }
}
