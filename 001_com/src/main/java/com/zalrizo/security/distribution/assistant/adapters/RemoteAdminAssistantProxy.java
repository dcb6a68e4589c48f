/*
 * Lets callers use one IAdminAssistant whether or not the administration service behind it could
 * be reached. The constructor asks the AdminAssistantAdapterManager singleton once for an outward
 * adapter and keeps the result in a single field. The manager receives the string form of the
 * given adapter object together with the config provider. Every interface method then tests that
 * field. With a delegate, the arguments, result and any exception pass through unchanged. Without
 * one, the method returns a fixed fallback value; only checkPassword raises an error instead.
 */
package com.zalrizo.security.distribution.assistant.adapters;

import com.zalrizo.security.assistant.IAdminAssistant;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

/**
 * Forwards every IAdminAssistant call to an outward adapter made at construction. When no adapter
 * could be made, each call but checkPassword becomes a no-op: arrays come back empty, booleans false, properties as
 * a new Configurator, and strings as null or "".
 */
public class RemoteAdminAssistantProxy implements IAdminAssistant {

	/**
	 * Null whenever createOutwardAdapter found no adapter. It is assigned only in the constructor,
	 * so the connected or disconnected state is fixed for the life of the proxy, and every method
	 * must test it before use.
	 */
	private IAdminAssistant delegate;
	
	/**
	 * A failed connection does not make construction fail; it only leaves the delegate null. Since
	 * createOutwardAdapter is protected, a subclass that overrides it decides what the constructor
	 * stores.
	 */
	public RemoteAdminAssistantProxy(IOutwardAdapterConfigProvider configProvider, Object OutwardAdapter) {

		this.delegate = this.createOutwardAdapter(configProvider,OutwardAdapter);
		
	}
	
	/**
	 * Creates an outward adapter of the given configprovider
	 */
	protected IAdminAssistant createOutwardAdapter(
		IOutwardAdapterConfigProvider configProvider, Object OutwardAdapter) {

        IAdminAssistant delegate = null;
   
		// With a null config provider the manager is never consulted and nothing is logged, so the
		// delegate silently stays null.
		if (configProvider != null) {
				try {
					// The adapter object reaches the manager only as its toString() text, so two
					// objects with the same string form select the same kind of adapter.
					delegate = AdminAssistantAdapterManager.getInstance().createOutwardAdapter(
							OutwardAdapter.toString(), configProvider);
				} catch (CannotConnectException e) {
				    // The failure is logged and then swallowed, so the caller of the constructor
				    // never sees the CannotConnectException and gets a proxy in fallback mode.
				    GlobalSystem.getLogFacility().error().write(new Object[]{"Cannot connect to AdminAssistant, exception: ", e});
				}
			}
		
        // Null here covers both a missing config provider and a failed connection; the two cases
        // are not told apart afterwards.
        return delegate;
    }
	
	/**
	 * Not passed on to the delegate, so calling it leaves the outward adapter as it was.
	 */
	public void uninitialize() {
	}

	public BasePermission[] getPermissions(String userName) throws SecurityAssistantException {
		// Unlike most methods this one takes no ticket. With no delegate it yields a zero-length
		// array, so a loop over the result simply runs zero times.
		return (delegate != null) ? delegate.getPermissions(userName) : new BasePermission[0];
	}
	
	public String[] getAllPermissionNames(UserTicket ticket) throws SecurityAssistantException {
		return (delegate != null ) ? delegate.getAllPermissionNames(ticket) : new String[0];
	}
	
	public String getPermissionClassByName(UserTicket ticket, String permissionName) throws SecurityAssistantException {
		// The fallback is an empty string here, whereas findDefaultResourceInUserProfile and
		// savePersonalResourceIfChanged fall back to null, so callers of those two must check for
		// null.
		return (delegate != null) ? delegate.getPermissionClassByName(ticket, permissionName) : "";
	}
	
	
	public BasePermission[] getUserPermissions(UserTicket ticket, String userName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.getUserPermissions(ticket, userName) : new BasePermission[0];
	}

	
	public void setUserPermissions(UserTicket ticket, String userName, BasePermission[] permissions) throws SecurityAssistantException {
		// With no delegate the permissions are not stored anywhere and no exception tells the
		// caller; the same holds for every void mutator below.
		if (delegate != null)
		delegate.setUserPermissions(ticket, userName, permissions);
	}
	
	public void setUserPermission(UserTicket ticket, String userName, BasePermission permission) throws SecurityAssistantException {
		if (delegate != null)
		delegate.setUserPermission(ticket, userName, permission);
	}

	public boolean addUserPermission(UserTicket ticket, String userName, BasePermission permission) throws SecurityAssistantException {
		// A false result is ambiguous: it comes both from a delegate that refused the change and
		// from having no delegate at all.
		return (delegate != null) ? delegate.addUserPermission(ticket, userName, permission) : false;
	}

