/*
 * Supplies the admin assistant with users and groups kept in the security directory. The two
 * factory overrides return the directory-backed collections, and the permission loaders go to the
 * base constructor as given.
 */
package com.zalrizo.security.assistant.directory;

import com.zalrizo.security.assistant.AdminAssistant;
import com.zalrizo.security.assistant.GroupsCollection;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.assistant.UsersCollection;
import com.zalrizo.security.permissions.IPermissionFactoryLoader;
import com.zalrizo.security.permissions.IPermissionInfosLoader;

/**
 * Admin assistant whose users and groups are kept in the security directory (storage type
 * "directory").
 */
public class DirectoryAdminAssistant extends AdminAssistant
{
    public DirectoryAdminAssistant(IPermissionFactoryLoader permissionFactoryLoader,
                                   IPermissionInfosLoader permissionInfosLoader)
        throws SecurityAssistantException
    {
        // Both loaders are passed on unchanged; this class keeps no state of its own.
        super(permissionFactoryLoader, permissionInfosLoader);
    }

    @Override
    protected UsersCollection createUsersCollection() throws SecurityAssistantException
    {
        // Each call builds a new collection rather than reusing an earlier one.
        return new DirectoryUsersCollection();
    }

    @Override
    protected GroupsCollection createGroupsCollection() throws SecurityAssistantException
    {
        return new DirectoryGroupsCollection();
    }
}
