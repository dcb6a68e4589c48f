package com.zalrizo.report.util;

import com.zalrizo.util.resourceloader.IDataResourceLoader;
import com.zalrizo.util.xml.XMLData;

/**
 * Configures what type of resource include names resolve to and which loader fetches them; both
 * are set before any resolving.
 */
public interface IRPTWorkspaceIncludeResolver {
    /**
     * Sets resource type for returned values
     *
     * @param resourceType the resource type, not null, not 0 length string
     */
    public void setResourceType(String resourceType);

    /**
     * Sets the resource loader
     *
     * @param resourceLoader the resource loader
     */
    public void setResourceLoader(IDataResourceLoader<XMLData> resourceLoader);
}
