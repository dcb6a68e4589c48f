/*
 * Abstract loader that turns a resource info into a full resource name and then reads, writes,
 * deletes and lists it through the static ResourceLoader. The name comes from the schema set by
 * setResourceSchema, combined with the file name generator each subclass returns. Subclasses also
 * convert between bytes and ContentType. setResourceSchema must be called before loading or
 * saving, or those calls throw IllegalStateException, and listing additionally needs a schema that
 * implements IListableResourceSchema. Loading and saving go through the package-private byte
 * methods, which report failures as DataResourceLoaderException.
 */
package com.zalrizo.util.resourceloader.directory;

import com.zalrizo.report.util.RPTWorkspaceResourceInfo;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.resourceloader.DataResourceLoaderException;
import com.zalrizo.util.resourceloader.IDataObjectResourceLoader;
import com.zalrizo.util.resourceloader.ILoadedResource;
import com.zalrizo.util.resourceloader.IResourceInfo;
import com.zalrizo.util.resourceloader.LoadedResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that provides support for the generic resource loader interface for loader that operates on some specific principles. The main of them is that it uses some name resourceSchema
 * to produce file names out of resources. Additionally this loader supports additional configuration that is helpful in some common cases.
 * 
 * 
 */
public abstract class DirectoryResourceLoader<ContentType> implements IDataObjectResourceLoader<ContentType, IDirectoryResourceSchema>
{

    /**
     * Schema used to resolve file names of resources. It is set by {@link #setResourceSchema(IDirectoryResourceSchema)}.
     */
    private IDirectoryResourceSchema resourceSchema;

    /**
     * Static, so one switch turns the debug log lines on or off for every loader instance.
     */
    private static boolean debugOutput = false;

    @Override
    public ILoadedResource<ContentType> loadResource( IResourceInfo<?> resourceInfo ) throws DataResourceLoaderException
    {
        RawLoadedResource rawLoadedResource = loadResourceAsBytes( resourceInfo );
        ContentType content = null;
        // A missing resource gives null bytes. In that case no conversion runs, and the result
        // carries null content together with the name that was tried.
        if ( rawLoadedResource.getBytes() != null )
        {
            try
            {
                content = bytesToContentType( rawLoadedResource.getBytes() );
            }
            catch ( Exception e )
            {
                // Any failure in the subclass conversion is wrapped together with the resolved
                // name.
                throw new DataResourceLoaderException( "Cannot convert resource '" + rawLoadedResource.getResolvedFullName() + "'", e );
            }
        }
        return new LoadedResource<ContentType>( content, rawLoadedResource.getResolvedFullName() );
    }

    @Override
    public String saveResource( IResourceInfo<?> resourceInfo, ContentType content ) throws DataResourceLoaderException
    {
        // The subclass converts the content to bytes before the name is resolved, so a conversion
        // failure surfaces before the schema check in saveBytesResource.
        return saveBytesResource( resourceInfo, contentTypeToBytes( content ) );
    }

    @Override
    public void deleteResource( IResourceInfo<?> resourceInfo ) throws DataResourceLoaderException
    {
        // The one-argument form always deletes non-permanently.
        deleteResource( resourceInfo, false );
    }

    @Override
    public void deleteResource( IResourceInfo<?> resourceInfo, boolean permanently ) throws DataResourceLoaderException
    {
        String fullName = resolveFullName( resourceInfo );
        // A schema that cannot name the resource yields null, which is reported as a checked error
        // instead of attempting a removal.
        if ( fullName == null )
        {
            throw new DataResourceLoaderException( "Could not resolve file name for resource: " + resourceInfo );
        }

        try
        {
            String protocol = ResourceLoader.getProtocol( fullName );
            String sep = UtilityFunctions.getResourceSeparator( protocol );
            String sepSep = sep + sep;
            String fullPath = fullName.substring( protocol.length() + "://".length() );
            while ( fullPath.startsWith( sep ) )
            {
                fullPath = fullPath.substring( sep.length() );
            }
            // The loop repeats because a single replace pass over a run of three separators still
            // leaves two, for example a///b becomes a//b.
            while ( fullPath.contains( sepSep ) )
            {
                fullPath = fullPath.replace( sepSep, sep );
            }
            fullName = protocol + "://" + fullPath;

            // The base removeResourceImpl does not use permanently; subclasses that override it
            // decide what the flag means.
            removeResourceImpl( fullName, permanently );
        }
        catch ( ResourceLoaderException e )
        {
            throw new DataResourceLoaderException( e );
        }
    }

