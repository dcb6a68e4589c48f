/*
 * Holds an in-memory map from group name to Group and answers membership and permission questions
 * over the nesting graph formed by the groups' child lists. Subclasses supply createGroupInstance
 * to build or load a Group. The constructor runs loadGroups, so "administrators" exists from the
 * start. Most per-group calls look the name up and delegate to that Group; for unknown names they
 * do nothing or return false or an empty value. Recursive queries walk children downwards or scan
 * all groups for parents upwards, and keep visited sets so a cycle in the nesting ends.
 */
package com.zalrizo.security.assistant;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.PermissionUtilityFunctions;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class GroupsCollection { 

    /**
     * Keys are group names as passed to createGroup or loadGroup, and values are Group objects;
     * the map is raw, so every read casts.
     */
    protected HashMap groups_;

    /**
     * loadGroups runs here, before any subclass constructor body. An override of it, or
     * createGroupInstance, must not rely on subclass fields set in that constructor.
     */
    public GroupsCollection() throws SecurityAssistantException {
        groups_ = new HashMap();
        loadGroups();
    }

    /**
     * Adds "administrators" only when it is absent, so a later call keeps the existing group and
     * does not replace it.
     */
    public void loadGroups() throws SecurityAssistantException {
        if (!groups_.containsKey("administrators")) {
            groups_.put("administrators",
                    createGroupInstance("administrators", new Configurator()));
        }
    } 

    /**
     * When the name is taken, this returns false, keeps the existing group and ignores groupInfo.
     */
    public boolean createGroup(String sGroupName, Configurator groupInfo)
            throws SecurityAssistantException {
        boolean bCreated = false;
        if (!groups_.containsKey(sGroupName)) {
            Group group = createGroupInstance(sGroupName, groupInfo);
            groups_.put(sGroupName, group);
            bCreated = true;
        }
        return bCreated;
    } 

    protected abstract Group createGroupInstance(String sGroupName, Configurator groupInfo) throws SecurityAssistantException;

    protected abstract Group createGroupInstance(String sGroupName) throws SecurityAssistantException; 

    /**
     * Unlike createGroup, this replaces any group already mapped under the name.
     */
    public void loadGroup(String sGroupName) throws SecurityAssistantException {
        Group group = createGroupInstance(sGroupName);
        groups_.put(sGroupName, group);
    } 

    /**
     * Storage is removed before the map entry. If removeStorage throws, the group stays mapped and
     * the exception propagates; an unknown name returns false.
     */
    public boolean removeGroup(String sGroupName)
            throws SecurityAssistantException {
        boolean bRemoved = false;
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            try {
                group.removeStorage();
                groups_.remove(sGroupName);
                bRemoved = true;
            }
            catch (SecurityAssistantException ex) {
                groups_.put(sGroupName, group);
                throw ex;
            }
        }
        return bRemoved;
    } 

    public boolean setGroupProperties(String sGroupName, Configurator cfgProperties)
            throws SecurityAssistantException {
        boolean bSet = false;
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            group.setProperties(cfgProperties);
            bSet = true;
        }
        return bSet;
    }

    public void addGroupProperties(String sGroupName, Configurator cfgProperties)
            throws SecurityAssistantException {
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            group.addProperties(cfgProperties);
        }
    } 

    /**
     * An unknown name yields a new, empty Configurator rather than null.
     */
    public Configurator getGroupProperties(String sGroupName) {
        Configurator groupInfo = new Configurator();
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            groupInfo = group.getProperties();
        }
        return groupInfo;
    }

    public BasePermission[] getGroupPermissions(String sGroupName) {
        BasePermission[] permissions = new BasePermission[0];
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            permissions = group.getPermissions();
        }
        return permissions;
    } 

    public void setGroupPermissions(String sGroupName,
                            BasePermission[] permissions)
            throws SecurityAssistantException {
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            group.setPermissions(permissions);
        }
    } 

    public void setGroupPermission(String sGroupName, BasePermission permission)
            throws SecurityAssistantException {
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            group.setPermission(permission);
        }
    }

    public boolean addGroupPermission(String sGroupName, BasePermission permission)
            throws SecurityAssistantException {
        boolean bAdded = false;
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            bAdded = group.addPermission(permission);
        }
        return bAdded;
    }

    public boolean removeGroupPermission(String sGroupName, BasePermission permission)
            throws SecurityAssistantException {
        boolean bRemoved = false;
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            bRemoved = group.removePermission(permission);
        }
        return bRemoved;
    }

    /**
     * Matches the fully qualified runtime class name exactly, so subclasses of the named type are
     * not removed. The loop runs over an array read once before any removal.
     */
    public void removeGroupPermissionsByType(String sGroupName, String sClassName)
            throws SecurityAssistantException {
        BasePermission[] permissions = getGroupPermissions(sGroupName);
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].getClass().getName().equals(sClassName)) {
                removeGroupPermission(sGroupName, permissions[i]);
            }
        }
    }

 
    /**
     * The order follows HashMap iteration and is not fixed.
     */
    public String[] getGroupNames() {
        String[] sGroups_ = new String[groups_.size()];
        Iterator vi = groups_.keySet().iterator();
        int i = 0;
        while (vi.hasNext()) {
            sGroups_[i++] = (String) vi.next();
        }

        return sGroups_;
    } 

    public Group getGroup(String sGroupName) {
        return (Group) groups_.get(sGroupName);
    }

    public void addToGroup(String sGroupName, String[] users, String[] groups)
            throws SecurityAssistantException {
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            group.addChilds(users, groups);
        }
    } 

    public boolean addUserToGroup(String sGroupName, String usersId)
            throws SecurityAssistantException {
        boolean bAdded = false;
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            bAdded = group.addChildUser(usersId);
        }
        return bAdded;
    }

    public boolean addGroupToGroup(String sGroupName, String sGroupId)
            throws SecurityAssistantException {
        boolean bAdded = false;
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            bAdded = group.addChildGroup(sGroupId);
        }
        return bAdded;
    }

    public boolean removeUserFromGroup(String sGroupName, String usersId)
            throws SecurityAssistantException {
        boolean bRemoved = false;
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            bRemoved = group.removeChildUser(usersId);
        }
        return bRemoved;
    }

    public boolean removeGroupFromGroup(String sGroupName, String sGroupId)
            throws SecurityAssistantException {
        boolean bRemoved = false;
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            bRemoved = group.removeChildGroup(sGroupId);
        }
        return bRemoved;
    }

    public void removeAllFromGroup(String sGroupName)
            throws SecurityAssistantException {
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            group.removeAllChilds();
        }
    } 

    public String[] getUsersOfGroup(String sGroupName) {
        String[] usersIds = new String[0];
        Group group = (Group) groups_.get(sGroupName);
        if (group != null) {
            usersIds = group.getChildUsers();
        }
        return usersIds;
    }

    public String[] getGroupsOfGroup(String sGroupName) {
        String[] groupIds = new String[0];
        Group group = getGroup(sGroupName);
        if (group != null) {
            groupIds = group.getChildGroups();
        }
        return groupIds;
    }

    /**
     * Counts direct membership only; nested groups are not followed. The local array hides the
     * field groups_.
     */
    public String[] getGroupsOfUser(String usersId) {
        String[] groups_ = getGroupNames();
        ArrayList union = new ArrayList();
        for (int i = 0; i < groups_.length; i++) {
            Group group = getGroup(groups_[i]);
            if (group != null &&
                AdminAssistant.isUserInList(usersId, group.getChildUsers())) {
                union.add(groups_[i]);
            }
        }
        return (String[]) union.toArray(new String[0]);
    }

    /**
     * Starts from the groups that list the user directly, then adds every ancestor of each. A user
     * in A, with A inside B and B inside C, gives A, B and C in no fixed order.
     */
    public String[] getGroupsOfUserRecursively(String usersId) {
        // use a set to collect the values from all parent groups to collect each
        // group only once

        Set groups_ = new HashSet();

        String[] toplevelGroups = getGroupsOfUser(usersId);
        for (int i = 0; i < toplevelGroups.length; i++) {
            groups_.add(toplevelGroups[i]);
            collectParentGroupsOfGroupRecursively(toplevelGroups[i], groups_);
        }

        return (String[]) groups_.toArray(new String[groups_.size()]);
    }

    /**
     * The contains check before recursing stops a cycle, because a group already collected is
     * neither added nor climbed again. Each level scans all groups.
     */
    public void collectParentGroupsOfGroupRecursively(String sGroupName,
            Set<String> collection) {
        String[] parentGroups = getParentGroupsOfGroup(sGroupName);
        for (int i = 0; i < parentGroups.length; i++) {
            if (!collection.contains(parentGroups[i])) {
                collection.add(parentGroups[i]);
                collectParentGroupsOfGroupRecursively(parentGroups[i], collection);
            }
        }
    }

    /**
     * Searches nested child groups depth-first, each group at most once, so a cycle in group
     * nesting ends.
     */
    protected boolean userIsPresentInGroup(String usersId, String groupId) {
        return userIsPresentInGroup(usersId, groupId, new HashSet());
    }

    /**
     * visitedGroups.add returns false for a group seen before, which ends that branch; an unknown
     * id also gives false.
     */
    private boolean userIsPresentInGroup(String usersId, String groupId, Set visitedGroups) {
        Group group = getGroup(groupId);

        if (group != null && visitedGroups.add(groupId)) {
            if (AdminAssistant.isUserInList(usersId, group.getChildUsers())) {
                return true;
            }
            else {
                String[] childGroups = group.getChildGroups();
                for (int i = 0; i < childGroups.length; i++) {
                    if (userIsPresentInGroup(usersId, childGroups[i], visitedGroups)) {
                        return true;
                    }
                }
            }
        }
        return false;
    } 

    /**
     * Resolves from the user's direct groups upwards through their parent groups. The map is keyed
     * by permission class name, so each class appears once in the result.
     */
    public BasePermission[] getUserPermissions(String usersId) {
        // The HashMap is used to collect the permissions of the groups of the user
        // class name  => permission
        HashMap permissions = new HashMap();
        ArrayList processedGroups = new ArrayList();

        String[] groups_ = getGroupsOfUser(usersId);
        resolvePermissionsRecursively(groups_, permissions, processedGroups);

        return (BasePermission[]) permissions.values().toArray(new BasePermission[0]);
    } 

    /**
     * Runs the same resolution as getUserPermissions, but starts from one group instead of a
     * user's groups.
     */
    public BasePermission[] getGroupPermissionsRecursivelyByGroup(String groupId) {
        // The HashMap is used to collect the permissions of the group and its parents
        // class name  => permission
        HashMap permissions = new HashMap();
        ArrayList processedGroups = new ArrayList();

        String[] groups_ = new String[] { groupId };
        resolvePermissionsRecursively(groups_, permissions, processedGroups);

        return (BasePermission[]) permissions.values().toArray(new BasePermission[0]);
    } 

    protected void resolvePermissionsRecursively(String[] sGroupNames,
                                                 HashMap permissions,
                                                 ArrayList processedGroups) {
        resolvePermissionsRecursively(sGroupNames, permissions, processedGroups, new HashSet());
    }

    /**
     * Each call merges the permissions of this level's unprocessed groups into one map, passes
     * them to supplementPermissions, then climbs to the parents of each name. With A inside P and
     * P inside A, level [A] merges A and marks it climbed, and level [P] merges P. The next level
     * [A] skips the merge because A was processed, and stops because A was already climbed.
     */
    private void resolvePermissionsRecursively(String[] sGroupNames, HashMap permissions,
                                               ArrayList processedGroups, Set ascendedGroups) {
        // The HashMap is used to collect the permissions directly defined in
        // all the groups.
        // class name  => permission
        HashMap allPermissions = null;

        // With each of the groups process permissions and then process parent groups
        for (int i = 0; i < sGroupNames.length; i++) {
            Group group = getGroup(sGroupNames[i]);
            // processedGroups holds Group objects, not names, so a group reached by two paths adds
            // its own permissions only once, at the first level where it appears.
            if (group != null && !processedGroups.contains(group)) {
                if (allPermissions == null) {
                    allPermissions = new HashMap();
                }
                PermissionUtilityFunctions.mergePermissions(allPermissions, 
                               group.getPermissions());
                processedGroups.add(group);
            }
        }

        // A null map means no known, unprocessed group was found at this level; nothing is
        // supplemented, but parents are still visited.
        if (allPermissions != null && !allPermissions.isEmpty()) {
            BasePermission[] newPermissions = new BasePermission[allPermissions.size()];
            allPermissions.values().toArray(newPermissions);

            PermissionUtilityFunctions.supplementPermissions(permissions, newPermissions);
        }

        // Ancestors of each group are visited once, so a cycle of groups ends; each
        // call to getParentGroupsOfGroup scans all groups.
        for (int i = 0; i < sGroupNames.length; i++) {
            if (ascendedGroups.add(sGroupNames[i])) {
                resolvePermissionsRecursively(getParentGroupsOfGroup(sGroupNames[i]),
                                              permissions, processedGroups, ascendedGroups);
            }
        }
    }

    /**
     * The set removes duplicates, and each sub group is searched at most once, so a cycle of
     * groups ends.
     */
    public String[] getUsersOfGroupRecursively(String sGroupName) {
        // use a set to collect the values from all sub groups to collect each
        // user only once
        Set usersSet = new HashSet();
        collectUsersOfGroupRecursively(sGroupName, usersSet, new HashSet());

        return (String[]) usersSet.toArray(new String[usersSet.size()]);
    }

    private void collectUsersOfGroupRecursively(String sGroupName, Set usersSet,
            Set visitedGroups) {
        Group group = getGroup(sGroupName);
        if (group != null && visitedGroups.add(sGroupName)) {
            UtilityFunctions.addAll(usersSet, group.getChildUsers());
            // getGroupsOfGroup returns the same child list that getChildGroups just read.
            String[] subGroups = getGroupsOfGroup(sGroupName);
            for (int i = 0; i < subGroups.length; i++) {
                collectUsersOfGroupRecursively(subGroups[i], usersSet, visitedGroups);
            }
        }
    }

    /**
     * Collects descendants only; the start group appears in the result only if one of its
     * descendants nests it again.
     */
    public String[] getGroupsOfGroupRecursively(String sGroupName) {
        // use a set to collect the values from all sub groups to collect each
        // group only once
        Set groupsSet = new HashSet();
        collectGroupsOfGroupRecursively(sGroupName, groupsSet, new HashSet());

        return (String[]) groupsSet.toArray(new String[groupsSet.size()]);
    }

    private void collectGroupsOfGroupRecursively(String sGroupName, Set groupsSet,
            Set visitedGroups) {
        Group group = getGroup(sGroupName);
        if (group != null && visitedGroups.add(sGroupName)) {
            UtilityFunctions.addAll(groupsSet, group.getChildGroups());
            String[] subGroups = getGroupsOfGroup(sGroupName);
            for (int i = 0; i < subGroups.length; i++) {
                collectGroupsOfGroupRecursively(subGroups[i], groupsSet, visitedGroups);
            }
        }
    } 

    /**
     * Each group's removeChildUser saves even when the user is missing from a non-empty list. If
     * one save throws, the loop stops and the groups already handled keep their change.
     */
    public void removeChildUserFromGroups(String usersId)
            throws SecurityAssistantException {
        // remove user from all groups
        for (Iterator vi = groups_.values().iterator(); vi.hasNext();) {
            Group group = (Group) vi.next();
            group.removeChildUser(usersId);
        }
    }

    /**
     * removeChildGroup saves only groups whose list actually shrinks. A failure stops the loop,
     * and the groups before it keep their change.
     */
    public void removeChildGroupFromGroups(String sGroupName)
            throws SecurityAssistantException {
        // remove group from all groups
        for (Iterator vi = groups_.values().iterator(); vi.hasNext();) {
            Group group = (Group) vi.next();
            group.removeChildGroup(sGroupName);
        }
    }

    /**
     * Uses exact string equality, while getGroupsOfUser uses AdminAssistant.isUserInList; names
     * come from getName, not the map key, and the break adds each group once.
     */
    public String[] getParentGroupsOfUser(String usersId) {
        ArrayList parentGroups = new ArrayList();
        // search all groups
        for (Iterator vi = groups_.values().iterator(); vi.hasNext();) {
            Group group = (Group) vi.next();
            String[] childUserList = group.getChildUsers();
            for (int i = 0; i < childUserList.length; i++) {
                if (childUserList[i].equals(usersId)) {
                    parentGroups.add(group.getName());
                    break;
                }
            }
        }
        return (String[]) parentGroups.toArray(new String[0]);
    }

    /**
     * Scans every group, so each call costs the total length of all child group lists.
     */
    public String[] getParentGroupsOfGroup(String groupId) {
        ArrayList parentGroups = new ArrayList();
        // search all groups
        for (Iterator vi = groups_.values().iterator(); vi.hasNext();) {
            Group group = (Group) vi.next();
            String[] childGroupList = group.getChildGroups();
            for (int i = 0; i < childGroupList.length; i++) {
                if (childGroupList[i].equals(groupId)) {
                    parentGroups.add(group.getName());
                    break;
                }
            }
        }
        return (String[]) parentGroups.toArray(new String[0]);
    }

    /**
     * Works like getGroupsOfUserRecursively but starts from a group. The group itself is included
     * only if a cycle makes it its own ancestor.
     */
    public String[] getParentGroupsOfGroupRecursively(String groupId) {
        // use a set to collect the values from all super groups to collect each
        // group only once
        Set parentGroupsSet = new HashSet();

        // add directly included parent groups
        String[] parentGroups = getParentGroupsOfGroup(groupId);

        // add included parent groups recursively
        for (int i = 0; i < parentGroups.length; i++) {
            parentGroupsSet.add(parentGroups[i]);
            collectParentGroupsOfGroupRecursively(parentGroups[i], parentGroupsSet);
        }

        return (String[]) parentGroupsSet.toArray(new String[parentGroupsSet.size()]);
    }      

    /**
     * This also drops "administrators"; call loadGroups to put it back.
     */
    public void clear() {
        groups_.clear();
    }
}
