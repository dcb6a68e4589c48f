/*
 * Wraps another IDirectory and forwards each call to it after an access check, except isFolder,
 * which is forwarded unchecked. Reads always pass. Writes pass when the current caller, or a
 * configured super-user, holds the write action permission. Otherwise the IPathChecker decides,
 * and a refusal raises DirectoryException with code 2 before the wrapped directory is touched.
 */
package com.zalrizo.directory;

import com.zalrizo.security.SecurityService;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.permissions.ActionPermission;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;

import javax.naming.CompoundName;

public class SecureDirectoryWrapper implements IDirectory
{
    /**
     * One action permission name, checked both for the current caller and for the super-user
     * ticket; holding it lets a write skip the path checker.
     */
    private static final String WRITE_PERMISSION_NAME = "WriteToNotSharedDirectoryFolders";

    private final IDirectory directory;
    private IPathChecker pathChecker;

    public SecureDirectoryWrapper(IDirectory directory, IPathChecker pathChecker)
    {
        this.directory = directory;
        this.pathChecker = pathChecker;
    }

    @Override
    public boolean storeResource(CompoundName name, IDirectoryResource resource) throws DirectoryException
    {
        checkAccess(name, true);

        return directory.storeResource(name, resource);
    }

    @Override
    public boolean appendResource(CompoundName name, IDirectoryResource resource) throws DirectoryException
    {
        checkAccess(name, true);

        return directory.appendResource(name, resource);
    }

    @Override
    public IDirectoryResource retrieveResource(CompoundName name) throws DirectoryException
    {
        checkAccess(name, false);

        return directory.retrieveResource(name);
    }

    @Override
    public boolean containsResource(CompoundName name) throws DirectoryException
    {
        checkAccess(name, false);

        return directory.containsResource(name);
    }

    /**
     * isFolder is the only operation forwarded with no checkAccess call, so folder existence can
     * be queried for any path.
     */
    @Override
    public boolean isFolder(CompoundName name) throws DirectoryException
    {
        return directory.isFolder(name);
    }

    @Override
    public IDirectoryResource removeResource(CompoundName name) throws DirectoryException
    {
        checkAccess(name, true);

        return directory.removeResource(name);
    }

    @Override
    public CompoundName[] listResourceNames(CompoundName name) throws DirectoryException
    {
        checkAccess(name, false);

        return directory.listResourceNames(name);
    }

    @Override
    public CompoundName[] listFolderNames(CompoundName name) throws DirectoryException
    {
        checkAccess(name, false);

        return directory.listFolderNames(name);
    }

    @Override
    public CompoundName[] listResourceNames(CompoundName name, boolean recursive) throws DirectoryException
    {
        checkAccess(name, false);

        return directory.listResourceNames(name, recursive);
    }

    @Override
    public CompoundName[] listFolderNames(CompoundName name, boolean recursive) throws DirectoryException
    {
        checkAccess(name, false);

        return directory.listFolderNames(name, recursive);
    }

    @Override
    public CompoundName[] findResourceNames(CompoundName name) throws DirectoryException
    {
        checkAccess(name, false);

        return directory.findResourceNames(name);
    }

    @Override
    public boolean createFolder(CompoundName name) throws DirectoryException
    {
        checkAccess(name, true);

        return directory.createFolder(name);
    }

    @Override
    public boolean removeFolder(CompoundName name) throws DirectoryException
    {
        checkAccess(name, true);

        return directory.removeFolder(name);
    }

    @Override
    public boolean renameFolder(CompoundName oldName, CompoundName newName) throws DirectoryException
    {
        // Both source and destination must pass the write check, so a folder cannot be renamed out
        // of or into a path the checker rejects; a refusal on oldName stops before newName is
        // examined.
        checkAccess(oldName, true);
        checkAccess(newName, true);

        return directory.renameFolder(oldName, newName);
    }

    /**
     * Returns true as soon as the current caller holds the permission. Otherwise, if a super-user
     * id is configured, it asks whether a ticket built for that id holds the same permission under
     * the current process type. With no super-user id it returns false. Security exceptions
     * propagate to checkAccess.
     */
    private static boolean hasSuperUserWritePermission() throws SecurityAssistantException
    {
        if (SecurityService.checkActionPermission(WRITE_PERMISSION_NAME))
        {
            return true;
        }

        if (GlobalSystem.getSuperUserId() != null)
        {
            return SecurityService.checkPermission(
                new UserTicket(null, GlobalSystem.getSuperUserId()),
                GlobalSystem.getProcessType(),
                WRITE_PERMISSION_NAME,
                ActionPermission.createExecutionParameterContainer());
        }

        return false;
    }

    /**
     * Read access returns at once, so the path checker only ever sees write set to true. For
     * writes, a granted permission returns early. A SecurityAssistantException is swallowed, so
     * the decision falls through to the path checker. A rejected path throws with code 2 and the
     * path text.
     */
    private void checkAccess(CompoundName name, boolean write) throws DirectoryException
    {
        if (write)
        {
            try
            {
                if (hasSuperUserWritePermission())
                {
                    return;
                }
            }
            catch (SecurityAssistantException ex)
            {
                // ignore
            }
        }
        else
        {
            return;
        }

        if (!pathChecker.checkPath(name, write))
        {
            throw new DirectoryException(2, "No permissions to change '" + name.toString() + "'");
        }
    }

    /**
     * Decides whether a path may be changed; SharesInfo implements it from its share list.
     */
    public interface IPathChecker
    {
        public boolean checkPath(CompoundName name, boolean write);
    }
}
