package com.zalrizo.util.resourceloader.directory;

/**
 * Naming strategy for default workspace resource loader actions. You can create generic name strategies that distinctly distinguish given resource objects (using hash codes or writing
 * full name) but also You can create "any-use" strategy where same type objects have the same resolved names stored in different workspaces and different (e.g. versioned) directories.
 * 
 * 
 * @param <Identifier>
 *        type of resource identifier that generate
 */
public interface IFileNameGenerator<Identifier>
{

    /**
     * Generate file name under which this file shall be stored.
     * 
     * @param resourceName
     *        that corresponds to unique name assigned by type defined for this loader.
     * @return
     */
    String getFileName( Identifier resourceName );

    /**
     * Get class that defines identifier type for this resource loader.
     * 
     * @return
     */
    Class<Identifier> getIdentifierClass( );
}