	public boolean removeUserPermission(UserTicket ticket, String userName, BasePermission permission) throws SecurityAssistantException {
		return (delegate != null) ? delegate.removeUserPermission(ticket, userName, permission) : false;
	}

	
	public BasePermission[] getGroupPermissions(UserTicket ticket, String groupName) throws SecurityAssistantException {

		return (delegate != null) ? delegate.getGroupPermissions(ticket, groupName) : new BasePermission[0];
	}

	public void setGroupPermissions(UserTicket ticket, String groupName, BasePermission[] permissions) throws SecurityAssistantException {
		if (delegate != null)
		delegate.setGroupPermissions(ticket, groupName, permissions);
	}

	public void setGroupPermission(UserTicket ticket, String groupName, BasePermission permission) throws SecurityAssistantException {
		if (delegate != null)
		delegate.setGroupPermission(ticket, groupName, permission);
	}

	public boolean addGroupPermission(UserTicket ticket, String groupName, BasePermission permission) throws SecurityAssistantException {
		return (delegate != null) ? delegate.addGroupPermission(ticket, groupName, permission) : false;
	}

	public boolean removeGroupPermission(UserTicket ticket, String groupName, BasePermission permission) throws SecurityAssistantException {
		return (delegate != null) ? delegate.removeGroupPermission(ticket, groupName, permission) : false;
	}

	
	public BasePermission[] getGroupPermissionsByUser(UserTicket ticket,	String userName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.getGroupPermissionsByUser(ticket, userName) : new BasePermission[0];
	}


	public boolean createGroup(UserTicket ticket, String groupName, Configurator groupProperties) throws SecurityAssistantException {
		// With no delegate the group is never created, and the caller sees the same false as a
		// refused creation.
		return (delegate != null) ? delegate.createGroup(ticket, groupName, groupProperties) : false;
	}

	public boolean removeGroup(UserTicket ticket, String groupName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.removeGroup(ticket, groupName) : false;
	}


	public boolean createUser(UserTicket ticket, String userName, Configurator userProperties) throws SecurityAssistantException {
		return (delegate != null) ? delegate.createUser(ticket, userName, userProperties) : false;
	}

	public boolean removeUser(UserTicket ticket, String userName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.removeUser(ticket, userName) : false;
	}

	
	/**
	 * Both name arrays go to the delegate as given; without one the membership change is dropped
	 * silently.
	 */
	public void addToGroup(UserTicket ticket, String groupName, String[] users, String[] groups) throws SecurityAssistantException {
		if (delegate != null)
		delegate.addToGroup(ticket, groupName, users, groups);
	}

	public boolean addUserToGroup(UserTicket ticket, String groupName, String userName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.addUserToGroup(ticket, groupName, userName) : false;
	}

	public boolean addGroupToGroup(UserTicket ticket, String groupName, String childGroupName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.addGroupToGroup(ticket, groupName, childGroupName) : false;
	}

	
	public boolean removeUserFromGroup(UserTicket ticket, String groupName, String userName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.removeUserFromGroup(ticket, groupName, userName) : false;
	}

	public boolean removeGroupFromGroup(UserTicket ticket, String groupName, String childGroupName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.removeGroupFromGroup(ticket, groupName, childGroupName) : false;
	}

	public void removeAllFromGroup(UserTicket ticket, String groupName) throws SecurityAssistantException {
		if (delegate != null)
		delegate.removeAllFromGroup(ticket, groupName);
	}


	public String[] getParentGroupsOfGroup(UserTicket ticket, String groupName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.getParentGroupsOfGroup(ticket, groupName) : new String[0];
	}
	
	public String[] getParentGroupsOfGroupRecursively(UserTicket ticket, String groupName) throws SecurityAssistantException {
		// Recursive and direct lookups share one fallback, so with no delegate both report zero
		// groups.
		return (delegate != null) ? delegate.getParentGroupsOfGroupRecursively(ticket, groupName) : new String[0];
	}

	
	public String[] getUsersOfGroup(UserTicket ticket, String groupName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.getUsersOfGroup(ticket, groupName) : new String[0];
	}

	
	public String[] getUsersOfGroupRecursively(UserTicket ticket, String groupName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.getUsersOfGroupRecursively(ticket, groupName) : new String[0];
	}


	public String[] getGroupsOfGroup(UserTicket ticket, String groupName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.getGroupsOfGroup(ticket, groupName) : new String[0];
	}
	
	public String[] getGroupsOfGroupRecursively(UserTicket ticket, String groupName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.getGroupsOfGroupRecursively(ticket, groupName) : new String[0];
	}


	public String[] getUsers(UserTicket ticket) throws SecurityAssistantException {
		return (delegate != null) ? delegate.getUsers(ticket) : new String[0];
	}

	public String[] getGroups(UserTicket ticket) throws SecurityAssistantException {
		return (delegate != null) ? delegate.getGroups(ticket) : new String[0];
	}



	public String[] getGroupsOfUser(UserTicket ticket, String userName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.getGroupsOfUser(ticket, userName) : new String[0];
	}
	
