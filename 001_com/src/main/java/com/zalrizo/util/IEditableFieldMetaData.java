/*
 * Adds write access to IFieldMetaData, so code can build or change a field's metadata, including
 * information attached to individual values and bulk copying of values.
 */
package com.zalrizo.util;

public interface IEditableFieldMetaData extends IFieldMetaData
{
  public void setIdentifier(Object oIdentifier);
  public void setType(int iType);
  public void addValueInfo(Object oValue, Object oInfo);
  public void removeValueInfo(Object oValue);
  public void removeAllValueInfos();

  public void setDefaultValue(Object oDefault);
  public void copyValues(IFieldMetaData iFmd);
  public void copyValues(String sValuesFrom, String sInfo);
  public void setDescription(String description);
  public void setTypeSize(int typeSize);
  public void setValidation(int validation);
};
