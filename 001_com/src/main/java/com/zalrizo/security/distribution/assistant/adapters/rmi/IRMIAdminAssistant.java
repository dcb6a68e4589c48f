/*
 * Describes the remote form of the administration service, so that it can be called across Java
 * RMI. It has the same method names and parameters as the IAdminAssistant methods that
 * RemoteAdminAssistantProxy forwards. Because it extends java.rmi.Remote, each method also
 * declares RemoteException. That exception is how transport failures reach the caller, separate
 * from the SecurityAssistantException the service raises. Arguments and results that are not
 * remote objects cross the wire by value, so they must be serializable, and changes the far side
 * makes to them are not seen by the sender.
 */
package com.zalrizo.security.distribution.assistant.adapters.rmi;

import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.UserTicket;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An implementation must be exported through RMI before clients can obtain a stub for it; clients
 * then call these methods on the stub.
 */
public interface IRMIAdminAssistant extends Remote {

	/**
	 * Takes only a user name and no ticket, matching the proxy method it backs.
	 */
	BasePermission[] getPermissions(String userName) throws SecurityAssistantException, RemoteException;
	
	String[] getAllPermissionNames(UserTicket ticket) throws SecurityAssistantException, RemoteException;
	
	String getPermissionClassByName(UserTicket ticket, String permissionName) throws SecurityAssistantException, RemoteException;
	
	
	BasePermission[] getUserPermissions(UserTicket ticket, String userName) throws SecurityAssistantException, RemoteException;

	
	/**
	 * The permission array is serialized, so the server works on its own copy and later edits by
	 * the caller do not reach it.
	 */
	void setUserPermissions(UserTicket ticket, String userName, BasePermission[] permissions) throws SecurityAssistantException, RemoteException;
	
	void setUserPermission(UserTicket ticket, String userName, BasePermission permission) throws SecurityAssistantException, RemoteException;

	boolean addUserPermission(UserTicket ticket, String userName, BasePermission permission) throws SecurityAssistantException, RemoteException;

	boolean removeUserPermission(UserTicket ticket, String userName, BasePermission permission) throws SecurityAssistantException, RemoteException;

	
	BasePermission[] getGroupPermissions(UserTicket ticket, String groupName) throws SecurityAssistantException, RemoteException;

	void setGroupPermissions(UserTicket ticket, String groupName, BasePermission[] permissions) throws SecurityAssistantException, RemoteException;

	void setGroupPermission(UserTicket ticket, String groupName, BasePermission permission) throws SecurityAssistantException, RemoteException;

	boolean addGroupPermission(UserTicket ticket, String groupName, BasePermission permission) throws SecurityAssistantException, RemoteException;

	boolean removeGroupPermission(UserTicket ticket, String groupName, BasePermission permission) throws SecurityAssistantException, RemoteException;

	
	/**
	 * The parameter name differs only in case from the other methods; Java calls bind by position,
	 * so this has no effect on callers.
	 */
	BasePermission[] getGroupPermissionsByUser(UserTicket ticket,	String UserName) throws SecurityAssistantException, RemoteException;


	//
	// manage security objects
	//
	
	boolean createGroup(UserTicket ticket, String groupName, Configurator groupProperties) throws SecurityAssistantException, RemoteException;

	boolean removeGroup(UserTicket ticket, String groupName) throws SecurityAssistantException, RemoteException;


	/**
	 * The properties Configurator is copied to the server, so the server never shares state with
	 * the caller's instance.
	 */
	boolean createUser(UserTicket ticket, String userName, Configurator userProperties) throws SecurityAssistantException, RemoteException;

	boolean removeUser(UserTicket ticket, String userName) throws SecurityAssistantException, RemoteException;

	
	/**
	 * Both arrays are sent by value; either may reach the server as null if the caller passes
	 * null.
	 */
	void addToGroup(UserTicket ticket, String groupName, String[] users, String[] groups) throws SecurityAssistantException, RemoteException;

	/**
	 * The group comes second and the user third, as in IAdminAssistant.addUserToGroup.
	 */
	boolean addUserToGroup(UserTicket ticket, String groupName, String userName) throws SecurityAssistantException, RemoteException;

	boolean addGroupToGroup(UserTicket ticket, String groupName, String childGroupName) throws SecurityAssistantException, RemoteException;

	
	boolean removeUserFromGroup(UserTicket ticket, String groupName, String userName) throws SecurityAssistantException, RemoteException;

