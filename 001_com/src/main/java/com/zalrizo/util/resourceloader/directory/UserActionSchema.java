package com.zalrizo.util.resourceloader.directory;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * The average implementation of resource schema to be used with {@link DirectoryResourceLoader directory-based resource loader}
 * and allowing to choose required resource (for example, service instance when service wrapper resource is used) by user 
 * using special context variable.
 * <br>It provides default implementation of {@link #listAvailableNames()} which lists all the items in special
 * folder (represents as configuration attribute <code>base</code> with context variables) and thus
 * expects that each item is a separate directory. 
 * Subclasses may choose another way of implementation 
 * implementing their own <code>listAvaliableNames()</code> method.
 *
 */
public abstract class UserActionSchema extends XmlConfigurableSchema
	implements IUserActionResourceSchema {
	
	/**
	 * The name of variable which should contain name of user chosen resource.
	 */
	public static final String VAR_RESOURCE_CHOOSEN_BY_USER = "ChosenResource";
	
	protected static final String BASE_VAR_NAME = "BASE";
	
	public void setChosenResourceName(String resourceName) {
		putVariable(VAR_RESOURCE_CHOOSEN_BY_USER, resourceName);
	}

	public String getChosenResourceName() {
		return getVariableValue(VAR_RESOURCE_CHOOSEN_BY_USER);
	}

	public String[] listAvailableNames() {
		return listBaseFolder(getBaseFolderForChoosenNames(getVariableValue(BASE_VAR_NAME)));
	}
	
	/**
	 * Returns only the last path part of items that are folders, since each chosen resource is
	 * expected to be a directory.
	 */
	protected String[] listBaseFolder(String baseFolder) {
		try {
			String[] name = ResourceLoader.doesResourceExist(baseFolder)
				? ResourceLoader.getInstance().listResourceNames(baseFolder) : EmptyArrays.STRING_ARRAY;
			List<String> lst = new ArrayList<String>(name.length);
			for (int i = 0; i < name.length; i++)
				if (ResourceLoader.getInstance().isFolder(name[i])) {
					lst.add(UtilityFunctions.getFileName(name[i]));
				}
			return lst.toArray(new String[lst.size()]);
		} catch (ResourceLoaderException e) {
			// Listing errors are logged and yield an empty array.
			GlobalSystem.getLogFacility().error().write("Could not list folder '" + baseFolder + "': ", e);
			return EmptyArrays.STRING_ARRAY;
		}
	}
	
	/**
	 * Cuts the path just before the chosen-resource variable, e.g. "a/b/$(ChosenResource)" gives
	 * "a/b", dropping the separator before it.
	 */
	protected String getBaseFolderForChoosenNames(String value) {
		int index = value.indexOf("$(" + VAR_RESOURCE_CHOOSEN_BY_USER);
		// Index 0 means the variable starts the path, so there is no base folder and "" is
		// returned.
		if (index > 0)
			return applyVariables(value.substring(0, index-1));
		if (index < 0)
			return applyVariables(value);
		return "";
	}
}
