package com.zalrizo.util.resourceloader;

import com.zalrizo.util.IInitializable;
import com.zalrizo.util.xml.XMLData;

/**
 * This is a convenient base class for implementing data object loader. It supports attribute resourceTypeName (of type String and required) only.
 * User should derive from this class and customize load() and save() methods.
 * 
 */
public abstract class AbstractDataObjectLoader<Data, Id, Content> implements IInitializable, IDataObjectLoader<Data, Id, Content> {

  /**
   * identifies the resource type name.
   */
  private String resourceType;

  /**
   * The string key for resourceTypeName.
   */
  private final static String resourceTypeNameKey = "resourceTypeName";

  /*
   *  (non-Javadoc)
   * @see com.zalrizo.util.resourceloader.IDataObjectLoader#getResourceType()
   */
  @Override
  public String getResourceType() {
    // Stays null until initialize has run.
    return resourceType;
  }

  /*
   *  (non-Javadoc)
   * @see com.zalrizo.util.IInitializable#initialize(com.zalrizo.util.xml.XMLData)
   */
  @Override
  public void initialize(XMLData data) {
    // Reads the resourceTypeName attribute from the XML data; this is the only attribute this base
    // class reads.
    resourceType = data.getAttributeStringValue(resourceTypeNameKey);
  }

}
