/*
 * Keeps one group's profile and permissions as two files in that group's own folder under the
 * groups folder of the security home. Load methods replace the in-memory state from these files,
 * and save methods write a file from the in-memory state. Directory and configuration failures are
 * logged and rethrown as critical assistant exceptions.
 */
package com.zalrizo.security.assistant.directory;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.Group;
import com.zalrizo.security.assistant.SecurityAssistantException;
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
 * Group whose profile and permissions are kept in the security directory, in the same layout as
 * {@link DirectoryUser} under the Groups folder.
 */
public class DirectoryGroup extends Group implements IDirectoryDefs
{
    public DirectoryGroup(String name) throws SecurityAssistantException
    {
        super(name);
    }

    public DirectoryGroup(String name, Configurator properties) throws SecurityAssistantException
    {
        super(name, properties);
    }

    private String getFolder()
    {
        // The name goes into the path unchanged, so a group "staff" uses home + GROUPS_FOLDER +
        // "/staff/" and keeps its profile in ".../staff/staff.cfg". The trailing slash lets
        // callers append a file name directly.
        return SecuritySystem.getSecurityHome() + GROUPS_FOLDER + '/' + name_ + '/';
    }

    private static SecurityAssistantException toAssistantException(Exception ex)
    {
        // Logs first, then wraps. Because the result comes from createErrorMessage, it is
        // critical, has no user name, carries the original message and keeps the original
        // exception as its cause.
        GlobalSystem.getLogFacility().error().write(ex);
        return (SecurityAssistantException) SecurityAssistantException
            .createErrorMessage(ex.getMessage()).initCause(ex);
    }

    /**
     * Properties are set to {@code null} if the group profile does not exist.
     */
    @Override
    protected void loadProperties() throws SecurityAssistantException
    {
        // A fresh Configurator on each load, so nothing from an earlier profile survives a reload.
        properties_ = new Configurator();
        try {
            String path = getFolder() + name_ + ".cfg";
            if (SimpleDirectoryAccess.containsResource(path)) {
                properties_.loadFromDirectory(path);
            } else {
                // Null signals a missing profile; the collection's loadGroups skips such groups.
                properties_ = null;
            }
        } catch (BadConfigFileException ex) {
            throw toAssistantException(ex);
        } catch (DirectoryException ex) {
            throw toAssistantException(ex);
        }
    }

    @Override
    protected void loadPermissions() throws SecurityAssistantException
    {
        // Cleared first so that a reload does not duplicate permissions already in memory.
        permissions_.clear();
        try {
            IDirectoryResource dres = SimpleDirectoryAccess.retrieveResource(getFolder() + PERMISSIONS_FILENAME);
            // No permissions file means the group has no permissions.
            if (dres != null) {
                ISizedIterator permissionsData = XMLData.createOnResource(dres).getDocumentPartsByTagName(PERMISSION_ELEMENT);
                while (permissionsData.hasNext()) {
                    BasePermission[] resPermissions = XmlPermissionConverter.convert((XMLData) permissionsData.next());
                    for (int j = 0; j < resPermissions.length; j++) {
                        // A permission equal to one already read, from this part or an earlier
                        // one, is kept only once.
                        if (!permissions_.contains(resPermissions[j])) {
                            permissions_.add(resPermissions[j]);
                        }
                    }
                }
            }
        } catch (XMLException ex) {
            // Unlike the other failures, malformed XML is wrapped here without being logged.
            throw (SecurityAssistantException) SecurityAssistantException
                .createErrorMessage(ex.getMessage()).initCause(ex);
        } catch (DirectoryException ex) {
            // resource not found
        }
    }

    @Override
    protected void saveProperties() throws SecurityAssistantException
    {
        try {
            // Date stamping is turned off before every write of the profile.
            properties_.setAllowToStoreDate(false);
            properties_.saveToDirectory(getFolder() + name_ + ".cfg");
        } catch (BadConfigFileException ex) {
            throw toAssistantException(ex);
        }
    }

    @Override
    protected void savePermissions() throws SecurityAssistantException
    {
        XMLData permissionsRecord = new XMLData();
        permissionsRecord.setDocumentRoot(permissionsRecord.createNewElement(PERMISSIONS_ELEMENT));
        XMLData permissionsSection = permissionsRecord.getDocumentPart(PERMISSIONS_ELEMENT);
        // Permissions are split into groups, and each group becomes one XML part under the
        // PERMISSIONS_ELEMENT root.
        BasePermission[][] permissions = PermissionUtilityFunctions.splitToEqualGroups(permissions_);
        for (int i = 0; i < permissions.length; ++i) {
            permissionsSection.addData(XmlPermissionConverter.convert(permissions[i]));
        }
        try {
            // The document is built completely in memory before this single write of the group's
            // permissions file.
            permissionsRecord.saveToDirectory(getFolder() + PERMISSIONS_FILENAME);
        } catch (DirectoryException ex) {
            throw toAssistantException(ex);
        }
    }

    @Override
    public void removeStorage() throws SecurityAssistantException
    {
        try {
            // There is no trailing slash here, so the whole group folder goes, profile and
            // permissions alike.
            SimpleDirectoryAccess.removeFolder(SecuritySystem.getSecurityHome() + GROUPS_FOLDER + '/' + name_);
        } catch (DirectoryException ex) {
            throw toAssistantException(ex);
        }
    }
}
