package com.zalrizo.util.resourceloader.directory;

import com.zalrizo.util.IInitializable;
import com.zalrizo.util.resourceloader.IResourceInfo;
import com.zalrizo.util.xml.XMLData;

/**
 * Class that is base for generic, configurable resource schemas. It gives base for all implementations that use XML configuration. This class has also implementation for
 * {@link #getResourceFullName(IResourceInfo, IFileNameGenerator)} from interface {@link IDirectoryResourceSchema} and abstract class {@link DirectoryResourceLoader}.
 * 
 */

public class ConfigurableResourceSchema extends UserActionSchema implements IInitializable, IListableResourceSchema
{
    /**
     * Attribute denoting default path base for files (in tree inherited by other resources different locations).
     */
    private static final String basePathAttributeName = "basePath";

    /**
     * Attribute denoting default path for files (each file title has given location - joined path is called location).
     */
    private static final String locationAttributeName = "location";

    /**
     * Attribute denoting default location for files.
     */
    private static final String sameLocationAttributeName = "sameLocation";

    @Override
    public void setConfiguration( XMLData configuration )
    {
        super.setConfiguration( configuration );

        String basePathName = configuration.getAttributeStringValue( basePathAttributeName, null );
        if ( basePathName != null )
        {
            // Exposes basePath as the BASE variable, so location values can refer to it.
            putVariable( "BASE", basePathName );
        }
    }

    @Override
    public void initialize( XMLData configuration )
    {
        setConfiguration( configuration );
    }

    @Override
    public <Identifier> String getResourceFullName( IResourceInfo<Identifier> resourceInfo, IFileNameGenerator<Identifier> nameResolver )
    {
        String fileExtension = getFileExtensionForResource( resourceInfo );
        return getBasePathForResources( resourceInfo.getResourceType() ) + nameResolver.getFileName( resourceInfo.getResourceName() )
                + ( fileExtension != null ? "." + fileExtension : "" );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalrizo.util.resourceloader.directory.IListableResourceSchema#getBasePathForResources(java.lang.String)
     */
    @Override
    public String getBasePathForResources( String name )
    {
        // sameLocation redirects this type to the location of another type, so several types can
        // share one directory.
        String sameLoc = getParamValue( name, sameLocationAttributeName );
        if ( sameLoc != null )
        {
            return resolveLocation( sameLoc );
        }
        return resolveLocation( name );
    }

    private String resolveLocation( String resourceType )
    {
        // If no location is configured, this is null and the result depends on applyVariables.
        String val = getParamValue( resourceType, locationAttributeName );
        return applyVariables( val );
    }
}