	public String[] getGroupsOfUserRecursively(UserTicket ticket, String userName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.getGroupsOfUserRecursively(ticket, userName) : new String[0];
	}

	
	public boolean doesUserExist(UserTicket ticket, String userName) throws SecurityAssistantException {
		// Without a delegate every user is reported as absent, indistinguishable from a user that
		// truly does not exist.
		return (delegate != null) ? delegate.doesUserExist(ticket, userName) : false;
	}


	public boolean setUserProperties(UserTicket ticket, String userName, Configurator userProperties) throws SecurityAssistantException {
		return (delegate != null) ? delegate.setUserProperties(ticket, userName, userProperties) : false;
	}
	
	public void addUserProperties(UserTicket ticket, String userName, Configurator userProperties) throws SecurityAssistantException {
		if (delegate != null) 
		delegate.addUserProperties(ticket, userName, userProperties);
	}

	
	public Configurator getUserProperties(UserTicket ticket, String userName) throws SecurityAssistantException {
		// A fresh empty Configurator is built on each call without a delegate, so properties a
		// caller sets on it are kept nowhere.
		return (delegate != null) ? delegate.getUserProperties(ticket, userName) : new Configurator();
	}


	public boolean setGroupProperties(UserTicket ticket, String groupName, Configurator groupProperties) throws SecurityAssistantException {
		return (delegate != null) ? delegate.setGroupProperties(ticket, groupName, groupProperties) : false;
	}
	
	public void addGroupProperties(UserTicket ticket, String groupName, Configurator groupProperties) throws SecurityAssistantException {
		if (delegate != null) 
			delegate.addGroupProperties(ticket, groupName, groupProperties);
	}

	
	public Configurator getGroupProperties(UserTicket ticket, String groupName) throws SecurityAssistantException {
		return (delegate != null) ? delegate.getGroupProperties(ticket, groupName) : new Configurator();
	}


	public void createPermission(UserTicket ticket, String permissionName, String className) throws SecurityAssistantException {
		if (delegate != null)
		delegate.createPermission(ticket, permissionName, className);
	}

	public void removePermission(UserTicket ticket, String permissionName) throws SecurityAssistantException {
		if (delegate != null)
		delegate.removePermission(ticket, permissionName);
	}

	
	public void unregisterPermissionInfo(UserTicket ticket, String className) throws SecurityAssistantException {
		if (delegate != null)
		delegate.unregisterPermissionInfo(ticket, className);
	}



	public void refreshAll() throws SecurityAssistantException {
		// Refresh requests are dropped when there is no delegate, so no cached data is reloaded.
		if (delegate != null)
		delegate.refreshAll();
	}

	public void refreshPermissions() throws SecurityAssistantException {
		if (delegate != null)
		delegate.refreshPermissions();
	}

	public void refreshUsers() throws SecurityAssistantException {
		if (delegate != null)
		delegate.refreshUsers();
	}

	public void refreshUser(String userName) throws SecurityAssistantException {
		if (delegate != null)
		delegate.refreshUser(userName);
	}

	public void refreshGroups() throws SecurityAssistantException {
		if (delegate != null)
		delegate.refreshGroups();
	}

	public void refreshGroup(String groupName) throws SecurityAssistantException {
		if (delegate != null)
		delegate.refreshGroup(groupName);
	}

	
	public void refreshUserPermissions(String userName) throws SecurityAssistantException {
		if (delegate != null)
		delegate.refreshUserPermissions(userName);
	}

	
	public void refreshGroupPermissions(String groupName) throws SecurityAssistantException {
		if (delegate != null)
		delegate.refreshGroupPermissions(groupName);

	}


	public String findDefaultResourceInUserProfile(UserTicket ticket, String base, boolean tempProfile) throws SecurityAssistantException {
		return (delegate != null) ? delegate.findDefaultResourceInUserProfile(ticket, base, tempProfile) : null;
	}

	public String savePersonalResourceIfChanged(UserTicket ticket, String processType, String base, String value) throws BadResourceException, SecurityAssistantException {
		// BadResourceException can only come from the delegate; without one the method returns
		// null and throws nothing.
		return (delegate != null) ? delegate.savePersonalResourceIfChanged(ticket, processType, base, value) : null;
	}


	public void checkPassword(UserTicket ticket, String password) throws SecurityAssistantException {
		// With no delegate the password cannot be checked, so it is rejected.
		if (delegate == null)
			throw SecurityAssistantException.createErrorMessage("Cannot connect to AdminAssistant, password not checked");
		// The delegate's own outcome passes straight to the caller, including any
		// SecurityAssistantException it raises for a rejected password.
		delegate.checkPassword(ticket, password);
	}
	
	/**
	 * Declares no checked exception, so with no delegate the only signal is a null result.
	 */
	public String getAdminEventBrokerName() {
		return (delegate != null) ? delegate.getAdminEventBrokerName() : null;
	}


}
