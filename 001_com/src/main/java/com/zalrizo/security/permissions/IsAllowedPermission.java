/*
 * Grants access by looking up a user name in a comma-separated user-list parameter whose system
 * variables are expanded against a user ticket. The expanded names are cached as a set, tied to
 * the user id of the ticket that built it. isAllowed rebuilds the set when nothing is cached or
 * the ticket's user id differs from the cached one. onSystemVariableChanged and copyToGroup clear
 * the set, so the next check rebuilds it. merging unites the user lists of same-named permissions.
 */
package com.zalrizo.security.permissions;

import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.security.Permission;
import java.util.HashSet;

/**
 * Class IsAllowedPermission - the super class of Permissions, that uses "isAllowed" operation and "userList" parameter.
 */
public class IsAllowedPermission extends BasePermission implements SecurityUtilities.ISystemVariableListener
{
	private static final long serialVersionUID = 1L;
	private HashSet<String> allowedUsers;
	private UserTicket cachedUserTicket;

  private static final String userListParam = "userList";

  public IsAllowedPermission(String applicationName, String processType, IParameterContainer parameters)
  {
    super(applicationName, processType, parameters);
  }

  /**
   * Every user-list lookup in this class goes through this method, so a subclass can override it
   * to read its list from another parameter.
   */
  protected String getUserListParamId() {
  	return userListParam;
  }

  /**
   * Spawns UnsupportedOperationException, due to inability to test permission
   * independently from user security ticket.
   * 
   * @param permission
   *            unused
   * @return unused
   */
  @Override
  public final boolean implies(Permission permission) {
      throw new UnsupportedOperationException(
              "This permission doesn't support 'implies'.");
  }

	public synchronized boolean isAllowed(String user, UserTicket tkt) {
		// cachedUserTicket is read only when allowedUsers is non-null, and both are set together
		// below, so short-circuit evaluation keeps this from dereferencing a null ticket.
		if (allowedUsers == null || !cachedUserTicket.getUserId().equals(tkt.getUserId())) {
    	String list = SecurityUtilities.expandSystemVariables((String) getParameters()
							.getParameterValue(getUserListParamId()), tkt, "", this);
			String[] users = UtilityFunctions.getTokens(list, ",", true);
			allowedUsers = new HashSet<String>();
			// The loop body is empty; the index advances inside the add call, and repeated names
			// collapse in the set.
			for (int i = 0; i < users.length; allowedUsers.add(users[i++]));
			cachedUserTicket = tkt;
		}
		// A system-ticket user id passes even when the list names nobody.
		return allowedUsers.contains("*") || allowedUsers.contains(user)
				|| UserTicket.getSystemTicket().getUserId().equals(tkt.getUserId());
	}

  @Override
  public void merging(BasePermission mergedPermission)
  {
    if (equalsByName(mergedPermission))
    { // build list of users
      String otherUserListStr = (String)mergedPermission.getParameters().getParameterValue(getUserListParamId());
      String thisUserListStr = (String)getParameters().getParameterValue(getUserListParamId());
      String[] otherGroups = new String[0];
      String[] thisGroups = new String[0];
      if ( otherUserListStr != null ) {
      	otherGroups = UtilityFunctions.getTokens(otherUserListStr, ",", true); 
      }
      if ( thisUserListStr != null ) {
      	thisGroups = UtilityFunctions.getTokens(thisUserListStr, ",", true);
      }
      // Duplicates across both lists are dropped before the union is joined back with commas.
      thisGroups = UtilityFunctions.uniteArrays(otherGroups, thisGroups);
      parameters_.setParameterValue(getUserListParamId(), UtilityFunctions.arrayToString(thisGroups, ","));
    }
  }
  
  @Override
  public BasePermission copyToGroup(String fromGroupName, String toGroupName)
  {
    IsAllowedPermission permission = (IsAllowedPermission)copyToGroup(fromGroupName, toGroupName, getUserListParamId());
    // Clearing the cache makes the copy rebuild its set from its own user list on the next
    // isAllowed call.
    permission.allowedUsers = null;
    return permission;
  }

	@Override
	public synchronized void onSystemVariableChanged() {
		allowedUsers = null;
	}
}
