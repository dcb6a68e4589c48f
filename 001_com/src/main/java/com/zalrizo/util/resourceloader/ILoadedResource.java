package com.zalrizo.util.resourceloader;

/**
 * This interface defines methods for resource load classes.
 * 
 */
public interface ILoadedResource<ContentType> {
  
  /**
   * Returns the content of the loaded resource.
   */
  public ContentType getContent();
  
  /**
   * Returns the full file name the content was loaded from.
   */
  public String getFullFileName();
  
  
}
