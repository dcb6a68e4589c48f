package com.zalrizo.util.resourceloader;

import javax.annotation.Nonnull;

/**
 * This is the name of resource that must be 'cloneable' implementation and also  must be possible to be printed or support toString(). Also user must make sure that the name is valid when passed to resource loader.
 * 
 */
public interface IResourceInfo<Identifier> {
  
  
  /**
   * Neither the type nor the name may be null.
   */
  @Nonnull
  public String getResourceType();
  
  @Nonnull
  public Identifier getResourceName();
  
  
}
