package com.zalrizo.util.resourceloader.backup;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.resourceloader.DataResourceLoaderException;
import com.zalrizo.util.resourceloader.IDataResourceLoader;
import com.zalrizo.util.resourceloader.IResourceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceBackupUtils
{
    /**
     * Copy resources of given workspaces from the regular resource loader to the backup resource loader and optionally delete them from the regular one.
     * 
     * @param fileSystem
     * @param backupSystem
     * @param deleteOld
     * @param workspaceNames
     * @param keepWorkspaceNames
     * @param permanently
     * @return true if any resource was saved to the backup loader
     */
    public static <Data> boolean moveRegularResourcesPermanently( IDataResourceLoader<Data> fileSystem, IDataResourceLoader<Data> backupSystem, boolean deleteOld,
            Set<String> workspaceNames, Set<String> keepWorkspaceNames, boolean permanently )
    {
        boolean isMoved = false;
        boolean isWorkspacesSuccessfullyListed = true;
        /*
         * Listed resources per workspace, used later when deleting the source resources.
         */
        Map<String, List<IResourceInfo<?>>> listMap = new HashMap<String, List<IResourceInfo<?>>>();
        for ( String name : workspaceNames )
        {
            try
            {
                List<IResourceInfo<?>> resources = fileSystem.listResources( name );
                listMap.put( name, resources );
                for ( IResourceInfo<?> resInfo : resources )
                {
                    // A null backupSystem still lists the resources, so deleteOld can then drop
                    // them with no copy.
                    if ( backupSystem != null )
                    {
                        // Each resource is loaded and saved one at a time. A failure partway
                        // leaves the earlier copies in the backup loader.
                        backupSystem.saveResource( resInfo, fileSystem.loadResource( resInfo ).getContent() );
                        isMoved = true;
                    }
                }
            }
            catch ( DataResourceLoaderException e )
            {
                GlobalSystem.getLogFacility().error().write( e );
                /*
                 * Source resources are not deleted when any workspace failed.
                 */
                isWorkspacesSuccessfullyListed = false;
            }
        }
        if ( isWorkspacesSuccessfullyListed && deleteOld )
        {
            if ( keepWorkspaceNames != null )
            {
                workspaceNames.removeAll( keepWorkspaceNames );
            }
            deleteWorkspace( workspaceNames, listMap, fileSystem, permanently );
        }
        return isMoved;
    }
    
    /**
     * A workspace missing from listMap gives a NullPointerException inside the try, which is
     * logged and skipped.
     */
    public static void deleteWorkspace(Set<String> workspaceNames, Map<String, List<IResourceInfo<?>>> listMap,IDataResourceLoader<?> fileSystem,boolean permanently)
    {
    	 for ( String name : workspaceNames )
         {
             try
             {
                 for ( IResourceInfo<?> resInfo : listMap.get( name ) )
                 {
                     fileSystem.deleteResource( resInfo, permanently );
                 }
             }
             catch ( Exception e )
             {
                 /*
                  * Log the failure and continue with the next workspace.
                  */
                 GlobalSystem.getLogFacility().error().write( e );
             }
         }
    }
}
