/*
 * Stores one user's profile and permissions as files in the security directory: the profile is a
 * config file at Users/<name>/<name>.cfg and the permissions are an XML file at
 * Users/<name>/permissions.xml, both under the security home. The load and save overrides fill or
 * write the inherited properties_ and permissions_ fields, and removeStorage deletes the user's
 * folder that holds both files. Directory and config errors are logged and rethrown as
 * SecurityAssistantException with the original as cause. The exception is loadPermissions, which
 * treats a DirectoryException as a user with no permissions.
 */
package com.zalrizo.security.assistant.directory;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.assistant.User;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.PermissionUtilityFunctions;
import com.zalrizo.security.permissions.xml.XmlPermissionConverter;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

/**
 * User whose profile and permissions are kept in the security directory.
 */
public class DirectoryUser extends User implements IDirectoryDefs 
{
    /**
     * Constructs a User object only with name. 
     */  
    public DirectoryUser(String name) throws SecurityAssistantException
    {
        super(name);
    }
    
    public DirectoryUser(String name, Configurator user) throws SecurityAssistantException
    {
        super(name, user);
    }


    /**
     * Load profile from directory.
     * Properties are set to {@code null} if the user profile does not exist.
     * 
     * @throws SecurityAssistantException
     */ 
    @SuppressWarnings("unchecked")
    @Override
    protected void loadProperties() throws SecurityAssistantException 
    {
        // Any earlier profile is dropped first; if loading then throws, properties_ keeps this new
        // object rather than the old one.
        properties_ = new Configurator();
        try {
            // The home is joined to "Users" with no separator, so the path is only right if the
            // home ends in '/'; for a home "Security/" and user "bob" the path is
            // "Security/Users/bob/bob.cfg".
            String userProfilePath = SecuritySystem.getSecurityHome() 
                + USERS_FOLDER +'/' + name_ + "/" + name_ + ".cfg";
            if (SimpleDirectoryAccess.containsResource(userProfilePath)) 
            {   // not throw exception on missed file
                properties_.loadFromDirectory(userProfilePath);
            } else {
                // A null profile marks a folder without a profile file;
                // DirectoryUsersCollection.loadUsers checks getProperties() for null to leave such
                // users out.
                properties_ = null;
            }
        } catch (BadConfigFileException ex) {
            GlobalSystem.getLogFacility().error().write(ex);
            // initCause returns Throwable, hence the cast; the original message is reused and the
            // original exception kept as cause.
            throw (SecurityAssistantException) SecurityAssistantException
                .createErrorMessage(ex.getMessage()).initCause(ex);
        } catch (DirectoryException ex) {
            GlobalSystem.getLogFacility().error().write(ex);
            throw (SecurityAssistantException) SecurityAssistantException
                .createErrorMessage(ex.getMessage()).initCause(ex);
        } 
    }

    /**
     * Load and converts permissions to object.
     * If DirectoryException is thrown, the permissions are left empty.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void loadPermissions() throws SecurityAssistantException 
    {
        String path = SecuritySystem.getSecurityHome() 
            + USERS_FOLDER +'/' + name_ + "/" + PERMISSIONS_FILENAME;
        
        // Clearing first means a missing file, whether a null resource or a DirectoryException,
        // leaves an empty permission set rather than stale entries.
        permissions_.clear();
        try
        {
            IDirectoryResource dres = SimpleDirectoryAccess.retrieveResource(path);
            if (dres != null)
            {
                XMLData xmlData = XMLData.createOnResource(dres);
                ISizedIterator permissionsData = xmlData.getDocumentPartsByTagName(PERMISSION_ELEMENT);

                while (permissionsData.hasNext())
                {
                    XMLData onePermission = (XMLData) permissionsData.next();
                    // One Permission element may convert to several permissions, or to null, which
                    // is skipped.
                    BasePermission[] resPermissions =
                            XmlPermissionConverter.convert(onePermission);
                        
                    // avoid adding same permission twice
                    if (resPermissions != null)
                    {
                        for (int j = 0; j < resPermissions.length; j++) 
                        {
                            // Relies on BasePermission equality: if two elements convert to equal
                            // permissions, only the first is kept.
                            boolean emplaced = permissions_.contains(resPermissions[j]);
                            if (!emplaced) { // avoid duplicates
                                permissions_.add(resPermissions[j]); 
                            }
                        }
                    }
                }
            }
        } catch (XMLException ex)
        {
            // Malformed XML fails the load and, unlike the save paths, is not logged here.
            throw (SecurityAssistantException) SecurityAssistantException
                    .createErrorMessage(ex.getMessage()).initCause(ex);
        } catch (DirectoryException ex)
        { // resource not found        	
        }
    }

    @Override
    protected void saveProperties() throws SecurityAssistantException 
    {
        try {
            String path = SecuritySystem.getSecurityHome() 
                        + USERS_FOLDER +'/' + name_ + "/" + name_ + ".cfg";
            // Requires properties_ to be set; loadProperties leaves it null when the user had no
            // profile file.
            properties_.setAllowToStoreDate(false);
            properties_.saveToDirectory(path);                
        } catch (BadConfigFileException ex) {
            GlobalSystem.getLogFacility().error().write(ex);
            throw (SecurityAssistantException) SecurityAssistantException
                .createErrorMessage(ex.getMessage()).initCause(ex);
        }
    }

    /**
     * Saves the user's permissions, split into groups of equal kind, to the permissions file.
     */
    @Override
    protected void savePermissions() throws SecurityAssistantException 
    {
        XMLData permissionsRecord = new XMLData();
        permissionsRecord.setDocumentRoot(permissionsRecord.createNewElement(PERMISSIONS_ELEMENT));

        XMLData permissionsSection = permissionsRecord.getDocumentPart(PERMISSIONS_ELEMENT);
        
        // Permissions of equal kind are grouped so that each group becomes one element, the
        // reverse of loadPermissions, where one element converts to an array.
        BasePermission[][] permissions = PermissionUtilityFunctions.splitToEqualGroups(permissions_);
        
        for (int i = 0; i < permissions.length; ++i)
        {
            permissionsSection.addData(XmlPermissionConverter.convert(permissions[i]));
        }

        try
        {
            String path = SecuritySystem.getSecurityHome() 
                        + USERS_FOLDER +'/' + name_ + "/" + PERMISSIONS_FILENAME;
            
            // Only directory errors are caught; the document is fully built in memory before this
            // write.
            permissionsRecord.saveToDirectory(path);
        } catch (DirectoryException ex)
        {
            GlobalSystem.getLogFacility().error().write(ex);
            throw (SecurityAssistantException) SecurityAssistantException
                    .createErrorMessage(ex.getMessage()).initCause(ex);
        }
    }
    
    @Override
    public void removeStorage() throws SecurityAssistantException 
    {
        // The folder holds both the profile and the permissions file, so removing it removes all
        // of the user's stored data.
        String path = SecuritySystem.getSecurityHome() 
                  + USERS_FOLDER + '/' + name_;

        try {
            SimpleDirectoryAccess.removeFolder(path);
        } catch (DirectoryException ex) {
            GlobalSystem.getLogFacility().error().write(ex);
            throw (SecurityAssistantException) SecurityAssistantException
                .createErrorMessage(ex.getMessage()).initCause(ex);
        }
    }
}
