package com.zalrizo.util.resourceloader.directory;

/**
 * Sub-interface of {@link IDirectoryResourceSchema} that is implemented by schemas which are devoted to be used with some ui code e.g. being located on some drop-down menu.
 * 
 */

public interface IUserActionResourceSchema extends IDirectoryResourceSchema
{
    /**
     * Method to tell schema user which resource is chosen in the schema.
     * 
     * @param resourceName
     */

    void setChosenResourceName( String resourceName );

    /**
     * Returns any chosen resource by schema user.
     * 
     * @return
     */
    String getChosenResourceName( );

    /**
     * List names of available resources to be chosen from.
     * 
     * @return
     */
    String[] listAvailableNames( );
}
