/*
 * Manages users, groups, their permissions, properties and nesting, plus the registry of named
 * permission classes. Most changing calls first pass checkIssuerUser, then change users_, groups_
 * or the shared permission factory from SecuritySystem. After that they raise two kinds of events:
 * a ticket-less refresh event through fireSecurityDataChanged so listeners reload state, and a
 * ticket-carrying event through fireLogSecurityDataChanged for admin logging. Subclasses decide
 * where the data lives by returning the two collections from the create methods, and the refresh
 * methods reload from that storage and broadcast what changed. Several operations that take a user
 * name treat it as a group name when no such user exists.
 */
package com.zalrizo.security.assistant;

import com.zalrizo.jms.eventsrvc.topic.ESTopicConnection;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.esevents.SecurityAllDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityGroupDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityGroupsDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityPermissionsDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityUserDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityUsersDataIsChangedEvent;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IPermissionFactory;
import com.zalrizo.security.permissions.IPermissionFactoryLoader;
import com.zalrizo.security.permissions.IPermissionInfoRegistry;
import com.zalrizo.security.permissions.IPermissionInfosLoader;
import com.zalrizo.security.permissions.PermissionFactory;
import com.zalrizo.security.permissions.PermissionUtilityFunctions;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract because storage is left to subclasses: they implement createUsersCollection and
 * createGroupsCollection, and every other method here works only through the returned collections
 * and SecuritySystem.
 */
public abstract class AdminAssistant implements IAdminAssistant {
    
    /**
     * Both collections are built by field initializers that call the abstract create methods.
     * Those overrides therefore run during this class's construction, before any subclass field
     * initializer or constructor body. An override must not depend on subclass fields, which still
     * hold default values at that point.
     */
    protected UsersCollection users_ = createUsersCollection();
    protected GroupsCollection groups_ = createGroupsCollection();
    /**
     * Used to save the live permission factory in createPermission and removePermission, and to
     * reload it in refreshPermissions.
     */
    protected IPermissionFactoryLoader permissionFactoryLoader_;
    protected IPermissionInfosLoader permissionInfosLoader_;
    
    /**
     * Only records the two loaders; users_ and groups_ already exist here because field
     * initializers run before the constructor body.
     */
    public AdminAssistant(IPermissionFactoryLoader permissionFactoryLoader, 
                           IPermissionInfosLoader permissionInfosLoader)
           throws SecurityAssistantException
    {
        permissionFactoryLoader_ = permissionFactoryLoader;
        permissionInfosLoader_ = permissionInfosLoader;
    }
    
    /**
     * Called from the initializer of users_ while the object is still being constructed, so it may
     * only use state available at that time.
     */
    protected abstract UsersCollection createUsersCollection() throws SecurityAssistantException;
    /**
     * Called from the initializer of groups_ under the same construction-time limits as
     * createUsersCollection.
     */
    protected abstract GroupsCollection createGroupsCollection() throws SecurityAssistantException;
    
    /**
     * Computes the effective permissions for a name. For a known user it merges four sources: the
     * user's own permissions, what groups_.getUserPermissions returns for that user, the
     * permissions of a group with the same name, and groups_.getGroupPermissionsRecursivelyByGroup
     * for that name. The internal getters are called with a null ticket, which checkIssuerUser
     * lets through without checking, so no admin rights are needed here.
     */
    @Override
    public BasePermission[] getPermissions(String userName) throws SecurityAssistantException {
        if (users_.hasUser(userName)) {
            // These empty defaults are overwritten just below; the null tests further down guard
            // against the collection methods returning null.
            BasePermission[] userPermissions = BasePermission.EMPTY_ARRAY;
            BasePermission[] groupPermissionsByUser = BasePermission.EMPTY_ARRAY;
            BasePermission[] groupPermissions = BasePermission.EMPTY_ARRAY;
            BasePermission[] groupPermissionsByGroup = BasePermission.EMPTY_ARRAY;
            
            userPermissions = getUserPermissions(null, userName);
            groupPermissionsByUser = getGroupPermissionsByUser(null, userName);
            groupPermissions = getGroupPermissions(null, userName);
            groupPermissionsByGroup = groups_.getGroupPermissionsRecursivelyByGroup(userName);
            
            
            // Each non-null array is folded into one raw map by
            // PermissionUtilityFunctions.supplementPermissions, in the order user, group-by-user,
            // same-name group, recursive group. That helper decides what happens to an entry
            // already present, so reordering these blocks may change the result.
            Map permissions = new HashMap();
            if (userPermissions != null) {
                PermissionUtilityFunctions.supplementPermissions(
                    permissions, userPermissions);
            }
            if (groupPermissionsByUser != null) {
                PermissionUtilityFunctions.supplementPermissions(
                    permissions, groupPermissionsByUser);
            }
            if (groupPermissions != null) {
                PermissionUtilityFunctions.supplementPermissions(
                    permissions, groupPermissions);
            }
            if (groupPermissionsByGroup != null) {
                PermissionUtilityFunctions.supplementPermissions(
                    permissions, groupPermissionsByGroup);
            }
            
            // The array follows HashMap iteration order, so callers must not rely on the order of
            // the returned permissions.
            Collection result = permissions.values();
            return (BasePermission[])result.toArray(new BasePermission[result.size()]);
        }
        else {
            // A name with no user record is taken as a group name, so groups are resolved through
            // the same entry point.
            return groups_.getGroupPermissionsRecursivelyByGroup(userName);
        }
    }
    
    /**
     * Returns an empty array when the installed factory is not a PermissionFactory, since only
     * that class is asked to list its registered names.
     */
    @Override
    public String[] getAllPermissionNames(UserTicket userTicket) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        String[] permNames = EmptyArrays.STRING_ARRAY;
        IPermissionFactory pf = SecuritySystem.getInstance().getPermissionFactory();
        if (pf instanceof PermissionFactory) {
            permNames = ((PermissionFactory)pf).getRegisteredPermissionNames();
        }
        
