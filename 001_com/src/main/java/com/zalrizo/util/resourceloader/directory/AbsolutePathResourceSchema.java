package com.zalrizo.util.resourceloader.directory;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.resourceloader.IResourceInfo;
import com.zalrizo.util.xml.XMLData;

import java.io.File;

/**
 * Base schema for system that looks for files in absolute paths. Each class that inherits from this schema must provide (and implement) functions during declaration:
 * 
 * <ul>
 * <li><code>getFileExtensionForResource</code> - which returns file extension (if any) to be added by resource loader</li>
 * </ul>
 * 
 * All configuration provided in XML applies to all subclasses (special variables included) but must be parametrized with the string denoting class to which this configuration applies.
 * 
 * Please note that when resolving name for resource full name file name contains already also full path. So the base directory means in this context:
 * <ul>
 * <li>the same path of directory where file goes in absolute file system if it is provided in resource name.</li>
 * <li>path given as a property as {@value #absolutePathAttributeName} attribute for given file.</li>
 * <li>default path given in {@link #pathBase} field.</li>
 * </ul>
 * 
 */
public class AbsolutePathResourceSchema extends XmlConfigurableSchema
{
    /**
     * Attribute name that contains option to set path of directory where files are saved. This path can be overridden per resource type.
     */
    private static final String absolutePathAttributeName = "absolutePath";

    /**
     * Default path. Base is applied to every resource for which other value isn't provided.
     */
    private String pathBase;

    @Override
    public void setConfiguration( XMLData xml )
    {
        super.setConfiguration( xml );
        String path = xml.getAttributeStringValue( absolutePathAttributeName, null );
        if ( path != null )
        {
            // Variables are expanded before the trailing separator is added, so that the separator
            // is chosen for the final path.
            setPathBase( applyVariables( path ) );
        }
    }

    /**
     * Set default and mandatory path for resources.
     * 
     * @param path
     */
    public void setPathBase( String path )
    {
        pathBase = path;
        // The separator type follows the path itself: a resource protocol separator for absolute
        // resource paths, otherwise File.separator.
        pathBase = withTrailingSeparator( pathBase );
    }

    @Override
    public <Identifier> String getResourceFullName( IResourceInfo<Identifier> resourceInfo, IFileNameGenerator<Identifier> nameResolver )
    {
        // When the name is a String, its directory part is kept and only the last segment is
        // replaced by the generated file name. For example, "dir/a b" with generated "a_b" gives
        // "dir/a_b".
        String fileName = nameResolver.getFileName( resourceInfo.getResourceName() );
        String pathName = fileName;
        if ( resourceInfo.getResourceName() instanceof String )
        {
            String strName = (String) resourceInfo.getResourceName();
            String protocol = separatorFor( fileName );
            if ( fileName.contains( protocol ) )
            {
                int lastDot = strName.lastIndexOf( protocol );
                pathName = strName.substring( 0, lastDot );
                pathName += protocol;
                pathName += fileName.substring( fileName.lastIndexOf( protocol ) + 1 );
            }
        }
        // A path with no separator at all gets a base prepended. A per-type absolutePath wins over
        // pathBase. pathBase is null if never set, which yields the text "null" as a prefix.
        if ( !pathName.contains( separatorFor( pathName ) ) )
        {
            String basePathName = getParamValue( resourceInfo.getResourceType(), absolutePathAttributeName );
            if ( basePathName != null )
            {
                basePathName = withTrailingSeparator( basePathName );
                pathName = basePathName + pathName;
            }
            else
            {
                pathName = pathBase + pathName;
            }
        }
        String extension = getFileExtensionForResource( resourceInfo );
        // The endsWith check avoids doubling the extension when the name already carries it.
        if ( extension != null && !pathName.endsWith( extension ) )
        {
            pathName += "." + extension;
        }
        return pathName;
    }

    /**
     * Add (if missing) to given path resource separator.
     * 
     * @param dirPath
     * @return
     */
    private static String withTrailingSeparator( String dirPath )
    {
        String resourceSeparator = separatorFor( dirPath );
        // On a protocol error the separator is null and the path is returned unchanged.
        if ( resourceSeparator != null && !dirPath.endsWith( resourceSeparator ) )
        {
            dirPath += resourceSeparator;
        }
        return dirPath;
    }

    /**
     * Get suitable path separator for path. We shall support both resources paths as well as physical ones.
     * 
     * @param path
     * @return
     */
    private static String separatorFor( String path )
    {
        try
        {
            return ResourceLoader.isAbsolutePath( path ) ? UtilityFunctions
                    .getResourceSeparator( ResourceLoader.getProtocol( path ) ) : File.separator;
        }
        catch ( ResourceLoaderException e )
        {
            GlobalSystem.getLogFacility().error().write( e );
            return null;
        }
    }
}