    @Override
    public List<IResourceInfo<?>> listResources( String resourceType ) throws DataResourceLoaderException
    {
        // A null schema also fails this instanceof test and gets the same exception.
        if ( !( resourceSchema instanceof IListableResourceSchema ) )
        {
            throw new IllegalStateException( "Listing resources is supported only for " + IListableResourceSchema.class.getName() + " implementations" );
        }

        String basePathToListString = ( (IListableResourceSchema) resourceSchema ).getBasePathForResources( resourceType );

        try
        {
            // A missing base directory is treated as an empty listing, not as an error.
            if ( !ResourceLoader.doesResourceExist( basePathToListString ) )
            {
                return new ArrayList<IResourceInfo<?>>();
            }

            String[] resourceNames = ResourceLoader.getInstance().listResourceNames( basePathToListString );
            List<IResourceInfo<?>> filteredNames = new ArrayList<IResourceInfo<?>>();
            for ( String resourceName : resourceNames )
            {
                // A name must match the type's extension and must not be prefixed with another
                // mapped process type.
                if ( isEligibleForListing( resourceName, resourceType ) && isForCurrentProcess( resourceName ) )
                {
                    String sep = UtilityFunctions.getResourceSeparator( ResourceLoader.getProtocol( resourceName ) );
                    String ext = resourceSchema.getFileExtensionForResource( new RPTWorkspaceResourceInfo( resourceType, null ) );
                    // The identifier text is everything after the last separator, cut before the
                    // last dot when the type has an extension. Example: .../Sales_report.xml with
                    // extension xml gives Sales_report, which is passed to stringToIdentifier
                    // together with the type.
                    Object identifier = stringToIdentifier( resourceType, resourceName.substring( resourceName.lastIndexOf( sep ) + sep.length(), ext==null || ext.length()==0 ? resourceName.length() : resourceName.lastIndexOf( "." ) ) );
                    filteredNames.add( new RPTWorkspaceResourceInfo( resourceType, identifier ) );
                }
            }
            return filteredNames;
        }
        catch ( ResourceLoaderException e )
        {
            throw new DataResourceLoaderException( e );
        }
    }

    @Override
    public void setResourceSchema( IDirectoryResourceSchema resourceSchema )
    {
        this.resourceSchema = resourceSchema;
    }

    RawLoadedResource loadResourceAsBytes( IResourceInfo<?> resourceInfo ) throws DataResourceLoaderException
    {
        // Checked before resolution because resolveFullName dereferences the schema.
        if ( resourceSchema == null )
        {
            throw new IllegalStateException( "No resource schema defined" );
        }

        String fullName = null;
        try
        {
            fullName = resolveFullName( resourceInfo );
        }
        catch ( RuntimeException e )
        {
            // Runtime failures from the schema or the generator are turned into the checked
            // exception that callers already handle.
            throw new DataResourceLoaderException( e );
        }
        byte[] data = null;
        try
        {
            // A null name or an absent resource leaves data null, which loadResource treats as no
            // content rather than as an error.
            if ( fullName != null && ResourceLoader.doesResourceExist( fullName ) )
            {
                if ( debugOutput )
                {
                    GlobalSystem.getLogFacility().debug().write( "[Workspace Resource Loader] Resolved full resource name: " + fullName );
                }
                data = ResourceLoader.load( fullName );
            }
            else
            {
                if ( debugOutput )
                {
                    GlobalSystem.getLogFacility().debug().write( "Workspace resource loader could not find resource '" + fullName + "'" );
                }
            }
        }
        catch ( ResourceLoaderException e )
        {
            throw new DataResourceLoaderException( e );
        }

        return new RawLoadedResource( data, fullName );
    }

    String saveBytesResource( IResourceInfo<?> resourceInfo, byte[] contentData ) throws DataResourceLoaderException
    {
        if ( resourceSchema == null )
        {
            throw new IllegalStateException( "No resource schema defined" );
        }

        String fullName;
        try
        {
            fullName = resolveFullName( resourceInfo );
            // A schema that cannot name the resource makes the save fail. On success, the resolved
            // name is returned to the caller.
            if ( fullName == null )
            {
                throw new DataResourceLoaderException( "Could not resolve file name for resource: " + resourceInfo );
            }

            ResourceLoader.save( fullName, contentData );

            return fullName;
        }
        catch ( ResourceLoaderException e )
        {
            // Save failures are logged here and also rethrown wrapped.
            GlobalSystem.getLogFacility().error().write( "Failed saving resource:", e );
            throw new DataResourceLoaderException( e );
        }
    }