        return permNames;
    }
    
    /**
     * Returns null when the installed factory is not a PermissionFactory; otherwise the result is
     * whatever the factory holds for permName.
     */
    @Override
    public String getPermissionClassByName(UserTicket userTicket, String permName) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        String permClass = null;
        IPermissionFactory pf = SecuritySystem.getInstance().getPermissionFactory();
        if (pf instanceof PermissionFactory) {
            permClass = ((PermissionFactory)pf).getRegisterPermissionClassName(permName);
        }
        return permClass;
    }
    
    @Override
    public BasePermission[] getUserPermissions(UserTicket userTicket, String userName) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        return users_.getUserPermissions(userName);
    }
    
    /**
     * Replaces the user's whole permission list and reports the difference from the previous list.
     * Added and replaced are matched by getName(): a new permission whose name is absent is added,
     * and one whose name exists but is not equal() lists the old object as replaced. Deleted uses
     * another key, appName + "." + permissionId. Example: previous {A, B}, new {A', C}, where A'
     * has A's name but other content and neither A' nor C has B's key: replaced = [A], added =
     * [C], deleted = [B].
     */
    @Override
    public void setUserPermissions(UserTicket userTicket, String userName, BasePermission[] permissions) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        // The previous list is read before the write so the diff compares against the stored
        // state.
        BasePermission[] prevPermissions = users_.getUserPermissions(userName);
        
        List deletedPermissions = new ArrayList();
        List addedPermissions = new ArrayList();
        List replacedPermissions = new ArrayList();
        
        for (int i = 0; i < permissions.length; ++i) {
            boolean found = false;
            String permName = permissions[i].getName();
            // The inner loop stops at the first name match, so if the old list holds duplicate
            // names only the first one is compared.
            for (int j = 0; j < prevPermissions.length; ++j) {
                if (permName.equals(prevPermissions[j].getName())) {
                    found = true;
                    // Same name but unequal object counts as an edit; the old object is what goes
                    // into the log event.
                    if (! permissions[i].equals(prevPermissions[j])) {
                        replacedPermissions.add(prevPermissions[j]);
                    }
                    break;
                }
            }
            if (! found) {
                addedPermissions.add(permissions[i]);
            }
        }
        
        // The second pass compares appName.permissionId keys. A permission renamed while keeping
        // its id is therefore not reported as deleted, although the first pass reports it as
        // added.
        for (int i = 0; i < prevPermissions.length; ++i) {
            boolean found = false;
            String prevPermId = prevPermissions[i].getAppName() + "." + prevPermissions[i].getPermissionId();
            for (int j = 0; j < permissions.length; ++j) {
                String permId = permissions[j].getAppName() + "." + permissions[j].getPermissionId();
                if (prevPermId.equals(permId)) {
                    found = true;
                    break;
                }
            }
            if (! found) {
                deletedPermissions.add(prevPermissions[i]);
            }
        }
        // reason codes: 4 - edit, 5 - add, 6 - remove permission
        if (deletedPermissions.size() > 0) {
            BasePermission[] perms = (BasePermission[])deletedPermissions.toArray(new BasePermission[deletedPermissions.size()]);
            notifyAboutUserDataChanged(userTicket, userName, SecurityUserDataIsChangedEvent.REMOVE_PERMISSIONS, perms);
        }
        
        // If this write throws, the removal log event above has already been raised and no refresh
        // or further log event follows.
        users_.setUserPermissions(userName, permissions);
        notifyAboutRefreshUser(userName, SecurityUserDataIsChangedEvent.SET_PERMISSIONS, permissions);
        
        if (replacedPermissions.size() > 0) {
            BasePermission[] perms = (BasePermission[])replacedPermissions.toArray(new BasePermission[replacedPermissions.size()]);
            notifyAboutUserDataChanged(userTicket, userName, SecurityUserDataIsChangedEvent.SET_PERMISSIONS, perms);
        }
        if (addedPermissions.size() > 0) {
            BasePermission[] perms = (BasePermission[])addedPermissions.toArray(new BasePermission[addedPermissions.size()]);
            notifyAboutUserDataChanged(userTicket, userName, SecurityUserDataIsChangedEvent.ADD_PERMISSIONS, perms);
        }
    }
    
    /**
     * Sets one permission. Only the replaced case is logged, when an existing permission with the
     * same name differs by equals(). A permission with a new name raises the refresh event but no
     * log event.
     */
    @Override
    public void setUserPermission(UserTicket userTicket, String userName, BasePermission permission) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        BasePermission replacedPermission = null;
        
        BasePermission[] prevPermissions = users_.getUserPermissions(userName);
        String permName = permission.getName();
        for (int j = 0; j < prevPermissions.length; ++j) {
            if (permName.equals(prevPermissions[j].getName())) {
                if (! permission.equals(prevPermissions[j])) {
                    replacedPermission = prevPermissions[j];
                }
                break;
            }
        }
        
        // The write happens after the old list was scanned, so the scan still sees the permission
        // being overwritten.
        users_.setUserPermission(userName, permission);
        notifyAboutRefreshUser(userName, SecurityUserDataIsChangedEvent.SET_PERMISSIONS, new BasePermission[]{permission});
        
        if (replacedPermission != null) {
            BasePermission[] perms = new BasePermission[]{replacedPermission};
            notifyAboutUserDataChanged(userTicket, userName, SecurityUserDataIsChangedEvent.SET_PERMISSIONS, perms);
        }
    }
    
    /**
     * Events are raised only when users_.addUserPermission returns true. The refresh event carries
     * just the permission name, while the log event carries the whole permission.
     */
    @Override
    public boolean addUserPermission(UserTicket userTicket, String userName, BasePermission permission) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        boolean result = users_.addUserPermission(userName, permission);
        if (result) {
            notifyAboutRefreshUser(userName, SecurityUserDataIsChangedEvent.ADD_PERMISSIONS, new String[]{permission.getName()});
            notifyAboutUserDataChanged(userTicket, userName, SecurityUserDataIsChangedEvent.ADD_PERMISSIONS, new BasePermission[]{permission});
        }
        return result;
    }
    
    /**
     * Same pattern as addUserPermission: nothing is reported unless users_.removeUserPermission
     * returns true.
     */
    @Override
    public boolean removeUserPermission(UserTicket userTicket, String userName, BasePermission permission) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        boolean result = users_.removeUserPermission(userName, permission);
        if (result) {
            notifyAboutRefreshUser(userName, SecurityUserDataIsChangedEvent.REMOVE_PERMISSIONS, new String[]{permission.getName()});
            notifyAboutUserDataChanged(userTicket, userName, SecurityUserDataIsChangedEvent.REMOVE_PERMISSIONS, new BasePermission[]{permission});
        }
        return result;
    }
    
    @Override
    public BasePermission[] getGroupPermissions(UserTicket userTicket, String groupName) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        return groups_.getGroupPermissions(groupName);
    }
    
    /**
     * Same three-way diff and event order as setUserPermissions, applied to groups_. In addition,
     * the SET_PERMISSIONS refresh is passed by notifyAboutRefreshGroup to the group's child groups
     * and direct users.
     */
    @Override
    public void setGroupPermissions(UserTicket userTicket, String groupName, BasePermission[] permissions) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        BasePermission[] prevPermissions = groups_.getGroupPermissions(groupName);
        
        List deletedPermissions = new ArrayList();
        List addedPermissions = new ArrayList();
        List replacedPermissions = new ArrayList();
        
        for (int i = 0; i < permissions.length; ++i) {
            boolean found = false;
            String permName = permissions[i].getName();
            for (int j = 0; j < prevPermissions.length; ++j) {
                if (permName.equals(prevPermissions[j].getName())) {
                    found = true;
                    if (! permissions[i].equals(prevPermissions[j])) {
                        replacedPermissions.add(prevPermissions[j]);
                    }
                    break;
                }
            }
            if (! found) {
                addedPermissions.add(permissions[i]);
            }
        }
        
        for (int i = 0; i < prevPermissions.length; ++i) {
            boolean found = false;
            String prevPermId = prevPermissions[i].getAppName() + "." + prevPermissions[i].getPermissionId();
            for (int j = 0; j < permissions.length; ++j) {
                String permId = permissions[j].getAppName() + "." + permissions[j].getPermissionId();
                if (prevPermId.equals(permId)) {
                    found = true;
                    break;
                }
            }
            if (! found) {
                deletedPermissions.add(prevPermissions[i]);
            }
        }
        // Removal log event comes before the store write here as well; a failing write leaves it
        // raised with no refresh after it.
        if (deletedPermissions.size() > 0) {
            BasePermission[] perms = (BasePermission[])deletedPermissions.toArray(new BasePermission[deletedPermissions.size()]);
            notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.REMOVE_PERMISSIONS, perms);
        }
        
        groups_.setGroupPermissions(groupName, permissions);
        notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.SET_PERMISSIONS, permissions);
        
        if (replacedPermissions.size() > 0) {
            BasePermission[] perms = (BasePermission[])replacedPermissions.toArray(new BasePermission[replacedPermissions.size()]);
            notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.SET_PERMISSIONS, perms);
        }
        if (addedPermissions.size() > 0) {
            BasePermission[] perms = (BasePermission[])addedPermissions.toArray(new BasePermission[addedPermissions.size()]);
            notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.ADD_PERMISSIONS, perms);
        }
    }
    
    /**
     * Reads the current list through groups_.getUserPermissions with the group name. Then, like
     * setUserPermission, it logs only a same-name permission that differs by equals(); a new name
     * is refreshed but not logged.
     */
    @Override
    public void setGroupPermission(UserTicket userTicket, String groupName, BasePermission permission) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        BasePermission replacedPermission = null;
        
        BasePermission[] prevPermissions = groups_.getUserPermissions(groupName);
        String permName = permission.getName();
        for (int j = 0; j < prevPermissions.length; ++j) {
            if (permName.equals(prevPermissions[j].getName())) {
                if (! permission.equals(prevPermissions[j])) {
                    replacedPermission = prevPermissions[j];
                }
                break;
            }
        }
        
        groups_.setGroupPermission(groupName, permission);
        notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.SET_PERMISSIONS, new BasePermission[]{permission});
        
        if (replacedPermission != null) {
            BasePermission[] perms = new BasePermission[]{replacedPermission};
            notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.SET_PERMISSIONS, perms);
        }
    }
    
    /**
     * On success the ADD_PERMISSIONS refresh also reaches the group's child groups and direct
     * users via notifyAboutRefreshGroup.
     */
    @Override
    public boolean addGroupPermission(UserTicket userTicket, String groupName, BasePermission permission) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        boolean result = groups_.addGroupPermission(groupName, permission);
        if (result) {
            notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.ADD_PERMISSIONS, new String[]{permission.getName()});
            notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.ADD_PERMISSIONS, new BasePermission[]{permission});
        }
        return result;
    }
    
    /**
     * On success the REMOVE_PERMISSIONS refresh is propagated to child groups and direct users
     * just as in addGroupPermission.
     */
    @Override
    public boolean removeGroupPermission(UserTicket userTicket, String groupName, BasePermission permission) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        boolean result = groups_.removeGroupPermission(groupName, permission);
        if (result) {
            notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.REMOVE_PERMISSIONS, new String[]{permission.getName()});
            notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.REMOVE_PERMISSIONS, new BasePermission[]{permission});
        }
        return result;
    }
    
    /**
     * Delegates to groups_.getUserPermissions; getPermissions uses the same call as the
     * group-derived part of a user's effective permissions.
     */
    @Override
    public BasePermission[] getGroupPermissionsByUser(UserTicket userTicket, String userName) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        return groups_.getUserPermissions(userName);
    }
    
    /**
     * Events follow only when groups_.createGroup returns true; params go to the collection as
     * given.
     */
    @Override
    public boolean createGroup(UserTicket userTicket, String groupName, Configurator params) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        boolean result = groups_.createGroup(groupName, params);
        if (result) {
            notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.CREATE);
            notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.CREATE);
        }
        return result;
    } 
    
    /**
     * Groups that SecuritySystem reports as permanent are refused before anything changes. The
     * group's properties, permissions and parent groups are read first so that a
     * SecurityAssistantException can be undone. The catch recreates the group, restores its
     * permissions and re-adds it to each former parent, then rethrows. The catch runs whichever
     * step failed, including removeGroup itself.
     */
    @Override
    public boolean removeGroup(UserTicket userTicket, String groupName) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        if (SecuritySystem.getInstance().isGroupPermanent(groupName)) {
            throw SecurityAssistantException.createCannotDeletePermanentGroupException(groupName);
        }
        
        Configurator prevGroupProperties = groups_.getGroupProperties(groupName);
        BasePermission[] prevGroupPermissions = groups_.getGroupPermissions(groupName);
        // getParentGroupsOfUser is called with the group name to obtain the groups that contain
        // this group.
        String[] prevParentGroups = groups_.getParentGroupsOfUser(groupName);
        try {
            boolean res = groups_.removeGroup(groupName);
            if (res) {
                // Only after removal succeeded are references to the group dropped from other
                // groups, so a false result leaves memberships untouched.
                groups_.removeChildGroupFromGroups(groupName);
                notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.REMOVE);
                notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.REMOVE);
            }
            return res;
        }
        catch (SecurityAssistantException e) {
            groups_.createGroup(groupName, prevGroupProperties);
            groups_.setGroupPermissions(groupName, prevGroupPermissions);
            for (int i = 0; i < prevParentGroups.length; i++) {
                groups_.addGroupToGroup(prevParentGroups[i], groupName);
            }
            throw e;
        }
    }
    
    /**
     * The properties are read before the change and passed to the log event, so that event carries
     * the previous values. The refresh uses FULL_UPDATE, while setGroupProperties uses
     * UPDATE_PROPERTIES.
     */
    @Override
    public void addGroupProperties(UserTicket userTicket, String groupName, Configurator groupProperties) 
            throws SecurityAssistantException 
    {
        checkIssuerUser(userTicket);
        
        Configurator prevGroupProperties = groups_.getGroupProperties(groupName);
        groups_.addGroupProperties(groupName, groupProperties);
        notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.FULL_UPDATE);
        notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.UPDATE_PROPERTIES, prevGroupProperties);
    }
    
    @Override
    public boolean setGroupProperties(UserTicket userTicket, String groupName, Configurator groupProperties) 
            throws SecurityAssistantException 
    {
        checkIssuerUser(userTicket);
        
        // The permanent flag is derived, not stored: it is removed from the caller's Configurator,
        // which is changed in place, and getGroupProperties recomputes it from SecuritySystem.
        if (groupProperties.isPropertySet("permanent")) {
            groupProperties.remove("permanent");
        }
        
        Configurator prevGroupProperties = groups_.getGroupProperties(groupName);
        boolean res = groups_.setGroupProperties(groupName, groupProperties);
        if (res) {
            notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.UPDATE_PROPERTIES);
            notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.UPDATE_PROPERTIES, prevGroupProperties);
        }
        return res;
    }
    
    @Override
    public Configurator getGroupProperties(UserTicket userTicket, String groupName) 
            throws SecurityAssistantException 
    {
        checkIssuerUser(userTicket);
        
        // The permanent flag is written into the Configurator returned by groups_; whether that
        // object is shared with the collection is up to GroupsCollection.
        Configurator groupProperties = groups_.getGroupProperties(groupName);
        groupProperties.setPropertyValue("permanent", SecuritySystem.getInstance().isGroupPermanent(groupName));
        return groupProperties;
    }
    
    /**
     * Mirrors createGroup: both events are raised only when users_.createUser returns true.
     */
    @Override
    public boolean createUser(UserTicket userTicket, String userName, Configurator params) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        boolean result = users_.createUser(userName, params);
        if (result) {
            notifyAboutRefreshUser(userName, SecurityUserDataIsChangedEvent.CREATE);
            notifyAboutUserDataChanged(userTicket, userName, SecurityUserDataIsChangedEvent.CREATE);
        }
        return result;
    }
    
    /**
     * Refuses permanent users, records the user's properties, permissions and parent groups, then
     * removes the user. Unlike removeGroup, the rollback runs only when res is true, that is when
     * users_.removeUser succeeded and a later step threw. A failure inside users_.removeUser
     * leaves res false and is rethrown without any restore.
     */
    @Override
    public boolean removeUser(UserTicket userTicket, String userName) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        if (SecuritySystem.getInstance().isUserPermanent(userName)) {
            throw SecurityAssistantException.createCannotDeletePermanentUserException(userName);
        }
        
        Configurator prevUserProperties = users_.getUserProperties(userName);
        BasePermission[] prevUserPermissions = users_.getUserPermissions(userName);
        String[] prevParentGroups = groups_.getParentGroupsOfUser(userName);
        boolean res = false;
        try {
            res = users_.removeUser(userName);
            if (res) {
                // Membership cleanup is skipped when the user belonged to no group.
                if (prevParentGroups.length > 0) {
                    groups_.removeChildUserFromGroups(userName);
                }
                notifyAboutRefreshUser(userName, SecurityUserDataIsChangedEvent.REMOVE);
                notifyAboutUserDataChanged(userTicket, userName, SecurityUserDataIsChangedEvent.REMOVE);
            }
            return res;
        }
        catch (SecurityAssistantException e) {
            if (res) {
                users_.createUser(userName, prevUserProperties);
                users_.setUserPermissions(userName, prevUserPermissions);
                for (int i = 0; i < prevParentGroups.length; i++) {
                    groups_.addUserToGroup(prevParentGroups[i], userName);
                }
            }
            throw e;
        }
    }
    
    /**
     * A user may change their own properties without admin rights; for anyone else checkIssuerUser
     * must pass. The ticket must be non-null here because getUserId() is called on it first. The
     * self test is an exact String.equals. A name that is not a user is treated as a group, and
     * that group's properties are changed instead.
     */
    @Override
    public void addUserProperties(UserTicket userTicket, String userName, Configurator properties) 
            throws SecurityAssistantException 
    {
        if (! userTicket.getUserId().equals(userName)) {
            checkIssuerUser(userTicket);
        }
        
        if (users_.hasUser(userName)) {
            Configurator prevUserProperties = users_.getUserProperties(userName);
            users_.addUserProperties(userName, properties);
            notifyAboutRefreshUser(userName, SecurityUserDataIsChangedEvent.UPDATE_PROPERTIES);
            notifyAboutUserDataChanged(userTicket, userName, SecurityUserDataIsChangedEvent.UPDATE_PROPERTIES, prevUserProperties);
        }
        else {
            Configurator prevGroupProperties = groups_.getGroupProperties(userName);
            groups_.addGroupProperties(userName, properties);
            // The cast selects the String[] overload; a bare null would match both the String[]
            // and BasePermission[] overloads and not compile.
            notifyAboutRefreshGroup(userName, SecurityGroupDataIsChangedEvent.UPDATE_PROPERTIES, (String[]) null);
            notifyAboutGroupDataChanged(userTicket, userName, SecurityGroupDataIsChangedEvent.UPDATE_PROPERTIES, prevGroupProperties);
        }
    }
    
    /**
     * Same self-or-admin rule and user-or-group fallback as addUserProperties, with the permanent
     * flag stripped from the input first. In the group branch the log event carries no previous
     * properties.
     */
    @Override
    public boolean setUserProperties(UserTicket userTicket, String userName, Configurator properties) 
            throws SecurityAssistantException 
    {
        if (! userTicket.getUserId().equals(userName)) {
            checkIssuerUser(userTicket);
        }
        
        if (properties.isPropertySet("permanent")) {
            properties.remove("permanent");
        }
        
        boolean res;
        if (users_.hasUser(userName)) {
            Configurator prevUserProperties = users_.getUserProperties(userName);
            res = users_.setUserProperties(userName, properties);
            if (res) {
                notifyAboutRefreshUser(userName, SecurityUserDataIsChangedEvent.UPDATE_PROPERTIES);
                notifyAboutUserDataChanged(userTicket, userName, SecurityUserDataIsChangedEvent.UPDATE_PROPERTIES, prevUserProperties);
            }
        }
        else {
            res = groups_.setGroupProperties(userName, properties);
            if (res) {
                notifyAboutRefreshGroup(userName, SecurityGroupDataIsChangedEvent.UPDATE_PROPERTIES, (String[]) null);
                notifyAboutGroupDataChanged(userTicket, userName, SecurityGroupDataIsChangedEvent.UPDATE_PROPERTIES);
            }
        }
        return res;
    }
    
    /**
     * @param userName: login/name of user
     */
    @Override
    public Configurator getUserProperties(UserTicket userTicket, String userName) 
            throws SecurityAssistantException 
    {
        // Here a null ticket skips the check entirely, as does reading one's own entry.
        if (userTicket != null && ! userTicket.getUserId().equals(userName)) {
            checkIssuerUser(userTicket);
        }
        
        Configurator userProperties;
        // For users, permanent is computed by SecuritySystem and userName is set from the User
        // record's getName(), on top of the stored properties.
        if (users_.hasUser(userName)) {
            userProperties = users_.getUserProperties(userName);
            userProperties.setPropertyValue("permanent", SecuritySystem.getInstance().isUserPermanent(userName));
            User user = users_.getUser(userName);
            if (user != null) {
                userProperties.setPropertyValue("userName", user.getName());
            }
        }
        else {
            // The group fallback adds only the permanent flag.
            userProperties = groups_.getGroupProperties(userName);
            userProperties.setPropertyValue("permanent", SecuritySystem.getInstance().isGroupPermanent(userName));
        }
        return userProperties;
    }
    
    /**
     * No result is checked, so both events are raised whenever groups_.addToGroup returns
     * normally. Either child array is passed to the events as given.
     */
    @Override
    public void addToGroup(UserTicket userTicket, String groupName, String[] childUserNames, String[] childGroupNames) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        groups_.addToGroup(groupName, childUserNames, childGroupNames);
        notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.ADD_CHILDREN, childUserNames, childGroupNames);
        notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.ADD_CHILDREN, childUserNames, childGroupNames);
    }

    /**
     * Adds existing user to group
     * 
     * @param userName: user login or name
     * @param groupName: group name
     */
    @Override
    public boolean addUserToGroup(UserTicket userTicket, String groupName, String userName) 
            throws SecurityAssistantException 
    {
        // Refresh and log events list this user as the only added child and pass null for child
        // groups.
        checkIssuerUser(userTicket);
        
        boolean result = groups_.addUserToGroup(groupName, userName);
        if (result) {
            notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.ADD_CHILDREN, new String[]{userName}, null);
            notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.ADD_CHILDREN, new String[]{userName}, null);
        }
        return result;
    }
    
    /**
     * Refresh and log events list this group as the only added child and pass null for child
     * users.
     */
    @Override
    public boolean addGroupToGroup(UserTicket userTicket, String groupName, String childGroupName) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        boolean result = groups_.addGroupToGroup(groupName, childGroupName);
        if (result) {
            notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.ADD_CHILDREN, null, new String[]{childGroupName});
            notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.ADD_CHILDREN, null, new String[]{childGroupName});
        }
        return result;
    }
    
    /**
     * Removes user from group
     * 
     * @param userName: user login or name
     * @param groupName: group name
     */
    @Override
    public boolean removeUserFromGroup(UserTicket userTicket, String groupName, String userName) 
            throws SecurityAssistantException 
    {
        // Events name the single removed user and are raised only when groups_.removeUserFromGroup
        // returns true.
        checkIssuerUser(userTicket);
        
        boolean result = groups_.removeUserFromGroup(groupName, userName);
        if (result) {
            notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.REMOVE_CHILDREN, new String[]{userName}, null);
            notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.REMOVE_CHILDREN, new String[]{userName}, null);
        }
        return result;
    }
    
    @Override
    public boolean removeGroupFromGroup(UserTicket userTicket, String groupName, String childGroupName) throws SecurityAssistantException {
        // Events name the single removed child group and are raised only when the collection
        // reports a change.
        checkIssuerUser(userTicket);
        
        boolean result = groups_.removeGroupFromGroup(groupName, childGroupName);
        if (result) {
            notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.REMOVE_CHILDREN, null, new String[]{childGroupName});
            notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.REMOVE_CHILDREN, null, new String[]{childGroupName});
        }
        return result;
    }
    
    /**
     * Removes all users and groups from group
     * 
     * @param groupName: group name
     */
    @Override
    public void removeAllFromGroup(UserTicket userTicket, String groupName) throws SecurityAssistantException {
        // The log event passes null for both child lists, so it does not say which members were
        // removed.
        checkIssuerUser(userTicket);
        
        groups_.removeAllFromGroup(groupName);
        notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.REMOVE_ALL_CHILDREN);
        notifyAboutGroupDataChanged(userTicket, groupName, SecurityGroupDataIsChangedEvent.REMOVE_ALL_CHILDREN, (String[]) null, (String[]) null);
    }
    
    /**
     * Getting a list of users for a given group
     * 
     * @param groupName: group name
     */
    @Override
    public String[] getUsersOfGroup(UserTicket userTicket, String groupName) throws SecurityAssistantException {
        // Membership listings make no checkIssuerUser call; the ticket is ignored and any caller
        // may read.
        return groups_.getUsersOfGroup(groupName);
    }
    
    @Override
    public String[] getUsersOfGroupRecursively(UserTicket userTicket, String groupName) throws SecurityAssistantException {
        // The recursive form leaves the walk through nested groups to GroupsCollection.
        return groups_.getUsersOfGroupRecursively(groupName);
    }
    
    /**
     * Getting a list of groups for a given group
     * 
     * @param groupName: group name
     */
    @Override
    public String[] getGroupsOfGroup(UserTicket userTicket, String groupName) throws SecurityAssistantException {
        return groups_.getGroupsOfGroup(groupName);
    }
    
    @Override
    public String[] getGroupsOfGroupRecursively(UserTicket userTicket, String groupName) throws SecurityAssistantException {
        return groups_.getGroupsOfGroupRecursively(groupName);
    }

    /** 
     * Getting a list of user's groups
     * 
     * @param userName: name of user
     */
    @Override
    public String[] getGroupsOfUser(UserTicket userTicket, String userName) throws SecurityAssistantException {
        // Like the other listings, the ticket is ignored and no admin check is made.
        return groups_.getGroupsOfUser(userName);
    }
    
    @Override
    public String[] getGroupsOfUserRecursively(UserTicket userTicket, String userName) throws SecurityAssistantException {
        return groups_.getGroupsOfUserRecursively(userName);
    }

    /**
     * Returns the reference list of groups for this group
     * @param groupName name of group
     * @return list of groups
     */
    @Override
    public String[] getParentGroupsOfGroup(UserTicket userTicket, String groupName) throws SecurityAssistantException {
        // Unlike the other membership listings, parent-group queries require checkIssuerUser to
        // pass.
        checkIssuerUser(userTicket);
        return groups_.getParentGroupsOfGroup(groupName);
    }
    
    /**
     * Returns the reference list of groups for this group
     * @param groupName name of group
     * @return list of groups
     */
    @Override
    public String[] getParentGroupsOfGroupRecursively(UserTicket userTicket, String groupName) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        return groups_.getParentGroupsOfGroupRecursively(groupName);
    }

    /**
     * Returns every user name with no admin check; doesUserExist and removePermissionsByType rely
     * on it.
     */
    @Override
    public String[] getUsers(UserTicket userTicket) throws SecurityAssistantException {
        return users_.getUserNames();
    }
    
    /**
     * Returns the names of all the groups
     */
    @Override
    public String[] getGroups(UserTicket userTicket) throws SecurityAssistantException {
        return groups_.getGroupNames();
    }
    
    /**
     * Returns true if user defined, else false
     */
    @Override
    public boolean doesUserExist(UserTicket userTicket, String userName) throws SecurityAssistantException {
        // Lists all user names and searches them through isUserInList, so the case-insensitive
        // login setting applies.
        String[] users = getUsers(userTicket);
        return (isUserInList(userName, users));
    }

    /**
     * With case-insensitive logins, "Alice" matches "alice" in the array; otherwise indexOfInArray
     * is used and only an exact match counts. Any index of 0 or more means found.
     */
    public static boolean isUserInList(String userName, String[] users) {
        int i = SecuritySystem.getInstance().isCaseInsensitiveLogins() ? 
            UtilityFunctions.indexOfInStringArrayIgnoreCase(userName, users) : UtilityFunctions.indexOfInArray(userName, users);
        return (i > -1);
    }

    /**
     * The name is registered in the live factory first, then the whole factory is saved through
     * permissionFactoryLoader_. If saving throws BadResourceException, the registration is undone,
     * the error is logged, and it is rethrown as a SecurityAssistantException with the original as
     * cause. The save runs even when the factory is not a PermissionFactory, in which case nothing
     * was registered and nothing is undone.
     */
    @Override
    public void createPermission(UserTicket userTicket, String permName, String permClass) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        IPermissionFactory pf = SecuritySystem.getInstance().getPermissionFactory();
        PermissionFactory factory = null;
        if (pf instanceof PermissionFactory) {
            factory = (PermissionFactory)pf;
            factory.registerPermission(permName, permClass);
        }
        try {
            permissionFactoryLoader_.save(pf);
            notifyAboutRefreshPermission(permName, permClass, SecurityPermissionsDataIsChangedEvent.CREATE);
            notifyAboutPermissionDataChanged(userTicket, permName, permClass, SecurityPermissionsDataIsChangedEvent.CREATE);
        }
        catch (BadResourceException e) {
            if (factory != null) {
                factory.unregisterPermission(permName);
            }
            GlobalSystem.getLogFacility().error().write(e);
            throw (SecurityAssistantException)SecurityAssistantException.createErrorMessage(e.getMessage()).initCause(e);
        }
    }
    
    /**
     * Mirrors createPermission. The class name is looked up before unregistering so that a failed
     * save can register the name again with its old class. Both events pass null as the class.
     */
    @Override
    public void removePermission(UserTicket userTicket, String permName) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        IPermissionFactory pf = SecuritySystem.getInstance().getPermissionFactory();
        PermissionFactory factory = null;
        String permClass = null;
        if (pf instanceof PermissionFactory) {
            factory = (PermissionFactory)pf;
            permClass = factory.getRegisterPermissionClassName(permName);
            factory.unregisterPermission(permName);
        }
        try {
            permissionFactoryLoader_.save(pf);
            notifyAboutRefreshPermission(permName, null, SecurityPermissionsDataIsChangedEvent.REMOVE);
            notifyAboutPermissionDataChanged(userTicket, permName, null, SecurityPermissionsDataIsChangedEvent.REMOVE);
        }
        catch (BadResourceException e) {
            if (factory != null) {
                factory.registerPermission(permName, permClass);
            }
            GlobalSystem.getLogFacility().error().write(e);
            throw (SecurityAssistantException)SecurityAssistantException.createErrorMessage(e.getMessage()).initCause(e);
        }
    }
    
    /**
     * Before dropping the permission info, every user and group loses permissions of that type,
     * and each registered name whose class equals permName is removed through removePermission.
     * That call saves the factory and raises its own events. The info registry is then saved, and
     * one general permissions UPDATE is broadcast. If that save fails, the broadcast is skipped,
     * but the removals already made stay in place.
     */
    @Override
    public void unregisterPermissionInfo(UserTicket userTicket, String permName) throws SecurityAssistantException {
        checkIssuerUser(userTicket);
        
        IPermissionInfoRegistry permissionInfoRegistry = SecuritySystem.getInstance().getPermissionInfoRegistry();
        removePermissionsByType(userTicket, permName);
        permissionInfoRegistry.unregisterPermissionInfo(permName);
        
        try {
            SecuritySystem.getInstance().getPermissionInfosLoader().save(permissionInfoRegistry);
        }
        catch (BadResourceException e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw (SecurityAssistantException)SecurityAssistantException.createErrorMessage(e.getMessage()).initCause(e);
        }
        notifyAboutRefreshPermissions();
    }
    
    /**
     * permType is compared with registered class names, so it is a class name, not a permission
     * name. Users and groups are stripped first, then matching names are removed one at a time,
     * each with its own factory save and events.
     */
    private void removePermissionsByType(UserTicket userTicket, String permType) throws SecurityAssistantException {
        // remove permission from users
        String[] userNames = getUsers(userTicket);
        for (int i = 0; i < userNames.length; i++) {
            users_.removeUserPermissionsByType(userNames[i], permType);
        }
        // remove permission from groups
        String[] groupNames = getGroups(userTicket);
        for (int i = 0; i < groupNames.length; i++) {
            groups_.removeGroupPermissionsByType(groupNames[i], permType);
        }
        
        IPermissionFactory pf = SecuritySystem.getInstance().getPermissionFactory();
        if (pf instanceof PermissionFactory) {
            PermissionFactory factory = (PermissionFactory)pf;
            // permNames is a snapshot taken before the loop, so the removals made inside it do not
            // change what is iterated.
            String[] permNames = getAllPermissionNames(userTicket);
            for (int i = 0; i < permNames.length; i++) {
                if (factory.getRegisterPermissionClassName(permNames[i]).equals(permType)) {
                    removePermission(userTicket, permNames[i]);
                }
            }
        }
    }
    
    @Override
    public void refreshAll() throws SecurityAssistantException {
        // Reload order is permissions, users, groups. An exception from users or groups is logged
        // and the remaining step is skipped, yet the all-data event is raised regardless.
        try {
            refreshPermissions();
            users_.loadUsers();
            groups_.loadGroups();
        }
        catch (SecurityAssistantException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        notifyAboutRefreshAll();
    }
    
    /**
     * Ticket-less broadcast telling listeners that all security data changed.
     */
    protected void notifyAboutRefreshAll() {
        SecuritySystem.getInstance().fireSecurityDataChanged(new SecurityAllDataIsChangedEvent());
    }
    
    /**
     * Works only with a PermissionFactory. It records name to class from the current factory,
     * reloads through permissionFactoryLoader_, and diffs the two maps by name. Names only in the
     * new map raise CREATE and names only in the old map raise REMOVE, each as both a refresh and
     * a log event. Example: old {read, write}, new {write, export} gives CREATE export and REMOVE
     * read. A name whose class changes raises nothing.
     */
    @Override
    public void refreshPermissions() throws SecurityAssistantException {
        IPermissionFactory pf = SecuritySystem.getInstance().getPermissionFactory();
        PermissionFactory factory = null;
        if (pf instanceof PermissionFactory) {
            factory = (PermissionFactory)pf;
            String[] prevPermNames =  factory.getRegisteredPermissionNames();
            Map prevFactoryMap = new HashMap();
            for (int i = 0; i < prevPermNames.length; i++) {
                prevFactoryMap.put(prevPermNames[i], factory.getRegisterPermissionClassName(prevPermNames[i]));
            }
            
            try {
                // If loading or the cast throws, the error is logged and factory still refers to
                // the old instance. The diff then finds no change and no per-permission or UPDATE
                // events are raised.
                pf = permissionFactoryLoader_.load();
                factory = (PermissionFactory)pf;
                // The general UPDATE is raised before the per-name CREATE and REMOVE events that
                // follow.
                notifyAboutRefreshPermissions();
            }
            catch (Exception e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
            String[] permNames =  factory.getRegisteredPermissionNames();
            Map factoryMap = new HashMap();
            for (int i = 0; i < permNames.length; i++) {
                factoryMap.put(permNames[i], factory.getRegisterPermissionClassName(permNames[i]));
            }
            
            // reason codes: 0 - permission added, -1 - permission removed
            UserTicket userTicket =  GlobalSystem.getUserTicket();
            // Names found in both maps are removed from prevFactoryMap here, so after this loop it
            // holds only names that vanished.
            for (Iterator iter = factoryMap.keySet().iterator(); iter.hasNext();) {
                Object key = iter.next();
                if (! prevFactoryMap.containsKey(key)) {
                    notifyAboutRefreshPermission(key.toString(), factoryMap.get(key).toString(),
                        SecurityPermissionsDataIsChangedEvent.CREATE);
                    notifyAboutPermissionDataChanged(userTicket, key.toString(), factoryMap.get(key).toString(),
                        SecurityPermissionsDataIsChangedEvent.CREATE);
                }
                else {
                    prevFactoryMap.remove(key);
                }
            }
            // Removals report the class the name had before the reload, taken from the old map.
            for (Iterator iter = prevFactoryMap.keySet().iterator(); iter.hasNext();) {
                Object key = iter.next();
                notifyAboutRefreshPermission(key.toString(), prevFactoryMap.get(key).toString(),
                    SecurityPermissionsDataIsChangedEvent.REMOVE);
                notifyAboutPermissionDataChanged(userTicket, key.toString(), prevFactoryMap.get(key).toString(),
                    SecurityPermissionsDataIsChangedEvent.REMOVE);
            }
        }
    }
    
    /**
     * UPDATE with no permission name tells listeners the permission set as a whole changed.
     */
    protected void notifyAboutRefreshPermissions() {
        SecuritySystem.getInstance().fireSecurityDataChanged(new SecurityPermissionsDataIsChangedEvent(null, 
                SecurityPermissionsDataIsChangedEvent.UPDATE));
    }
    
    /**
     * Refresh events are built with a null ticket; notifyAboutPermissionDataChanged builds the log
     * variant with the acting ticket.
     */
    protected void notifyAboutRefreshPermission(String permName, String permClass, int reason) {
        SecuritySystem.getInstance().fireSecurityDataChanged(new SecurityPermissionsDataIsChangedEvent(null, reason,
            permName, permClass));
    }
    
    /**
     * Load errors are logged, not thrown, and the users event is still raised.
     */
    @Override
    public void refreshUsers() throws SecurityAssistantException {
        try {
            users_.loadUsers();
        }
        catch (SecurityAssistantException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        notifyAboutRefreshUsers();
    }
    
    protected void notifyAboutRefreshUsers() {
        SecuritySystem.getInstance().fireSecurityDataChanged(new SecurityUsersDataIsChangedEvent());
    }
    
    /**
     * Reloads one user and always sends FULL_UPDATE, even when loading failed and only the error
     * was logged.
     */
    @Override
    public void refreshUser(String userName) throws SecurityAssistantException {
        try {
            users_.loadUser(userName);
        }
        catch (SecurityAssistantException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        notifyAboutRefreshUser(userName, SecurityUserDataIsChangedEvent.FULL_UPDATE);
    }
    
    /**
     * The cast selects the String[] overload; a bare null would be ambiguous between it and the
     * BasePermission[] overload.
     */
    protected void notifyAboutRefreshUser(String userName, int reason) {
        notifyAboutRefreshUser(userName, reason, (String[])null);
    }
    
    /**
     * Reduces permissions to their names in the same order, so the refresh event carries names
     * only.
     */
    protected void notifyAboutRefreshUser(String userName, int reason, BasePermission[] permissions) {
        String[] permissionNames = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            permissionNames[i] = permissions[i].getName();
        }
        notifyAboutRefreshUser(userName, reason, permissionNames);
    }
    
    /**
     * All user refresh overloads end here; the event carries no ticket.
     */
    protected void notifyAboutRefreshUser(String userName, int reason, String[] permissionNames) {
        SecuritySystem.getInstance().fireSecurityDataChanged(new SecurityUserDataIsChangedEvent(userName, reason, permissionNames));
    }
    
// Methods for Admin Logging;
    protected void notifyAboutUserDataChanged(UserTicket userTicket, String userName, int reason) {
        // Log events go through fireLogSecurityDataChanged and carry the acting ticket, unlike the
        // refresh events sent through fireSecurityDataChanged.
        SecuritySystem.getInstance().fireLogSecurityDataChanged(new SecurityUserDataIsChangedEvent(userTicket, userName, reason));
    }
    
    /**
     * Variant carrying the properties as they were before the change, as passed by the property
     * setters.
     */
    protected void notifyAboutUserDataChanged(UserTicket userTicket, String userName, int reason,
                                        Configurator property)
    {
        SecuritySystem.getInstance().fireLogSecurityDataChanged(new SecurityUserDataIsChangedEvent(userTicket,
            userName, reason, property));
    }
    
    /**
     * Variant carrying the permission objects that were added, replaced or removed.
     */
    protected void notifyAboutUserDataChanged(UserTicket userTicket, String userName, int reason,
                                        BasePermission[] perms)
    {
        SecuritySystem.getInstance().fireLogSecurityDataChanged(new SecurityUserDataIsChangedEvent(userTicket,
            userName, reason, perms));
    }
    
    /**
     * Group log event without details, used for create, remove and some property updates.
     */
    protected void notifyAboutGroupDataChanged(UserTicket userTicket, String groupName, int reason) {
        SecuritySystem.getInstance().fireLogSecurityDataChanged(new SecurityGroupDataIsChangedEvent(userTicket, groupName, reason));
    }
    
    /**
     * Variant carrying the group permissions that were added, replaced or removed.
     */
    protected void notifyAboutGroupDataChanged(UserTicket userTicket, String groupName, int reason,
                                        BasePermission[] perms)
    {
        SecuritySystem.getInstance().fireLogSecurityDataChanged(new SecurityGroupDataIsChangedEvent(userTicket,
            groupName, reason, perms));
    }

    /**
     * Variant carrying the group's properties from before the change.
     */
    protected void notifyAboutGroupDataChanged(UserTicket userTicket, String groupName, int reason,
                                         Configurator property)
    {
        SecuritySystem.getInstance().fireLogSecurityDataChanged(new SecurityGroupDataIsChangedEvent(userTicket,
            groupName, reason, property));
    }
    
    /**
     * Carries the child user and group names; either array may be null when only one kind changed
     * or none is listed.
     */
    protected void notifyAboutGroupDataChanged(UserTicket userTicket, String groupName, int reason,
                                         String[] users, String[] groups)
    {
        SecuritySystem.getInstance().fireLogSecurityDataChanged(new SecurityGroupDataIsChangedEvent(userTicket,
            groupName, reason, users, groups));
    }
    
    /**
     * The parameter order differs from the event constructor, which takes reason before the names.
     */
    protected void notifyAboutPermissionDataChanged(UserTicket userTicket, String permName,
                                        String className, int reason)
    {
        SecuritySystem.getInstance().fireLogSecurityDataChanged(new SecurityPermissionsDataIsChangedEvent(userTicket,
            reason, permName, className));
    }
// Methods for Admin Logging.
    
    @Override
    public void refreshGroups() throws SecurityAssistantException {
        // Load errors are logged, not thrown, and the groups event is still raised.
        try {
            groups_.loadGroups();
        }
        catch (SecurityAssistantException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        notifyAboutRefreshGroups();
    }
    
    protected void notifyAboutRefreshGroups() {
        SecuritySystem.getInstance().fireSecurityDataChanged(new SecurityGroupsDataIsChangedEvent());
    }
    
    /**
     * Reloads one group and always sends FULL_UPDATE, which notifyAboutRefreshGroup does not pass
     * on to members.
     */
    @Override
    public void refreshGroup(String groupName) throws SecurityAssistantException {
        try {
            groups_.loadGroup(groupName);
        }
        catch (SecurityAssistantException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.FULL_UPDATE);
    }
    
    /**
     * The cast picks the String[] overload for the same reason as in notifyAboutRefreshUser.
     */
    protected void notifyAboutRefreshGroup(String groupName, int reason) {
        notifyAboutRefreshGroup(groupName, reason, (String[])null);
    }
    
    protected void notifyAboutRefreshGroup(String groupName, int reason, BasePermission[] permissions) {
        String[] permissionNames = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            permissionNames[i] = permissions[i].getName();
        }
        notifyAboutRefreshGroup(groupName, reason, permissionNames);
    }
    
    /**
     * When the reason is one of the three permission codes, the change is then pushed down the
     * hierarchy by notifyUsersAboutRefreshGroupPermissions. For any other reason only this group
     * is notified.
     */
    protected void notifyAboutRefreshGroup(String groupName, int reason, String[] permissionNames) {
        SecuritySystem.getInstance().fireSecurityDataChanged(new SecurityGroupDataIsChangedEvent(groupName, reason, permissionNames));
        // permission changes (add, edit, remove) are propagated to members
        if (reason == SecurityGroupDataIsChangedEvent.ADD_PERMISSIONS
            || reason == SecurityGroupDataIsChangedEvent.SET_PERMISSIONS
            || reason == SecurityGroupDataIsChangedEvent.REMOVE_PERMISSIONS) 
        {
            notifyUsersAboutRefreshGroupPermissions(groupName, reason, permissionNames);
        }
    }
    
    /**
     * Membership refresh events are raised for this group only and are not passed on to members.
     */
    protected void notifyAboutRefreshGroup(String groupName, int reason, String[] users, String[] groups) {
        SecuritySystem.getInstance().fireSecurityDataChanged(new SecurityGroupDataIsChangedEvent(null, groupName, reason, users, groups));
    }
    
    /**
     * Maps the group reason onto the matching user reason, or 0 when none matches. Direct child
     * groups are then notified with the group code, and each of them passes it further down
     * through notifyAboutRefreshGroup. Direct users get the user code. Example: ADD_PERMISSIONS on
     * a group holding group G2 and user u1 gives a group event for G2 and its children, and a user
     * ADD_PERMISSIONS event for u1.
     */
    public void notifyUsersAboutRefreshGroupPermissions(String groupName, int reason, String[] permissionNames) {
        int userReason = 0;
        if (reason == SecurityGroupDataIsChangedEvent.ADD_PERMISSIONS) {
            userReason = SecurityUserDataIsChangedEvent.ADD_PERMISSIONS;
        }
        else if (reason == SecurityGroupDataIsChangedEvent.SET_PERMISSIONS) {
            userReason = SecurityUserDataIsChangedEvent.SET_PERMISSIONS;
        }
        else if (reason == SecurityGroupDataIsChangedEvent.REMOVE_PERMISSIONS) {
            userReason = SecurityUserDataIsChangedEvent.REMOVE_PERMISSIONS;
        }
        
        // The ticket from GlobalSystem is only handed to the listing methods, which in this class
        // ignore it.
        UserTicket userTicket = GlobalSystem.getUserTicket();
        
        String[] groups = EmptyArrays.STRING_ARRAY;
        try {
            // Listing errors are swallowed so notification continues with an empty list rather
            // than aborting the caller's change.
            groups = getGroupsOfGroup(userTicket, groupName);
        }
        catch (SecurityAssistantException e) {
        }
        for (int i = 0; i < groups.length; i++) {
            notifyAboutRefreshGroup(groups[i], reason, permissionNames);
        }
        
        String[] users = EmptyArrays.STRING_ARRAY;
        try {
            users = getUsersOfGroup(userTicket, groupName);
        }
        catch (SecurityAssistantException e) {
        }
        for (int i = 0; i < users.length; i++) {
            notifyAboutRefreshUser(users[i], userReason, permissionNames);
        }
    }
    
    /**
     * Same steps as refreshUser: the whole user record is reloaded and FULL_UPDATE is sent rather
     * than a permission-specific code.
     */
    @Override
    public void refreshUserPermissions(String userName) throws SecurityAssistantException {
        try {
            users_.loadUser(userName);
        }
        catch (SecurityAssistantException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        notifyAboutRefreshUser(userName, SecurityUserDataIsChangedEvent.FULL_UPDATE);
    }
    
    /**
     * Same steps as refreshGroup, so members receive no permission event from this call.
     */
    @Override
    public void refreshGroupPermissions(String groupName) throws SecurityAssistantException {
        try {
            groups_.loadGroup(groupName);
        }
        catch (SecurityAssistantException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        notifyAboutRefreshGroup(groupName, SecurityGroupDataIsChangedEvent.FULL_UPDATE);
    }
    
    /**
     * Delegates to SecurityUtilities; no admin check is made here.
     */
    @Override
    public String findDefaultResourceInUserProfile(UserTicket userTicket, String base, boolean tempProfile)
            throws SecurityAssistantException 
    {
        return SecurityUtilities.findDefaultResourceInUserProfileImpl(userTicket, base, tempProfile);
    }
    
    /**
     * Delegates to SecurityUtilities without an admin check; BadResourceException from saving
     * reaches the caller unchanged.
     */
    @Override
    public String savePersonalResourceIfChanged(UserTicket userTicket, String processType,
            String base, String value) throws BadResourceException, SecurityAssistantException
    {
        return SecurityUtilities.savePersonalResourceIfChangedImpl(userTicket, processType, 
            base, value);
    }
    
    /**
     * A null ticket passes without any check, which is how internal callers such as getPermissions
     * skip it. Otherwise the ticket's user id must be among all users reachable under
     * "administrators", among all groups reachable under it, or be "administrators" itself. Both
     * lists are recomputed on every call, and List.contains means exact String equality. Failure
     * throws a SecurityAssistantException built from the user id.
     */
    protected void checkIssuerUser(UserTicket userTicket) throws SecurityAssistantException {
        if (userTicket == null) {
            return;
        }
        
        String[] admins = groups_.getUsersOfGroupRecursively("administrators");
        String[] adminGroups = groups_.getGroupsOfGroupRecursively("administrators");
        if (! (Arrays.asList(admins).contains(userTicket.getUserId()) || 
               Arrays.asList(adminGroups).contains(userTicket.getUserId()) || 
               userTicket.getUserId().equals("administrators"))) 
        {
            throw new SecurityAssistantException(userTicket.getUserId());
        }
    }
    
    /**
     * Checks length first, then counts letters and digits with Character.isLetter and isDigit, so
     * letters and digits outside ASCII count too. Example with minimum length 8, 2 letters and 1
     * digit: "abcdefgh" passes length, has 0 digits and fails with "at least 1 numeric
     * character."; "1234567a" fails with "at least 2 alphabetic characters.". The ticket is only
     * read when throwing.
     */
    @Override
    public void checkPassword(UserTicket userTicket, String newPassword) throws SecurityAssistantException {
        int minLen = SecuritySystem.getInstance().getPasswordMinLength();
        if (newPassword.length() < minLen) {
            throw new SecurityAssistantException(userTicket.getUserId(), 
                "The new password should be at least " + minLen + " characters in length.", false);
        }
        
        int minAlphaCount = SecuritySystem.getInstance().getPasswordMinAlphabeticCharacters();
        int alphaCount = 0;
        for (int i = 0; i < newPassword.length(); i++) {
            if (Character.isLetter(newPassword.charAt(i))) {
                alphaCount++;
            }
        }
        int minDigitCount = SecuritySystem.getInstance().getPasswordMinNumericCharacters();
        int digitCount = 0;
        for (int i = 0; i < newPassword.length(); i++) {
            if (Character.isDigit(newPassword.charAt(i))) {
                digitCount++;
            }
        }
        // When both counts fall short, a single message names both minima. The plural "s" is added
        // only when a minimum exceeds 1.
        if (alphaCount < minAlphaCount && digitCount < minDigitCount) {
            throw new SecurityAssistantException(userTicket.getUserId(), 
                "The new password should contain at least " + minAlphaCount
                + " alphabetic character" + (minAlphaCount > 1 ? "s" : "")
                + " and " + minDigitCount + " numeric character"
                + (minDigitCount > 1 ? "s" : "") + ".", false);
        }
        else if (alphaCount < minAlphaCount) {
            throw new SecurityAssistantException(userTicket.getUserId(), 
                "The new password should contain at least " + minAlphaCount
                + " alphabetic character" + (minAlphaCount > 1 ? "s" : "")
                + ".", false);
        }
        else if (digitCount < minDigitCount) {
            throw new SecurityAssistantException(userTicket.getUserId(), 
                "The new password should contain at least " + minDigitCount + " numeric character"
                + (minDigitCount > 1 ? "s" : "") + ".", false);
        }
    }
    
    @Override
    public String getAdminEventBrokerName() {
        // Returns null unless the topic provider is the ES one. In that case the topic connection
        // is cast to ESTopicConnection to read its event broker's name.
        return (GlobalSystem.isTopicProviderES()) ? 
            ((ESTopicConnection)GlobalSystem.getTopicConnection()).getEventBroker().getName()
                : null;
    }
    
    @Override
    public void uninitialize() {
        // Empties both in-memory collections without raising events; later calls see no users or
        // groups until the collections are loaded again.
        users_.clear();
        groups_.clear();
    }
}
