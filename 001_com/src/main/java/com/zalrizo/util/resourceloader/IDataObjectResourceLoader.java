package com.zalrizo.util.resourceloader;

/**
 * Data resource loader that uses a resource schema and converts strings to resource identifiers.
 * 
 */
public interface IDataObjectResourceLoader<Content,Schema> extends IDataResourceLoader<Content> {
    
/**
 * Sets the schema this loader uses.
 */
public void setResourceSchema(Schema schema);


/**
 * Converts a string to an identifier for the given resource type.
 */
public Object stringToIdentifier(String source,String resourceType);


}
