package com.zalrizo.report.util;

import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.resourceloader.DataResourceLoaderException;
import com.zalrizo.util.resourceloader.IDataResourceLoader;
import com.zalrizo.util.resourceloader.ILoadedResource;
import com.zalrizo.util.xml.XMLData;

/**
 * The abstract class parsing the include element and providing all
 * necessary information to the ResourceLoader to load resource (report).
 */
public abstract class RPTAbstractWorkspaceXMLIncludeResolver<Identifier> implements IRPTWorkspaceIncludeResolver,
            XMLData.IResourceResolver
{
    private String resourceType;
    private IDataResourceLoader<XMLData> resourceLoader;

    /**
     * Resolve resource
     *
     * @param include the string containing info for building IRPTResourceInfo
     * @return resolved resoure
     * @throws BadResourceException if an error occurs during creating the string because of
     *                              the bad correctness of the include string (does not conform to the format)
     */
    @Override
    public XMLData[] resolveResources(String include) throws BadResourceException {
        ILoadedResource loadedResource;

        try {
            // The include string becomes an identifier, then a resource info for the configured
            // type, and the loader fetches it; a loader failure is rethrown with the include
            // string for context.
            loadedResource = resourceLoader.loadResource(getWorkspaceResourceInfo(stringToIdentifier(include, getResourceType()), getResourceType()));
        } catch (DataResourceLoaderException ex) {
            throw new BadResourceException(include, ex);
        }

        // Exactly one resource is returned per include, and its loaded content is expected to be
        // XMLData.
        return new XMLData[]{(XMLData)loadedResource.getContent()};
    }

    /**
     * Sets resource type for returned values
     *
     * @param resourceType the resource type, not null, not 0 length string
     */
    @Override
    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * Sets the resource loader
     *
     * @param resourceLoader the resource loader
     */
    @Override
    public void setResourceLoader(IDataResourceLoader<XMLData> resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    //Convert string to "Identifier" object.
    protected abstract Identifier stringToIdentifier(String resourceName, String resourceType);

    //Create resource info for identifier name and type
    protected abstract RPTWorkspaceResourceInfo<Identifier> getWorkspaceResourceInfo(Identifier identifier,
                                                                                     String resourceType);

    //Returns type info
    protected final String getResourceType() {
        // Returns whatever setResourceType stored, null until it is called.
        return resourceType;
    }

}
