package com.zalrizo.eltrader.engine.report.fields;

import com.zalrizo.report.tree.fields.RPTTreeFieldMetaData;

/**
 * Metadata naming the XML property to read and its default value as text.
 */
public class ELTXmlPropertyFieldMetaData extends RPTTreeFieldMetaData {

  private String propertyName;
  private String defaultValue;
  private boolean editable = true;

  /**
   * @param name the property name to set
   */
  public void setPropertyName(String name) {
    propertyName = name;
  }

  /**
   * @param dfltVal the default value to set
   */
  public void setDefaultValue(String dfltVal) {
    defaultValue = dfltVal;
  }

  /**
   * sets the editable meta data flag
   * 
   * @param val true or false
   */
  public void setEditableInConfigurator(String val) {
    // Any text other than "true", ignoring case, makes the field non-editable.
    editable = Boolean.parseBoolean(val);
  }

  /**
   * @return the property name
   */
  public String getPropertyName() {
    return propertyName;
  }

  /**
   * @return the default value as a string
   */
  @Override
  public String getDefaultValue() {
    return defaultValue;
  }

  /**
   * checks if the field is editable
   * 
   * @return boolean
   */
  public boolean isEditableInConfigurator() {
    return editable;
  }
}
