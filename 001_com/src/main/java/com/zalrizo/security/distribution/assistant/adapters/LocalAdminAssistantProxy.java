/*
 * Wraps an IAdminAssistant and forwards each interface call to it unchanged. When given a list
 * config, its constructor also registers inward adapters for that assistant through
 * AdminAssistantAdapterManager. When the wrapped assistant is null, calls do not fail. Instead,
 * lookups return empty arrays, an empty string, false, a new empty Configurator or null depending
 * on the return type, and void calls do nothing. The wrapped reference is set once in the
 * constructor and never changed, so the null check in each method gives the same answer for the
 * whole life of the object.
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
import com.zalrizo.util.configprovider.IInwardAdapterListConfigProvider;

public class LocalAdminAssistantProxy implements IAdminAssistant {
	/**
	 * Set once by the constructor and never reassigned. It may be null, in which case each method
	 * below returns its fallback instead of forwarding.
	 */
	private IAdminAssistant delegate;

	/**
	 * The name is turned into a string with toString only when a config provider is given, so a
	 * null name fails with NullPointerException only in that case.
	 */
	public LocalAdminAssistantProxy (IInwardAdapterListConfigProvider configProvider,
                              	Object name, 
                              	IAdminAssistant assistant) {
		delegate = assistant;
	
		// Adapters are registered for the wrapped assistant object, not for this proxy, so tearing
		// them down later takes AdminAssistantAdapterManager.destroyInwardAdapters with that same
		// assistant.
		createInwardAdapter(configProvider, name, assistant);
	}

    /**
     * This is called from the constructor, so a subclass override runs before the subclass's own
     * field initializers have run.
     */
    protected void createInwardAdapter(IInwardAdapterListConfigProvider configProvider,
									   Object name, 
									   IAdminAssistant assistant) {
		// With a null list config, no adapter is built and nothing is logged.
		if (configProvider != null) {
			try {
				// An unknown adapter kind raises NoClassDefFoundError from the registry. It is not
				// caught here and escapes the constructor.
				AdminAssistantAdapterManager.getInstance().createInwardAdapters(name.toString(),
																				configProvider, 
																				assistant);
			} catch (CannotConnectException e) {
				// A connection failure is only logged, so construction still succeeds and calls
				// are still forwarded. Adapters built before the failure stay recorded in the
				// manager.
				GlobalSystem.getLogFacility().error().write(new Object[]{"Cannot connect to AdminAssistant service, exception: ", e});
			}
		}
	}
    /**
     * Takes a user name but no ticket, unlike the ticketed getUserPermissions below.
     */
    public BasePermission[] getPermissions(String userName)
        throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getPermissions(userName);
		}

		// Returns a new zero-length array each time, so callers can loop over the result without a
		// null check.
		return new BasePermission[0];
	}

    public String[] getAllPermissionNames (UserTicket ticket)
        throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getAllPermissionNames(ticket);
		}

		return new String[0];
	}

    public String getPermissionClassByName (UserTicket ticket,
                             String permissionName)
        throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getPermissionClassByName(ticket, permissionName);
		}

		// With no delegate, the class name comes back as an empty string, not null.
		return "";
	}

    public BasePermission[] getUserPermissions (UserTicket ticket,
                                String userName)
        throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getUserPermissions(ticket, userName);
		}

		return new BasePermission[0];
	}

    /**
     * Takes the full array, while setUserPermission takes one permission. With no delegate the
     * array is dropped and nothing tells the caller.
     */
    public void setUserPermissions (UserTicket management,
                             String userName,
                             BasePermission[] bp)
        throws SecurityAssistantException {

		if (delegate != null) {
			delegate.setUserPermissions(management, userName, bp);
		}
	}

    public void setUserPermission (UserTicket management,
                            String userName,
                            BasePermission bp)
        throws SecurityAssistantException {

		if (delegate != null) {
			delegate.setUserPermission(management, userName, bp);
		}
	}

	/**
	 * Add and remove results come straight from the delegate. The proxy keeps no record of which
	 * permissions were added.
	 */
	public boolean addUserPermission (UserTicket management,
									  String userName, 
									  BasePermission permission) throws SecurityAssistantException {
		// Starts as false so that, without a delegate, the call reports no change. Every boolean
		// method below uses the same default.
		boolean result = false;

		if (delegate != null) {
			result = delegate.addUserPermission(management, userName, permission);
		}
		return result;
	}

	public boolean removeUserPermission (UserTicket management,
									  String userName, 
									  BasePermission permission) throws SecurityAssistantException {
		boolean result = false;

		if (delegate != null) {
			result = delegate.removeUserPermission(management, userName, permission);
		}
		return result;
	}

    public BasePermission[] getGroupPermissions (UserTicket ticket,
                                String groupName)
        throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getGroupPermissions(ticket, groupName);
		}

		return new BasePermission[0];
	}

    /**
     * The group setters mirror the user ones: the array form and the single form at
     * setGroupPermission are forwarded separately.
     */
    public void setGroupPermissions (UserTicket ticket,
                             String groupName,
                             BasePermission[] bp)
        throws SecurityAssistantException {

		if (delegate != null) {
			delegate.setGroupPermissions(ticket, groupName, bp);
		}
	}

	public void setGroupPermission(UserTicket management,
									String groupName,
									BasePermission bp)
	throws SecurityAssistantException {

		if (delegate != null) {
			delegate.setGroupPermission(management, groupName, bp);
		}
	}

	public boolean addGroupPermission(UserTicket management,
								  String groupName, 
								  BasePermission permission) throws SecurityAssistantException {
		boolean result = false;

		if (delegate != null) {
			result = delegate.addGroupPermission(management, groupName, permission);
		}
		return result;
	}

	public boolean removeGroupPermission(UserTicket management,
								  String groupName, 
								  BasePermission permission) throws SecurityAssistantException {
		boolean result = false;

		if (delegate != null) {
			result = delegate.removeGroupPermission(management, groupName, permission);
		}
		return result;
	}

    /**
     * Keyed by a user name although it returns group permissions. The name is forwarded as given.
     */
    public BasePermission[] getGroupPermissionsByUser (UserTicket ticket,
                                   String pUserName)
        throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getGroupPermissionsByUser(ticket, pUserName);
		}

		return new BasePermission[0];
	}

    /**
     * The Configurator is handed to the delegate as is; this class does not read it.
     */
    public boolean createGroup (UserTicket admin,
                         String groupName, 
                         Configurator configurator)
    throws SecurityAssistantException {
		boolean result = false;

		if (delegate != null) {
			result = delegate.createGroup(admin, groupName, configurator);
		}
		return result;
	}

    public boolean removeGroup (UserTicket management,
                         String groupName)
    throws SecurityAssistantException {
		boolean result = false;

		if (delegate != null) {
			result = delegate.removeGroup(management, groupName);
		}
		return result;
	}

    /**
     * Without a delegate this returns false and raises no SecurityAssistantException, so callers
     * cannot tell it apart from a false result given by the delegate.
     */
    public boolean createUser (UserTicket ticket,
                        String userName,
                        Configurator configurator)
        throws SecurityAssistantException {
		boolean result = false;

		if (delegate != null) {
			result = delegate.createUser(ticket, userName, configurator);
		}
		return result;
	}

    public boolean removeUser (UserTicket ticket,
                        String userName)
    throws SecurityAssistantException {
		boolean result = false;

		if (delegate != null) {
			result = delegate.removeUser(ticket, userName);
		}
		return result;
	}

    /**
     * Both name arrays go to the delegate in one call. This class does not check their lengths or
     * contents.
     */
    public void addToGroup (UserTicket ticket,
                     String toGroup,
                     String[] userNames,
                     String[] groups)
        throws SecurityAssistantException {

		if (delegate != null) {
			delegate.addToGroup(ticket, toGroup, userNames, groups);
		}
	}

    /**
     * Single-name form of addToGroup. It is forwarded separately and is not built on addToGroup.
     */
    public boolean addUserToGroup (UserTicket ticket,
                            String groupName,
                            String userName)
        throws SecurityAssistantException {
		boolean result = false;

		if (delegate != null) {
			result = delegate.addUserToGroup(ticket, groupName, userName);
		}
		return result;
	}

    public boolean addGroupToGroup (UserTicket ticket,
                             String groupName,
                             String childGroupName)
    throws SecurityAssistantException {
		boolean result = false;

		if (delegate != null) {
			result = delegate.addGroupToGroup(ticket, groupName, childGroupName);
		}
		return result;
	}
	
    /**
     * Each removal form is its own delegate call, with the same arguments in the same order as the
     * matching add.
     */
    public boolean removeUserFromGroup (UserTicket ticket,
	                              String groupName,
	                              String userName)
    throws SecurityAssistantException {
		boolean result = false;

		if (delegate != null) {
			result = delegate.removeUserFromGroup(ticket, groupName, userName);
		}
		return result;
	}

    public boolean removeGroupFromGroup (UserTicket ticket,
                                     String groupName,
                                     String childGroupName)
    throws SecurityAssistantException {
		boolean result = false;

		if (delegate != null) {
			result = delegate.removeGroupFromGroup(ticket, groupName, childGroupName);
		}
		return result;
	}

    /**
     * Makes one delegate call with just the group name. With no delegate, the group is left as it
     * is.
     */
    public void removeAllFromGroup (UserTicket ticket,
                            String group)
        throws SecurityAssistantException {

		if (delegate != null) {
			delegate.removeAllFromGroup(ticket, group);
		}
	}

    public String[] getUsersOfGroup (UserTicket ticket,
                          String groupName)
        throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getUsersOfGroup(ticket, groupName);
		}
		
		return new String[0];
	}
	
    /**
     * The recursive and direct lookups are separate delegate calls. The proxy never derives one
     * from the other.
     */
    public String[] getUsersOfGroupRecursively(UserTicket ticket,
	                          String groupName)
    throws SecurityAssistantException {
	    
		if (delegate != null) {
			return delegate.getUsersOfGroupRecursively(ticket, groupName);
		}

		return new String[0];
	}
	
    public String[] getGroupsOfGroup(UserTicket ticket,
	                          String groupName)
    throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getGroupsOfGroup(ticket, groupName);
		}
		
		return new String[0];
	}

    public String[] getGroupsOfGroupRecursively(UserTicket ticket,
	                          String groupName)
    throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getGroupsOfGroupRecursively(ticket, groupName);
		}

		return new String[0];
	}

    /**
     * With no delegate, both user and group listings come back as zero-length arrays, not null.
     */
    public String[] getUsers (UserTicket ticket)
        throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getUsers(ticket);
		}

		return new String[0];
	}

    public String[] getGroups (UserTicket ticket)
        throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getGroups(ticket);
		}

		return new String[0];
	}

    /**
     * Parent lookups follow the same pattern as the child lookups above, returning a fresh empty
     * array when there is no delegate.
     */
    public String[] getParentGroupsOfGroup (UserTicket ticket, String groupName)
    throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getParentGroupsOfGroup(ticket, groupName);
		}

		return new String[0];
	}

    public String[] getParentGroupsOfGroupRecursively(UserTicket ticket, String groupName)
    throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getParentGroupsOfGroupRecursively(ticket, groupName);
		}

		return new String[0];
	}

	/**
	 * User-to-group lookups also come in direct and recursive forms, each forwarded to its own
	 * delegate method.
	 */
	public String[] getGroupsOfUser(UserTicket ticket, String userName) throws SecurityAssistantException {
		if (delegate != null) {
			return delegate.getGroupsOfUser(ticket, userName);
		}

		return new String[0];
	}

	public String[] getGroupsOfUserRecursively(UserTicket ticket, String userName) throws SecurityAssistantException {
		if (delegate != null) {
			return delegate.getGroupsOfUserRecursively(ticket, userName);
		}

		return new String[0];
	}

    /**
     * Without a delegate, every user is reported as absent.
     */
    public boolean doesUserExist(UserTicket ticket, String userName)
        throws SecurityAssistantException {
	    boolean result = false;

		if (delegate != null) {
			result = delegate.doesUserExist(ticket, userName);
		}

		return result;
	}

    /**
     * setUserProperties returns the delegate's boolean, while addUserProperties below returns
     * nothing, so only the set form hands back a result.
     */
    public boolean setUserProperties (UserTicket ticket,
                               String userName,
                               Configurator userConfig)
        throws SecurityAssistantException {
		boolean result = false;

		if (delegate != null) {
			result = delegate.setUserProperties(ticket, userName, userConfig);
		}
		return result;
	}

    public void addUserProperties (UserTicket ticket,
                            String userName,
                            Configurator userConfig)
        throws SecurityAssistantException {

		if (delegate != null) {
			delegate.addUserProperties(ticket, userName, userConfig);
		}
	}

    public Configurator getUserProperties (UserTicket ticket,
                                String userName)
        throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getUserProperties(ticket, userName);
		}

		// Returns a new empty Configurator on each call, so a caller that changes it does not
		// affect later results.
		return new Configurator();
	}

    public boolean setGroupProperties (UserTicket ticket,
                                String groupName,
                                Configurator groupConfig)
    throws SecurityAssistantException {
		boolean result = false;

		if (delegate != null) {
			result = delegate.setGroupProperties(ticket, groupName, groupConfig);
		}
		return result;
	}

    public void addGroupProperties (UserTicket ticket,
                             String groupName,
                             Configurator groupConfig)
        throws SecurityAssistantException {

		if (delegate != null) {
			delegate.addGroupProperties(ticket, groupName, groupConfig);
		}
	}

    /**
     * Group properties behave like user properties: set returns a boolean, add returns nothing,
     * and get falls back to a new empty Configurator.
     */
    public Configurator getGroupProperties (UserTicket ticket,
                                 String groupName)
        throws SecurityAssistantException {

		if (delegate != null) {
			return delegate.getGroupProperties(ticket, groupName);
		}

		return new Configurator();
	}

	/**
	 * Permission definition calls return nothing, so with no delegate the caller gets no sign that
	 * no permission was created.
	 */
	public void createPermission (UserTicket ticket,
							   	  String permissionName,
							   	  String permissionClassName)
		throws SecurityAssistantException {

		if (delegate != null) {
			delegate.createPermission(ticket, permissionName, permissionClassName);
		}
	}

	public void removePermission (UserTicket ticket,
							   	  String permissionName)
		throws SecurityAssistantException {

		if (delegate != null) {
			delegate.removePermission(ticket, permissionName);
		}
	}

	/**
	 * Forwarded like removePermission. The proxy keeps no permission state of its own to update.
	 */
	public void unregisterPermissionInfo(UserTicket management, String permission)
		throws SecurityAssistantException {

		if (delegate != null) {
			delegate.unregisterPermissionInfo(management, permission);
		}
	}

	/**
	 * Refresh calls take no ticket and do nothing without a delegate.
	 */
	public void refreshAll() throws SecurityAssistantException {
		if (delegate != null) {
			delegate.refreshAll();
		}
	}

	public void refreshPermissions() throws SecurityAssistantException {
		if (delegate != null) {
			delegate.refreshPermissions();
		}
	}

	public void refreshUsers() throws SecurityAssistantException {
		if (delegate != null) {
			delegate.refreshUsers();
		}
	}

	/**
	 * Single-name refreshes pass only the name. The proxy does not check that the user or group
	 * exists.
	 */
	public void refreshUser(String userName) throws SecurityAssistantException {
		if (delegate != null) {
			delegate.refreshUser(userName);
		}
	}

	public void refreshGroups() throws SecurityAssistantException {
		if (delegate != null) {
			delegate.refreshGroups();
		}
	}

	public void refreshGroup(String groupName) throws SecurityAssistantException {
		if (delegate != null) {
			delegate.refreshGroup(groupName);
		}
	}

	public void refreshUserPermissions(String userName) throws SecurityAssistantException {
		if (delegate != null) {
			delegate.refreshUserPermissions(userName);
		}
	}

	public void refreshGroupPermissions(String groupName) throws SecurityAssistantException {
		if (delegate != null) {
			delegate.refreshGroupPermissions(groupName);
		}
	}

	/**
	 * Returns null rather than an empty value when there is no delegate, unlike the listing
	 * methods above.
	 */
	public String findDefaultResourceInUserProfile(UserTicket ticket, String base, boolean tempProfile) throws SecurityAssistantException {
		String resource = null;
		if (delegate != null) {
			resource = delegate.findDefaultResourceInUserProfile(ticket, base, tempProfile);
		}
		return resource;
	}

	/**
	 * Can also throw BadResourceException from the delegate. Without a delegate it returns null
	 * and saves nothing.
	 */
	public String savePersonalResourceIfChanged(UserTicket ticket, String processType, String base, String value) throws BadResourceException,SecurityAssistantException {
		String resource = null;
		if (delegate != null) {
			resource = delegate.savePersonalResourceIfChanged(ticket, processType, base, value);
		}
		return resource;
	}

	/**
	 * Returns normally without a delegate; only the delegate can raise SecurityAssistantException
	 * here.
	 */
	public void checkPassword(UserTicket ticket, String password) throws SecurityAssistantException {
		if (delegate != null) {
			delegate.checkPassword(ticket, password);
		}
	}

	/**
	 * Declares no checked exception, like uninitialize below, and returns null when there is no
	 * delegate.
	 */
	public String getAdminEventBrokerName() {
		return delegate != null ? delegate.getAdminEventBrokerName() : null;
	}

	/**
	 * Adapters registered by the constructor are not removed here.
	 */
	public void uninitialize() {
		if (delegate != null) {
			delegate.uninitialize();
		}
	}
}
