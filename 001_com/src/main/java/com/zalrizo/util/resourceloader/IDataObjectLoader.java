package com.zalrizo.util.resourceloader;

import com.zalrizo.util.Pair;

/**
 * Interface for data object loader. A data loader is a bridge that brought by resource loader that provides business funtion for data object resource loading and saving.
 * 
 */

public interface IDataObjectLoader<Data, Id, Content> {
  /**
   * Return the resource types that belong to this loader.
   */
  public String getResourceType();

  /**
   * Returns data object and object identifier (resource file name) that loaded from physical resource identified by "id" using resourceLoader.
   * A non null data object (if it is null then null is returned for all) and the resource name are returned as a pair (if they both can not be loaded, null is returned);
   * user must ensure that the type of data object matches the resource type of data loader.
   */
  public Pair<Data, String> load(IDataResourceLoader<Content> resourceLoader, Id id) throws DataResourceLoaderException;

  /**
   * Saves data object to designated resource.
   */
  public String save(IDataResourceLoader<Content> resourceLoader, Id id, Data data) throws DataResourceLoaderException;
}
