/*
 * Pairs a resource type string with a name of any identifier type, with equality on both fields
 * and a hash taken from the printed form.
 */
package com.zalrizo.util.resourceloader;

import javax.annotation.Nonnull;

/**
 * default implementation of IResourceInfo.
 * 
 */
public class ResourceInfo<Identifier> implements IResourceInfo<Identifier> {

  private String resourceType;
  
  private Identifier resourceName;
  
  
  public ResourceInfo(String resourceType,Identifier resourceName) {
    this.resourceType=resourceType;
    this.resourceName=resourceName;
  }
  
  /*(non-Javadoc)
   * @see com.zalrizo.util.resourceloader.IResourceInfo#getResourceType()
   */
  @Nonnull
  public String getResourceType() {
    return resourceType;
  }

  /*(non-Javadoc)
   * @see com.zalrizo.util.resourceloader.IResourceInfo#getResourceName()
   */
  @Nonnull
  public Identifier getResourceName() {
    return resourceName;
  }

  
  @Override
  public String toString() {
    return "[Type:" + resourceType + "|Name:" + resourceName + "]";
  }
  
  public int hashCode() {
    // Hashes the printed form: type "xml" with name "a.xml" hashes the string
    // "[Type:xml|Name:a.xml]".
    return toString().hashCode();
  }
  
  @SuppressWarnings("unchecked")
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    
    // Any ResourceInfo, subclasses included, compares by type string and by the name's own equals;
    // the raw cast is why the unchecked warning is suppressed.
    if (o instanceof ResourceInfo) {
      // Type equality here requires the types to be exactly equal.
      return resourceType.equals(((ResourceInfo)o).resourceType) && resourceName.equals(((ResourceInfo)o).resourceName);
    }
    return false;
  }
  
}
