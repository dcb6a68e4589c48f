package com.zalrizo.util;

/**
 * Interface for objects holding editable metadata about fields.
 */
public interface IEditableFieldsMetaData extends IFieldsMetaData
{
  /**
   * Adds the specified FieldMetaData to the set known by this fieldsmetadata. If this fieldmetadata is
   * a "dependent" type field metadata then the addtions will affect its value computation.
   */
  public void addFieldMetaData(IFieldMetaData fmd);

  /**
   * Removes and returns the specified FieldMetaData to the set known by this fieldsmetadata. If this
   * fieldmetadata is a "dependent" type field metadata then the deletions might affect its computed value.
   */
  public IFieldMetaData removeFieldMetaDataById(Object identifier);
	/**
	 * Removal by numeric tag instead of identifier, returning the removed metadata.
	 */
	public IFieldMetaData removeFieldMetaDataByTag(int tag);

  public void setName(String name);
}
