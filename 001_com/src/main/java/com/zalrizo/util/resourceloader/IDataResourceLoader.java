package com.zalrizo.util.resourceloader;

import java.util.List;

/**
 * This is an interface for data resource loaders where principally you use to load data file. A data resource file is a data file identified by resource type and resource name.
 * This is used especially when content of data file comes from different media e.g. local file system, DB or a web service.
 * 
 */
public interface IDataResourceLoader<Content> {
  
  /**
   * resource loader view conversion param. Each object in the param list contains a {@link IDataResourceLoader} object for viewer.
   */
  public static final String RES_LOADER_VIEW_CONVERSION_PARAM = "workspaceResourceLoader";
  
  /**
   * Returns a string from the save.
   */
  public String saveResource(IResourceInfo<?> resourceInfo,Content content) throws DataResourceLoaderException;
  
  public ILoadedResource<Content> loadResource(IResourceInfo<?> resourceInfo) throws DataResourceLoaderException;

  public void deleteResource(IResourceInfo<?> resourceInfo) throws DataResourceLoaderException;
  
  /**
   * The extra flag chooses whether the deletion is immediate.
   */
  public void deleteResource(IResourceInfo<?> resourceInfo,boolean immediate) throws DataResourceLoaderException;

  /**
   * Lists the resources under the given path relative to this loader.
   */
  public List<IResourceInfo<?>> listResources(String relativePath) throws DataResourceLoaderException;

}
