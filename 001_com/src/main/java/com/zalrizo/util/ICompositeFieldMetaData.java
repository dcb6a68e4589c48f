package com.zalrizo.util;

/**
 * Marks a metadata that does not define its own unique field but is rather composed of child metadata
 * that make it up.
 *
 */
public interface ICompositeFieldMetaData extends IFieldMetaData
{
  /**
   * Supplies the child metadatas that make up this composite.
   */
  void setChildFieldMetaDatas(IFieldMetaData[] fieldMetaDatas);
}
