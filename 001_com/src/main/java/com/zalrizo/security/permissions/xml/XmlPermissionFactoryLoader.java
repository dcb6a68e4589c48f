/*
 * Reads and writes the permission factory's registrations, which map an application-qualified
 * permission name to an implementation class name. load turns each Permission element into one
 * registration per listed application, taking the class either from a kind alias resolved through
 * the security system's permission info registry or from an implementationClass attribute. save
 * groups the registered names back by permission identifier and writes one Permission element per
 * group to the same resource name.
 */
package com.zalrizo.security.permissions.xml;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IPermissionFactory;
import com.zalrizo.security.permissions.IPermissionFactoryLoader;
import com.zalrizo.security.permissions.IPermissionInfo;
import com.zalrizo.security.permissions.PermissionFactory;
import com.zalrizo.security.permissions.PermissionUtilityFunctions;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class XmlPermissionFactoryLoader implements IPermissionFactoryLoader
{
	protected static final String PERMISSIONS_ELEMENT = "Permissions";
	protected static final String PERMISSION_ELEMENT = "Permission";
	protected static final String PERMISSION_IDENTIFIER_TAG = "identifier";
	protected static final String PERMISSION_APPLICATION_NAME_TAG = "applicationName";
	protected static final String PERMISSION_KIND_TAG = "kind";
	
	/**
	 * Resource name shared by load and save, so save writes to the location load reads from.
	 */
	protected String resource_;
	
	public XmlPermissionFactoryLoader(String resourceName)
	{
		resource_ = resourceName;
	}//end of XmlPermissionFactoryLoader()

	public IPermissionFactory load() throws BadResourceException, XMLException
	{
		PermissionFactory result = new PermissionFactory();
		try
		{
			IDirectoryResource resource = SimpleDirectoryAccess.retrieveResource(resource_);
			// A resource that cannot be found yields an empty factory instead of an error;
			// directory failures are rethrown as BadResourceException.
			if (resource != null)
			{
				XMLData xmlRoot = XMLData.createOnResource(resource);
				ISizedIterator permissionsIter = xmlRoot.getDocumentPartsByTagName(PERMISSION_ELEMENT);
				while (permissionsIter.hasNext())
				{
					XMLData permissionXmlData = (XMLData)permissionsIter.next();
					String applicationName = permissionXmlData.getAttributeStringValue(
					              PERMISSION_APPLICATION_NAME_TAG, "*");
					String appName = applicationName;
					String permissionId = permissionXmlData.getAttributeStringValue(PERMISSION_IDENTIFIER_TAG, null);
					String permissionKind = permissionXmlData.getAttributeStringValue(PERMISSION_KIND_TAG, null);
					String permissionClassName = permissionXmlData.getAttributeStringValue("implementationClass", null);
					if (permissionId == null)
						throw new XMLException(PERMISSION_IDENTIFIER_TAG, PERMISSION_ELEMENT);
					// A kind alias takes precedence: its registered class replaces any
					// implementationClass attribute, and an unknown alias throws XMLException.
					if (permissionKind != null)
					{
						IPermissionInfo permissionInfo = SecuritySystem.getInstance().getPermissionInfoRegistry().getPermissionInfo(permissionKind);
						if (permissionInfo == null)
							throw new XMLException(PERMISSION_KIND_TAG, PERMISSION_ELEMENT, permissionKind);
						permissionClassName = permissionInfo.getPermissionClassName();
					}
					// At least one of kind or implementationClass must be given.
					if (permissionClassName == null)
						throw new XMLException("implementationClass", "Permission");
					String[] appNames = PermissionUtilityFunctions.parseAppNamesList(appName);
					for (int i = 0; i < appNames.length; i++)
					{
						result.registerPermission(BasePermission.buildPermissionName(appNames[i], permissionId), permissionClassName);
					}
				}//while ( permissionsIter.hasNext() )
			}//if (resource != null)
		}//try global
		catch (DirectoryException ex)
		{
			throw new BadResourceException(ex);
		}
		return result;
	}//end of load()

	public void save(IPermissionFactory registry) throws BadResourceException
	{
		// The listing and lookup calls below are made on PermissionFactory, so any other registry
		// type is rejected with IllegalArgumentException.
		if (registry instanceof PermissionFactory)
		{
			PermissionFactory unfoldedRegistry = (PermissionFactory)registry;
			XMLData xmlData = new XMLData();
			String[] registeredPermissions = unfoldedRegistry.getRegisteredPermissionNames();
			Map appNamesMap = new HashMap();
			// Builds a map from permission identifier to the application names registered for it;
			// names built from (app1, read) and (app2, read) give read -> [app1, app2], later
			// written as one element.
			for (int i = 0; i < registeredPermissions.length; i++)
			{
				String identifier = BasePermission.parsePermissionId(registeredPermissions[i]);
				String appName = BasePermission.parseAppName(registeredPermissions[i]);
				if (!appNamesMap.containsKey(identifier))
					appNamesMap.put(identifier, new ArrayList());
				((List)appNamesMap.get(identifier)).add(appName);
			}
			xmlData.setDocumentRoot(xmlData.createNewElement(PERMISSIONS_ELEMENT));
			XMLData permissionsElement = xmlData.getDocumentPart(PERMISSIONS_ELEMENT);
			// Elements come out in HashMap key order, not registration order.
			for (Iterator i = appNamesMap.keySet().iterator(); i.hasNext();)
			{
				String permissionId = (String)i.next();
				ArrayList appNamesAL = (ArrayList)appNamesMap.get(permissionId);
				String[] appNames = (String[]) appNamesAL.toArray(new String[appNamesAL.size()]);
				String appNamesList = PermissionUtilityFunctions.createAppNamesList(appNames);
				// The class registered for the group's first application stands for the whole
				// group, so differing classes under one identifier are written as that single
				// class.
				String implClass = unfoldedRegistry.getRegisterPermissionClassName(BasePermission.buildPermissionName(appNames[0],
	                                                                                                                  permissionId));
				XMLData permissionXML = new XMLData();
				permissionXML.setDocumentRoot(permissionXML.createNewElement(PERMISSION_ELEMENT));
				permissionXML.setAttributeValue(PERMISSION_IDENTIFIER_TAG, permissionId);
				permissionXML.setAttributeValue(PERMISSION_APPLICATION_NAME_TAG, appNamesList);
				IPermissionInfo info = SecuritySystem.getInstance().getPermissionInfoRegistry().getPermissionInfoByClassName(implClass);
				// Writing the alias as kind mirrors load, which resolves kind back to a class;
				// classes without an alias are written by name.
				if (info != null && info.getAlias() != null)
					permissionXML.setAttributeValue(PERMISSION_KIND_TAG, info.getAlias());
				else
					permissionXML.setAttributeValue("implementationClass", implClass);
				permissionsElement.addData(permissionXML);
			}
			try
			{
				xmlData.saveToDirectory(resource_);
			}
			catch (DirectoryException ex)
			{
				throw new BadResourceException(ex);
			}
		}
		else
		{
			throw new IllegalArgumentException("XmlPermissionFactoryLoader doesn't support save/load " + registry.getClass().getName());
		}
	}//end of save( IPermissionFactory registry )
}
