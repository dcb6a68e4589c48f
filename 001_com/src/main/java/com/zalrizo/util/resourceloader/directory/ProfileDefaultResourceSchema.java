/*
 * Resolves profile resources for reading by searching the user's profile through
 * SecurityUtilities.findResourceInUserProfile2, so a resource can come from the user or from one
 * of its groups. To list chosen-resource names, it collects the current user and every group it
 * belongs to, following parent groups transitively. It then merges the folder listings from each
 * of those profiles. Configuration and sub-path handling come from ProfileResourceSchema, and
 * listing needs the profileSubPath attribute.
 */
package com.zalrizo.util.resourceloader.directory;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.util.HashSet;
import java.util.Set;

public class ProfileDefaultResourceSchema extends ProfileResourceSchema {
	protected String getFullNameImpl(String resourceType, String objectId, String extension, String userId) {
		// A null userId falls back to the current ticket from GlobalSystem. The extension is added
		// with a dot only when present, so "report" with "xml" gives "report.xml", and with null
		// it stays "report".
		return SecurityUtilities.findResourceInUserProfile2(
			userId != null ? new UserTicket(null, userId) : GlobalSystem.getUserTicket(), 
			resourceType, objectId + (extension != null ? "." + extension : ""), false);
	}

	public String[] listAvailableNames() {
		String[] res = EmptyArrays.STRING_ARRAY;
		// The check runs before any security lookup, so a schema without a configured
		// profileSubPath fails at once instead of quietly returning nothing.
		if (getProfileSubPath() == null)
			throw new IllegalStateException("Listing is impossible because 'profileSubPath' attribute " +
			"is not defined. Reconfiguration is needed.");
		// A set holds the user and group ids, so each profile folder is listed once even when
		// several groups lead to the same parent.
		Set<String> lookupNames = new HashSet<String>();
		try {
			String userId = GlobalSystem.getUserTicket().getUserId();
			lookupNames.add(userId);
			// Without a security system, only the user's own profile is listed.
			if (SecuritySystem.getInstance() != null) {
				// If the ticket's id is itself one of the known groups, it is treated as a group
				// and its parent groups are used; otherwise the groups the user belongs to are
				// used.
				String[] groups = UtilityFunctions.indexOfInArray(userId, SecuritySystem.getInstance().getAdminAssistant().getGroups(null)) >= 0 ?
					SecuritySystem.getInstance().getAdminAssistant().getParentGroupsOfGroup(null, userId) :
					SecuritySystem.getInstance().getAdminAssistant().getGroupsOfUser(null, userId);
				for (String group : groups)
					addGroupWithParents(group, lookupNames);
			}
			for (String id : lookupNames) {
				String baseFolder = getBaseFolderForChoosenNames(getProfileSubPath());
				res = UtilityFunctions.uniteArrays(res,
					listBaseFolder(SecurityUtilities.getResourceNameForUser(new UserTicket(null, id), null, baseFolder)));
			}
		} catch (SecurityAssistantException e) {
			// A security failure is logged and does not propagate; the result holds whatever was
			// gathered before it, possibly nothing.
			GlobalSystem.getLogFacility().error().write(e);
		}
		return res;
	}
	
	/**
	 * Recursion follows parent groups upward; a group already in the set is not followed again,
	 * so a group cycle ends.
	 */
	private void addGroupWithParents(String group, Set<String> lookupNames) throws SecurityAssistantException {
		if (!lookupNames.add(group))
			return;
		for (String parentGroup : SecuritySystem.getInstance().getAdminAssistant().getParentGroupsOfGroup(null, group)) {
			addGroupWithParents(parentGroup, lookupNames);
		}
	}
}
