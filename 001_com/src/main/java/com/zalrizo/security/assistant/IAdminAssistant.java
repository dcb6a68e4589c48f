/*
 * Declares the administration operations on users, groups, permissions and personal resources;
 * AdminAssistantFactory builds implementations of it by registered name. Nearly every operation
 * takes a UserTicket for the caller and may throw SecurityAssistantException. The group operations
 * follow the shape of GroupsCollection's methods, with the ticket added. The refresh methods and
 * getPermissions take no ticket.
 */
package com.zalrizo.security.assistant;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.UserTicket;

public interface IAdminAssistant {    

    /**
     * This is the only read keyed by an object id and taking no ticket.
     */
    public BasePermission[] getPermissions(String sObjectId)
            throws SecurityAssistantException;

    public String[] getAllPermissionNames(UserTicket userTicket)
            throws SecurityAssistantException;

    public String getPermissionClassByName(UserTicket userTicket, String permissionName)
            throws SecurityAssistantException;

    public BasePermission[] getUserPermissions(UserTicket userTicket, String usersId)
            throws SecurityAssistantException;

    /**
     * The set operations return nothing, while the add and remove operations return a boolean.
     */
    public void setUserPermission(UserTicket userTicket, String usersId, BasePermission permission)
            throws SecurityAssistantException;

    public void setUserPermissions(UserTicket userTicket, String usersId, BasePermission[] permissions)
            throws SecurityAssistantException;

    public boolean addUserPermission(UserTicket userTicket, String usersId, BasePermission permission)
            throws SecurityAssistantException;

    public boolean removeUserPermission(UserTicket userTicket, String usersId, BasePermission permission)
            throws SecurityAssistantException;

    public BasePermission[] getGroupPermissions(UserTicket userTicket, String sGroupId)
            throws SecurityAssistantException;

    public void setGroupPermission(UserTicket userTicket, String sGroupId,
                            BasePermission permission)
            throws SecurityAssistantException;

    public void setGroupPermissions(UserTicket userTicket, String sGroupId,
                            BasePermission[] permissions)
            throws SecurityAssistantException;

    public boolean addGroupPermission(UserTicket userTicket, String sGroupId, BasePermission permission)
            throws SecurityAssistantException;

    public boolean removeGroupPermission(UserTicket userTicket, String sGroupId, BasePermission permission)
            throws SecurityAssistantException;
 
    public BasePermission[] getGroupPermissionsByUser(UserTicket userTicket, String usersId)
            throws SecurityAssistantException;

    /**
     * Same shape as GroupsCollection.createGroup, which returns false when the name is already
     * taken.
     */
    public boolean createGroup(UserTicket userTicket,
                               String sGroupId, Configurator cfgProperties)
            throws SecurityAssistantException;

    public boolean removeGroup(UserTicket userTicket, String sGroupId)
            throws SecurityAssistantException;

    public boolean setGroupProperties(UserTicket userTicket,
                               String sGroupId, Configurator cfgProperties)
            throws SecurityAssistantException;

    public void addGroupProperties(UserTicket userTicket,
                               String sGroupId, Configurator cfgProperties)
            throws SecurityAssistantException; 

    public Configurator getGroupProperties(UserTicket userTicket,String sGroupId)
            throws SecurityAssistantException; 

    public boolean createUser(UserTicket userTicket, String usersId, Configurator cfgProperties)
            throws SecurityAssistantException;

    public boolean removeUser(UserTicket userTicket, String usersId)
            throws SecurityAssistantException;

    public boolean setUserProperties(UserTicket userTicket, String usersId, Configurator cfgProperties)
            throws SecurityAssistantException;

    public void addUserProperties(UserTicket userTicket, String usersId, Configurator cfgProperties)
            throws SecurityAssistantException;

    public Configurator getUserProperties(UserTicket userTicket, String usersId)
            throws SecurityAssistantException;
 
    /**
     * Adds several users and groups in one call; it is the counterpart of
     * GroupsCollection.addToGroup and Group.addChilds.
     */
    public void addToGroup(UserTicket userTicket, String sGroupId, String[] users, String[] groups)
            throws SecurityAssistantException; 