	boolean removeGroupFromGroup(UserTicket ticket, String groupName, String childGroupName) throws SecurityAssistantException, RemoteException;

	
	void removeAllFromGroup(UserTicket ticket, String groupName) throws SecurityAssistantException, RemoteException;


	String[] getUsersOfGroup(UserTicket ticket, String groupName) throws SecurityAssistantException, RemoteException;
	
	String[] getUsersOfGroupRecursively(UserTicket ticket, String groupName) throws SecurityAssistantException, RemoteException;

	
	String[] getParentGroupsOfGroup(UserTicket ticket, String groupName) throws SecurityAssistantException, RemoteException;
	
	String[] getParentGroupsOfGroupRecursively(UserTicket ticket, String groupName) throws SecurityAssistantException, RemoteException;
	
	
	String[] getGroupsOfGroup(UserTicket ticket, String groupName) throws SecurityAssistantException, RemoteException;
	
	String[] getGroupsOfGroupRecursively(UserTicket ticket, String groupName) throws SecurityAssistantException, RemoteException;


	String[] getGroupsOfUser(UserTicket ticket, String userName) throws SecurityAssistantException, RemoteException;
	
	String[] getGroupsOfUserRecursively(UserTicket ticket, String userName) throws SecurityAssistantException, RemoteException;
	

	String[] getUsers(UserTicket ticket) throws SecurityAssistantException, RemoteException;

	String[] getGroups(UserTicket ticket) throws SecurityAssistantException, RemoteException;


	boolean doesUserExist(UserTicket ticket, String userName) throws SecurityAssistantException, RemoteException;


	boolean setUserProperties(UserTicket ticket, String userName, Configurator userProperties) throws SecurityAssistantException, RemoteException;
	
	void addUserProperties(UserTicket ticket, String userName, Configurator userProperties) throws SecurityAssistantException, RemoteException;

	/**
	 * The Configurator returned is a deserialized copy, so editing it does not change the stored
	 * properties; setUserProperties or addUserProperties must be called to store changes.
	 */
	Configurator getUserProperties(UserTicket ticket, String userName) throws SecurityAssistantException, RemoteException;


	boolean setGroupProperties(UserTicket ticket, String groupName, Configurator groupProperties) throws SecurityAssistantException, RemoteException;
	
	void addGroupProperties(UserTicket ticket, String groupName, Configurator groupProperties) throws SecurityAssistantException, RemoteException;

	Configurator getGroupProperties(UserTicket ticket, String groupName) throws SecurityAssistantException, RemoteException;


	void createPermission(UserTicket ticket, String permissionName, String className) throws SecurityAssistantException, RemoteException;

	void removePermission(UserTicket ticket, String permissionName) throws SecurityAssistantException, RemoteException;

	
	void unregisterPermissionInfo(UserTicket ticket, String className) throws SecurityAssistantException, RemoteException;



	/**
	 * The refresh methods carry no ticket, so no caller identity travels with them.
	 */
	void refreshAll() throws SecurityAssistantException, RemoteException;

	void refreshPermissions() throws SecurityAssistantException, RemoteException;

	void refreshUsers() throws SecurityAssistantException, RemoteException;

	void refreshUser(String userName) throws SecurityAssistantException, RemoteException;

	void refreshGroups() throws SecurityAssistantException, RemoteException;

	void refreshGroup(String groupName) throws SecurityAssistantException, RemoteException;

	
	void refreshUserPermissions(String userName) throws SecurityAssistantException, RemoteException;

	
	void refreshGroupPermissions(String groupName) throws SecurityAssistantException, RemoteException;


	/**
	 * The boolean selects between profiles on the server side; it is passed as a primitive and
	 * cannot be null.
	 */
	String findDefaultResourceInUserProfile(UserTicket ticket, String base, boolean tempProfile) throws SecurityAssistantException, RemoteException;

	/**
	 * The only method that declares BadResourceException as well, so callers must handle three
	 * checked exceptions here.
	 */
	String savePersonalResourceIfChanged(UserTicket ticket, String processType, String base, String value) throws BadResourceException, SecurityAssistantException, RemoteException;


	/**
	 * Returns nothing, so an outcome other than a normal return can only reach the caller as an
	 * exception.
	 */
	void checkPassword(UserTicket ticket, String password) throws SecurityAssistantException, RemoteException;
	
	/**
	 * Declares only RemoteException, so server-side failures cannot surface here as
	 * SecurityAssistantException.
	 */
	String getAdminEventBrokerName() throws RemoteException;


	/**
	 * A remote call like the others, so it can fail with RemoteException if the server is already
	 * unreachable.
	 */
	void uninitialize() throws RemoteException;
	

}
