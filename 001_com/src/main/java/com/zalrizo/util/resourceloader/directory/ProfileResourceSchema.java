/*
 * Common base for schemas that keep resources in user profiles. It reads profileSubPath after the
 * inherited type and variable configuration and picks a sub-path for each resource type.
 * Subclasses implement getFullNameImpl to build the actual name, and this class then makes sure
 * the result carries a scheme prefix.
 */
package com.zalrizo.util.resourceloader.directory;

import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.resourceloader.IResourceInfo;
import com.zalrizo.util.xml.XMLData;

public abstract class ProfileResourceSchema extends UserActionSchema
	implements IListableResourceSchema {
	
	protected static final String PROFILE_SUB_PATH_ATTR = "profileSubPath";
	
	private String profileSubPath;
	
	public void setConfiguration(XMLData config) {
        super.setConfiguration(config);
        // The super call comes first, so resource types and variables are loaded before this
        // attribute. A missing attribute leaves the field null.
        profileSubPath = config.getAttributeStringValue(PROFILE_SUB_PATH_ATTR);
	}
	
	protected final String getProfileSubPath() {
		return profileSubPath;
	}
	
	public <Identifier> String getResourceFullName(final IResourceInfo<Identifier> info, final IFileNameGenerator<Identifier> fileNameGenerator) {
	    String resourceFullName = getFullNameImpl(resolveProfileSubPath(info.getResourceType()), fileNameGenerator.getFileName(info.getResourceName()),
			getFileExtensionForResource(info), getVariableValue(USER_ID_VARIABLE));
	    
	    if (resourceFullName != null && !resourceFullName.contains("://")) {
	    	resourceFullName = "directory://" + resourceFullName;
	    }
	    
	    return resourceFullName;
	}
	
	public String getBasePathForResources(String resourceType) {
		String userId = getVariableValue(USER_ID_VARIABLE);
		// Only works when the USER_ID variable is set; passing an empty object name yields the
		// folder path for the type.
		if (userId != null)
			return SecurityUtilities.getResourceNameForUser(new UserTicket(null, userId), 
				resolveProfileSubPath(resourceType), "");
		throw new IllegalStateException("Listing not supported for this schema if userId is not defined");
	}
	
	protected abstract String getFullNameImpl(String resourceType, String objectId, String extension, String userId);
	
	private String resolveProfileSubPath(String resourceType) {
		// A per-type profileSubPath overrides the schema-wide one. An unconfigured type makes
		// getParamValue throw IllegalStateException.
		String profileSubPaz = getParamValue(resourceType, PROFILE_SUB_PATH_ATTR);
		if (profileSubPaz == null)
			profileSubPaz = applyVariables(profileSubPath);
		return profileSubPaz;
	}
}
