package com.zalrizo.util.resourceloader.directory;

/**
 * Interface denoting that some resource loader implementations based on this resource schema may be asked about resources of different type available.
 * 
 */
interface IListableResourceSchema extends IDirectoryResourceSchema
{
    /**
     * Abstract function to be provided by subclasses to denote base path to search for resources.
     * 
     * @param resourceType
     * @return
     */
    String getBasePathForResources( String resourceType );
}
