/*
 * Exposes an administrative security service over RMI by forwarding each remote call of
 * IRMIAdminAssistant to a local IAdminAssistant delegate. The constructor adapts the generic
 * inward-adapter settings for the RMI base class and stores the delegate. After that, every method
 * reads only that delegate and keeps no state of its own. Most methods pass arguments, results and
 * exceptions through unchanged. The four permission-setting methods, checkPassword and
 * getAdminEventBrokerName also write failures to the global error log before rethrowing them.
 */
package com.zalrizo.security.distribution.assistant.adapters.rmi;

import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.security.assistant.IAdminAssistant;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;

import java.rmi.RemoteException;

/**
 * <p>
 * Title: RMI inward adapter for admin security assistant.
 * </p>
 */

public class RMIAdminAssistantInwardAdapter extends RMIInwardAdapterBase implements IRMIAdminAssistant,
        IMiddlewareAdapter
{
	/**
	 * The delegate that does all the real work for this adapter. It is assigned once in the
	 * constructor and never reassigned. Nothing here checks it for null, so a null delegate only
	 * becomes visible when a forwarded call is made, as a NullPointerException.
	 */
	private IAdminAssistant adminAssistant; // security assistant

	public RMIAdminAssistantInwardAdapter(IInwardAdapterConfigProvider configProvider, IAdminAssistant adminAssistant) throws RemoteException
	{
		// The generic inward-adapter configuration is wrapped in an RMI-specific provider before
		// the base class receives it. Java requires the super call to come first, so any work the
		// base constructor does runs before adminAssistant is assigned.
		super(new RMIInwardAdapterConfigProvider(configProvider));
		this.adminAssistant = adminAssistant;
	}

	@Override
    public BasePermission[] getPermissions(String key) throws RemoteException, SecurityAssistantException
	{
		// Pure pass-through with no requester ticket. Any SecurityAssistantException or runtime
		// exception from the delegate reaches the RMI caller without a log entry here.
		return adminAssistant.getPermissions(key);
	}

	@Override
    public String[] getAllPermissionNames(UserTicket requesterSessionTicket) throws RemoteException, SecurityAssistantException
	{
		// Forwards the requester ticket unchanged; the adapter itself does no authorisation check.
		return adminAssistant.getAllPermissionNames(requesterSessionTicket);
	}

	@Override
    public String getPermissionClassByName(UserTicket requesterSessionTicket, String layoutName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// The layoutName argument is handed to the delegate as the permission name to resolve. The
		// delegate's result is returned as is.
		return adminAssistant.getPermissionClassByName(requesterSessionTicket, layoutName);
	}

	@Override
    public BasePermission[] getUserPermissions(UserTicket requesterSessionTicket, String userName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.getUserPermissions(requesterSessionTicket, userName);
	}

	@Override
    public void setUserPermissions(UserTicket requesterSessionTicket, String userName, BasePermission[] permissions)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// Wrapping the write in try/catch records the failure in the server-side error log as well
		// as sending it to the remote caller. Rethrowing the same instance keeps the exception
		// type and message the caller would have seen without the wrapper.
		try
		{
			adminAssistant.setUserPermissions(requesterSessionTicket, userName, permissions);
		}
		catch(SecurityAssistantException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
			throw e;
		}
		catch(RuntimeException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
			throw e;
		}
	}

	@Override
    public void setUserPermission(UserTicket requesterSessionTicket, String userName, BasePermission permission)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// Uses the same log-and-rethrow handling as setUserPermissions, here for a single
		// permission rather than an array.
		try
		{
			adminAssistant.setUserPermission(requesterSessionTicket, userName, permission);
		}
		catch(SecurityAssistantException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
			throw e;
		}
		catch(RuntimeException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
			throw e;
		}
	}

	@Override
    public boolean addUserPermission(UserTicket requesterSessionTicket, String userName, BasePermission permission)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// Add and remove return the delegate's boolean untouched. Unlike the set methods, they are
		// not wrapped in logging, so their failures reach the caller unlogged.
		return adminAssistant.addUserPermission(requesterSessionTicket, userName, permission);
	}

	@Override
    public boolean removeUserPermission(UserTicket requesterSessionTicket, String userName, BasePermission permission)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.removeUserPermission(requesterSessionTicket, userName, permission);
	}

	@Override
    public BasePermission[] getGroupPermissions(UserTicket requesterSessionTicket, String groupName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.getGroupPermissions(requesterSessionTicket, groupName);
	}

	@Override
    public void setGroupPermissions(UserTicket requesterSessionTicket, String groupName, BasePermission[] permissions)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// Uses the same log-and-rethrow pattern as the user variants, applied to a whole group
		// permission array.
		try
		{
			adminAssistant.setGroupPermissions(requesterSessionTicket, groupName, permissions);
		}
		catch(SecurityAssistantException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
			throw e;
		}
		catch(RuntimeException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
			throw e;
		}
	}

	@Override
    public void setGroupPermission(UserTicket requesterSessionTicket, String groupName, BasePermission permission)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// Uses the same log-and-rethrow pattern for a single group permission.
		try
		{
			adminAssistant.setGroupPermission(requesterSessionTicket, groupName, permission);
		}
		catch(SecurityAssistantException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
			throw e;
		}
		catch(RuntimeException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
			throw e;
		}
	}

	@Override
    public boolean addGroupPermission(UserTicket requesterSessionTicket, String groupName, BasePermission permission)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.addGroupPermission(requesterSessionTicket, groupName, permission);
	}

	@Override
    public boolean removeGroupPermission(UserTicket requesterSessionTicket, String groupName, BasePermission permission)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.removeGroupPermission(requesterSessionTicket, groupName, permission);
	}

	@Override
    public BasePermission[] getGroupPermissionsByUser(UserTicket requesterSessionTicket, String userName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// The result holds the group permissions the delegate finds for userName. The adapter does
		// not merge them with the user's own permissions.
		return adminAssistant.getGroupPermissionsByUser(requesterSessionTicket, userName);
	}

	@Override
    public boolean createGroup(UserTicket requesterSessionTicket, String groupName, Configurator rawProperties)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// The Configurator of raw properties is passed to the delegate as given. The boolean
		// result comes straight from the delegate.
		return adminAssistant.createGroup(requesterSessionTicket, groupName, rawProperties);
	}

	@Override
    public boolean removeGroup(UserTicket requesterSessionTicket, String groupName) throws SecurityAssistantException,
	        java.rmi.RemoteException
	{
		return adminAssistant.removeGroup(requesterSessionTicket, groupName);
	}

	@Override
    public boolean createUser(UserTicket requesterSessionTicket, String userName, Configurator rawProperties)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.createUser(requesterSessionTicket, userName, rawProperties);
	}

	@Override
    public boolean removeUser(UserTicket requesterSessionTicket, String userName) throws SecurityAssistantException,
	        java.rmi.RemoteException
	{
		return adminAssistant.removeUser(requesterSessionTicket, userName);
	}

	@Override
    public void addToGroup(UserTicket requesterSessionTicket, String groupName, String[] userNames, String[] groupNames)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// Both name arrays are forwarded as received. How null or empty arrays are treated is
		// decided by the delegate, not here.
		adminAssistant.addToGroup(requesterSessionTicket, groupName, userNames, groupNames);
	}

	@Override
    public boolean addUserToGroup(UserTicket requesterSessionTicket, String groupName, String userName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.addUserToGroup(requesterSessionTicket, groupName, userName);
	}

	@Override
    public boolean addGroupToGroup(UserTicket requesterSessionTicket, String groupName, String childGroupName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.addGroupToGroup(requesterSessionTicket, groupName, childGroupName);
	}

	@Override
    public boolean removeUserFromGroup(UserTicket requesterSessionTicket, String groupName, String userName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.removeUserFromGroup(requesterSessionTicket, groupName, userName);
	}

	@Override
    public boolean removeGroupFromGroup(UserTicket requesterSessionTicket, String groupName, String childGroupName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.removeGroupFromGroup(requesterSessionTicket, groupName, childGroupName);
	}

	@Override
    public void removeAllFromGroup(UserTicket requesterSessionTicket, String groupName) throws SecurityAssistantException,
	        java.rmi.RemoteException
	{
		// There is no return value. Success is signalled only by the absence of an exception from
		// the delegate.
		adminAssistant.removeAllFromGroup(requesterSessionTicket, groupName);
	}

	@Override
    public String[] getUsersOfGroup(UserTicket requesterSessionTicket, String groupName) throws SecurityAssistantException,
	        java.rmi.RemoteException
	{
		return adminAssistant.getUsersOfGroup(requesterSessionTicket, groupName);
	}

	@Override
    public boolean doesUserExist(UserTicket requesterSessionTicket, String userName) throws SecurityAssistantException,
	        java.rmi.RemoteException
	{
		// The existence check goes through the delegate with the same requester ticket as the
		// other calls.
		return adminAssistant.doesUserExist(requesterSessionTicket, userName);
	}

	@Override
    public String[] getUsersOfGroupRecursively(UserTicket requesterSessionTicket, String groupName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// The recursive and non-recursive lookups are separate delegate calls. This adapter does
		// no traversal of its own.
		return adminAssistant.getUsersOfGroupRecursively(requesterSessionTicket, groupName);
	}

	@Override
    public String[] getParentGroupsOfGroup(UserTicket requesterSessionTicket, String groupName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.getParentGroupsOfGroup(requesterSessionTicket, groupName);
	}

	@Override
    public String[] getParentGroupsOfGroupRecursively(UserTicket requesterSessionTicket, String groupName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.getParentGroupsOfGroupRecursively(requesterSessionTicket, groupName);
	}

	@Override
    public String[] getGroupsOfGroup(UserTicket requesterSessionTicket, String groupName) throws SecurityAssistantException,
	        java.rmi.RemoteException
	{
		return adminAssistant.getGroupsOfGroup(requesterSessionTicket, groupName);
	}

	@Override
    public String[] getGroupsOfGroupRecursively(UserTicket requesterSessionTicket, String groupName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.getGroupsOfGroupRecursively(requesterSessionTicket, groupName);
	}

	@Override
    public String[] getUsers(UserTicket requesterSessionTicket) throws SecurityAssistantException, java.rmi.RemoteException
	{
		String[] empty = new String[0];
		// The delegate's array is returned directly, so a null from the delegate reaches the
		// caller as null.
		return adminAssistant.getUsers(requesterSessionTicket);
	}

	@Override
    public String[] getGroups(UserTicket requesterSessionTicket) throws SecurityAssistantException, java.rmi.RemoteException
	{
		String[] empty = new String[0];
		return adminAssistant.getGroups(requesterSessionTicket);
	}

	@Override
    public String[] getGroupsOfUser(UserTicket requesterSessionTicket, String userKey) throws SecurityAssistantException,
	        java.rmi.RemoteException
	{
		String[] empty = new String[0];
		// The userKey argument is forwarded as the user identifier for the delegate's lookup.
		return adminAssistant.getGroupsOfUser(requesterSessionTicket, userKey);
	}

	@Override
    public String[] getGroupsOfUserRecursively(UserTicket requesterSessionTicket, String userKey) throws SecurityAssistantException,
	        java.rmi.RemoteException
	{
		String[] empty = new String[0];
		return adminAssistant.getGroupsOfUserRecursively(requesterSessionTicket, userKey);
	}

	@Override
    public boolean setUserProperties(UserTicket requesterSessionTicket, String userName, Configurator rawProperties)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// setUserProperties returns the delegate's boolean, while addUserProperties below returns
		// nothing. Both hand over the Configurator unchanged.
		return adminAssistant.setUserProperties(requesterSessionTicket, userName, rawProperties);
	}

	@Override
    public void addUserProperties(UserTicket requesterSessionTicket, String userName, Configurator rawProperties)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		adminAssistant.addUserProperties(requesterSessionTicket, userName, rawProperties);
	}

	@Override
    public Configurator getUserProperties(UserTicket requesterSessionTicket, String userName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		return adminAssistant.getUserProperties(requesterSessionTicket, userName);
	}

	@Override
    public boolean setGroupProperties(UserTicket requesterSessionTicket, String userName, Configurator rawProperties)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// The parameter named userName is what the delegate's setGroupProperties receives as its
		// group argument.
		return adminAssistant.setGroupProperties(requesterSessionTicket, userName, rawProperties);
	}

	@Override
    public void addGroupProperties(UserTicket requesterSessionTicket, String userName, Configurator rawProperties)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		adminAssistant.addGroupProperties(requesterSessionTicket, userName, rawProperties);
	}

	@Override
    public Configurator getGroupProperties(UserTicket requesterSessionTicket, String userName)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// The Configurator returned by the delegate is passed back to the RMI caller without
		// modification.
		return adminAssistant.getGroupProperties(requesterSessionTicket, userName);
	}

	@Override
    public void createPermission(UserTicket requesterSessionTicket, String name, String className)
	        throws SecurityAssistantException, java.rmi.RemoteException
	{
		// Only the permission name and class name are forwarded; the class name is not validated
		// here.
		adminAssistant.createPermission(requesterSessionTicket, name, className);
	}

	@Override
    public void removePermission(UserTicket requesterSessionTicket, String name) throws SecurityAssistantException,
	        java.rmi.RemoteException
	{
		adminAssistant.removePermission(requesterSessionTicket, name);
	}

	@Override
    public void unregisterPermissionInfo(UserTicket requesterSessionTicket, String name) throws SecurityAssistantException,
	        java.rmi.RemoteException
	{
		// Forwards the name to the delegate's unregisterPermissionInfo, a separate call from
		// removePermission above.
		adminAssistant.unregisterPermissionInfo(requesterSessionTicket, name);
	}

	@Override
    public void refreshAll() throws SecurityAssistantException, java.rmi.RemoteException
	{
		// None of the refresh methods take a requester ticket; each forwards directly to the
		// delegate's matching refresh call.
		adminAssistant.refreshAll();
	}

	@Override
    public void refreshPermissions() throws SecurityAssistantException, java.rmi.RemoteException
	{
		adminAssistant.refreshPermissions();
	}

	@Override
    public void refreshUsers() throws SecurityAssistantException, java.rmi.RemoteException
	{
		adminAssistant.refreshUsers();
	}

	@Override
    public void refreshUser(String userName) throws SecurityAssistantException, java.rmi.RemoteException
	{
		// Forwards only the user name; no requester ticket is involved.
		adminAssistant.refreshUser(userName);
	}

	@Override
    public void refreshGroups() throws SecurityAssistantException, java.rmi.RemoteException
	{
		adminAssistant.refreshGroups();
	}

	@Override
    public void refreshGroup(String groupName) throws SecurityAssistantException, java.rmi.RemoteException
	{
		adminAssistant.refreshGroup(groupName);
	}

	@Override
    public void refreshUserPermissions(String userName) throws SecurityAssistantException, java.rmi.RemoteException
	{
		adminAssistant.refreshUserPermissions(userName);
	}

	@Override
    public void refreshGroupPermissions(String groupName) throws SecurityAssistantException, java.rmi.RemoteException
	{
		adminAssistant.refreshGroupPermissions(groupName);
	}

    @Override
    public String findDefaultResourceInUserProfile(UserTicket requesterSessionTicket, String base, boolean tempProfile) throws SecurityAssistantException, RemoteException
    {
        // The tempProfile flag is passed through untouched, so the delegate decides which profile
        // to search.
        return adminAssistant.findDefaultResourceInUserProfile( requesterSessionTicket, base, tempProfile );
    }

    @Override
    public String savePersonalResourceIfChanged(UserTicket requesterSessionTicket, String processType, String base, String value) throws BadResourceException, SecurityAssistantException, RemoteException
    {
        // BadResourceException, along with the other declared exceptions, propagates from the
        // delegate without logging.
        return adminAssistant.savePersonalResourceIfChanged( requesterSessionTicket, processType, base, value );
    }

    @Override
	public void checkPassword(UserTicket requesterSessionTicket, String rawpwd) throws SecurityAssistantException,
	        RemoteException
	{
		try
		{
			// A normal return means the check passed. Failure is reported only by an exception.
			adminAssistant.checkPassword(requesterSessionTicket, rawpwd);
		}
		catch(SecurityAssistantException e)
		{
			// Only exceptions flagged as critical are logged. For example, an exception with
			// isCritical() false is rethrown silently, while one with isCritical() true is logged
			// first. Either way the same instance is thrown.
			if(e.isCritical())
				GlobalSystem.getLogFacility().error().write(e);
			throw e;
		}
		catch(RuntimeException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
			throw e;
		}
	}

	@Override
    public String getAdminEventBrokerName() throws RemoteException
	{
		try
		{
			// The method declares only RemoteException, so the catch is limited to runtime
			// failures from the delegate. These are logged and rethrown.
			return adminAssistant.getAdminEventBrokerName();
		}
		catch(RuntimeException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
			throw e;
		}
	}

	@Override
	public void uninitialize() throws java.rmi.RemoteException
	{
		// Only the delegate is uninitialised. The field keeps its reference afterwards, and the
		// base class's RMI state is not touched by this method.
		this.adminAssistant.uninitialize();
	}
}
