package com.zalrizo.util.resourceloader.directory;

import com.zalrizo.util.xml.XMLData;

import java.util.Set;

/**
 * This is a schema that can be configured from XML and can report the resource types it knows.
 */
public interface IXmlConfigurableSchema extends IDirectoryResourceSchema
{

    /**
     * Method that makes this schema configurable with XML configuration file.
     * 
     * @param config
     */
    void setConfiguration( XMLData config );

    /**
     * Get names of all resource types known to this schema.
     * 
     * @return
     */
    Set<String> getAllResourceTypes( );
    
}
