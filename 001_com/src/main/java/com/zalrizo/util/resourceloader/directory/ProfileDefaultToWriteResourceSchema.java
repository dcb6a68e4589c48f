/*
 * Builds write-target names directly in one user's profile instead of searching group profiles.
 * Listing likewise reads only that single user's folder. The USER_ID variable is preferred, and
 * the current ticket's user is the fallback.
 */
package com.zalrizo.util.resourceloader.directory;

import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;

public class ProfileDefaultToWriteResourceSchema extends ProfileResourceSchema {
	protected String getFullNameImpl(String resourceType, String objectId, String extension, String userId) {
		return SecurityUtilities.getResourceNameForUser(userId != null ? new UserTicket(null, userId) : GlobalSystem.getUserTicket(), 
			resourceType, objectId + (extension != null ? "." + extension : ""));
	}

	public String[] listAvailableNames() {
		String userId = getVariableValue(USER_ID_VARIABLE);
		if (userId == null)
		    userId = GlobalSystem.getUserTicket().getUserId();
		String baseFolder = getBaseFolderForChoosenNames(getProfileSubPath());
		return listBaseFolder(SecurityUtilities.getResourceNameForUser(new UserTicket(null, userId), null, baseFolder));
	}
}
