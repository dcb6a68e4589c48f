package com.zalrizo.report.util;

public class RPTNamedXMLIncludeResolver extends RPTAbstractWorkspaceXMLIncludeResolver<String> {

	//Create resource info for identifier name and type
    @Override
    protected RPTWorkspaceResourceInfo<String> getWorkspaceResourceInfo(String identifier, String resourceType) {
		// The include name is used directly as the identifier, with no parsing.
		return new RPTWorkspaceResourceInfo<String>(resourceType, identifier);
	}

    //Convert string to "Identifier" object.
	@Override
    protected String stringToIdentifier(String resourceName, String resourceType) {
		// Names map one to one to identifiers; resourceType is not used here.
		return resourceName;
	}

}