    public boolean addUserToGroup(UserTicket userTicket, String sGroupId, String usersId)
            throws SecurityAssistantException; 

    public boolean addGroupToGroup(UserTicket userTicket, String sGroupId, String sGroupIdInclude)
            throws SecurityAssistantException; 

    public boolean removeUserFromGroup(UserTicket userTicket, String sGroupId, String usersId)
            throws SecurityAssistantException; 

    public boolean removeGroupFromGroup(UserTicket userTicket, String sGroupId, String sGroupIdRemove)
            throws SecurityAssistantException;

    public void removeAllFromGroup(UserTicket userTicket,String sGroupId)
            throws SecurityAssistantException;


    /**
     * Membership queries come in pairs, direct and recursive. The recursive versions in
     * GroupsCollection return each name once.
     */
    public String[] getUsersOfGroup(UserTicket userTicket, String sGroupId)
            throws SecurityAssistantException;

    public String[] getUsersOfGroupRecursively(UserTicket userTicket, String sGroupId)
            throws SecurityAssistantException ;

    public String[] getGroupsOfGroup(UserTicket userTicket, String sGroupId)
            throws SecurityAssistantException;

    public String[] getGroupsOfGroupRecursively(UserTicket userTicket, String sGroupId)
            throws SecurityAssistantException;

    public String[] getGroupsOfUser(UserTicket userTicket, String usersId)
            throws SecurityAssistantException;

    public String[] getGroupsOfUserRecursively(UserTicket userTicket, String usersId)
            throws SecurityAssistantException;


    /**
     * Parent queries go upwards: they return groups that list sGroupId as a child, not the
     * children of sGroupId.
     */
    public String[] getParentGroupsOfGroup(UserTicket userTicket, String sGroupId)
            throws SecurityAssistantException;

    public String[] getParentGroupsOfGroupRecursively(UserTicket userTicket, String sGroupId)
            throws SecurityAssistantException;


    public String[] getUsers(UserTicket userTicket) throws SecurityAssistantException;

    public String[] getGroups(UserTicket userTicket) throws SecurityAssistantException;

    /**
     * This has no public modifier but is still public, as every interface method is.
     */
    boolean doesUserExist(UserTicket userTicket, String usersId)
            throws SecurityAssistantException;


    /**
     * createPermission takes both a short and a full class name, while removePermission identifies
     * the permission by className alone.
     */
    public void createPermission(UserTicket userTicket, String className, String fullClassName)
            throws SecurityAssistantException;

    public void removePermission(UserTicket userTicket, String className)
            throws SecurityAssistantException;

    public void unregisterPermissionInfo(UserTicket userTicket, String permissionInfo)
            throws SecurityAssistantException;

    /**
     * The refresh operations take no ticket, return nothing and all declare
     * SecurityAssistantException.
     */
    public void refreshAll() throws SecurityAssistantException;

    public void refreshPermissions() throws SecurityAssistantException;

    public void refreshUsers() throws SecurityAssistantException;

    public void refreshUser(String usersId) throws SecurityAssistantException;

    public void refreshGroups() throws SecurityAssistantException;

    public void refreshGroup(String sGroupId) throws SecurityAssistantException;

    public void refreshUserPermissions(String usersId) throws SecurityAssistantException;

    public void refreshGroupPermissions(String sGroupId) throws SecurityAssistantException;

    public String findDefaultResourceInUserProfile(UserTicket userTicket, String base,
                                            boolean tempProfile)
            throws SecurityAssistantException;

    /**
     * This is the only operation that also declares BadResourceException, besides
     * SecurityAssistantException.
     */
    public String savePersonalResourceIfChanged(UserTicket userTicket, String processType,
                                         String base, String value)
            throws BadResourceException, SecurityAssistantException; 

    /**
     * It returns nothing, so a result can only be reported by throwing SecurityAssistantException.
     */
    public void checkPassword(UserTicket userTicket,String password)
            throws SecurityAssistantException; 

    /**
     * getAdminEventBrokerName and uninitialize declare no checked exceptions.
     */
    public String getAdminEventBrokerName();
 
    public void uninitialize(); 
}