    protected abstract ContentType bytesToContentType( byte[] bytes ) throws Exception;

    protected abstract byte[] contentTypeToBytes( ContentType content );

    protected abstract IFileNameGenerator<?> getFileNameGenerator( IResourceInfo<?> resourceInfo );

    private <Id> String resolveFullName( IResourceInfo<Id> resourceInfo )
    {
        // The generator a subclass returns for this resource info must accept that info's
        // identifier type, because this cast checks nothing at run time.
        IFileNameGenerator<Id> generator = (IFileNameGenerator<Id>) getFileNameGenerator( resourceInfo );
        return resourceSchema.getResourceFullName( resourceInfo, generator );
    }

    /**
     * Check if resource name matches the file extension expected for given resource type.
     * 
     * @param resourceName
     * @param type
     * @return
     */
    private boolean isEligibleForListing( String resourceName, String type )
    {
        String ext = resourceSchema.getFileExtensionForResource( new RPTWorkspaceResourceInfo( type, null ) );
        // With no extension configured, a dotted name passes only when the last dot comes before
        // the last separator, that is, in a directory part. A dotted name without any separator is
        // rejected, and an undotted name is accepted. Example with "/": dir.v1/report passes,
        // dir/report.txt does not. With an extension, the name must end in a dot followed by that
        // extension.
        if ( ext == null || ext.length() == 0 )
        {
            if ( resourceName.contains( "." ) )
            {
                String sep = UtilityFunctions.getResourceSeparator( ResourceLoader.getProtocol( resourceName ) );
                if ( resourceName.contains( sep ) )
                {
                    return ( resourceName.lastIndexOf( sep ) > resourceName.lastIndexOf( "." ) );
                }
                return false;
            }
            return true;
        }
        return resourceName.endsWith( "." + ext );
    }

    /**
     * Check if this resource with type included as prefix is assigned to currently started process type.
     * 
     * @param resourceName
     * @return
     */
    private static boolean isForCurrentProcess( String resourceName )
    {
        String sep = UtilityFunctions.getResourceSeparator( ResourceLoader.getProtocol( resourceName ) );
        String localName = resourceName.substring( resourceName.lastIndexOf( sep ) + sep.length() );
        // The prefix before the first underscore is read as a process type. A leading underscore
        // or no underscore at all leaves the resource unassigned, so it is listed.
        int index = localName.indexOf( '_' );
        if ( index > 0 )
        {
            String type = localName.substring( 0, index );
            // A prefix that is not a mapped process type is just part of the name and passes,
            // while a mapped one passes only if it equals the current process type. Example:
            // Sales_report passes when Sales is unmapped or is the current type.
            return UtilityFunctions.indexOfInArray( type, GlobalSystem.getProcessNamesProvider().getAllMappedProcessTypes() ) < 0
                    || type.equals( GlobalSystem.getProcessType() );
        }
        return true;
    }

    protected void removeResourceImpl( String fullName, boolean permanently ) throws ResourceLoaderException
    {
        // Overridable hook that receives the normalized name built by deleteResource.
        ResourceLoader.remove( fullName );
    }

    @Override
    public String toString( )
    {
        // Includes the schema's own toString, or null when no schema is set.
        return getClass().getName() + ":" + resourceSchema;
    }

    protected final IDirectoryResourceSchema getSchema( )
    {
        return resourceSchema;
    }

    /**
     * Package-private switch for the debug log lines in loadResourceAsBytes.
     */
    static void setDebugOutput( boolean debugOutput )
    {
        DirectoryResourceLoader.debugOutput = debugOutput;
    }

    /**
     * Pairs the raw bytes, which are null when the resource was not found, with the full name that
     * was resolved, which may itself be null.
     */
    protected static class RawLoadedResource
    {
        private byte[] bytes;

        private String resolvedFullName;

        RawLoadedResource( byte[] bytes, String resolvedFullName )
        {
            this.bytes = bytes;
            this.resolvedFullName = resolvedFullName;
        }

        byte[] getBytes( )
        {
            return bytes;
        }

        String getResolvedFullName( )
        {
            return resolvedFullName;
        }
    }

}
