/*
 * Field metadata that can be frozen. Each mutator overridden here calls checkWritable first, which
 * throws IllegalStateException while readOnly is set, and otherwise delegates to the superclass.
 * The flag starts false, so a builder can fill the object and then lock it with setReadOnly(true);
 * setReadOnly(false) unlocks it again.
 */
package com.zalrizo.eltrader.util.xml.fields;

import com.zalrizo.eltrader.message.ELTFieldMetaData;
import com.zalrizo.util.IFieldMetaData;

/**
 * ELT field metadata that can be switched to a read-only state.
 */
public class ELTReadOnlyFieldMetaData extends ELTFieldMetaData {

  /**
   * The new object starts writable, so type size, validation style and value infos can still be
   * set before it is frozen.
   */
  public ELTReadOnlyFieldMetaData(int identifier, int fieldType, String name, String description, int typeSize) {
    super(identifier, fieldType, name, description, typeSize);
  }

  public ELTReadOnlyFieldMetaData(int identifier, int fieldType, String name, String description) {
    super(identifier, fieldType, name, description);
  }

  /**
   * Flag indicates if this metadata is read-only. Readonly metadata cannot
   * be changed in any way until its readonly flag is dropped.
   */
  private boolean readOnly;

  /**
   * This setter is not guarded itself, so any holder of the object can drop the lock again.
   */
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  /**
   * Checks if metadata is in read-only state and modifications are not allowed
   * @throws IllegalStateException if metadata is read-only
   */
  private void checkWritable() {
    // The check runs before the super call, so a rejected change leaves the metadata exactly as it
    // was.
    if(readOnly) {
      throw new IllegalStateException("Field metadata is read-only");
    }
  }

  /**
   * Every addValueInfo overload is guarded; leaving one open would let values be added to a frozen
   * field.
   */
  public void addValueInfo(Object value, Object description) {
    checkWritable();
    super.addValueInfo(value, description);
  }

  /**
   * Removing all value infos counts as a change, so the value list of a frozen field cannot be
   * emptied.
   */
  public void removeAllValueInfos() {
    checkWritable();
    super.removeAllValueInfos();
  }

  public void addValueInfo(char value, String description) {
    checkWritable();
    super.addValueInfo(value, description);
  }

  public void addValueInfo(int value, String description) {
    checkWritable();
    super.addValueInfo(value, description);
  }

  public void setDefaultValue(Object defaultValueString) {
    checkWritable();
    super.setDefaultValue(defaultValueString);
  }

  public void setSortMode(IFieldMetaData.SortMode sortMode) {
    checkWritable();
    super.setSortMode(sortMode);
  }

  public void setSortMode(String sortModeString) {
    checkWritable();
    super.setSortMode(sortModeString);
  }

  public void setSortByValue(String sortByValue) {
    checkWritable();
    super.setSortByValue(sortByValue);
  }

  public void setIdentifier(String identifierString) {
    checkWritable();
    super.setIdentifier(identifierString);
  }

  public void setName(String name) {
    checkWritable();
    super.setName(name);
  }

  /**
   * Both setIdentifier overloads are guarded, so the identifier cannot be changed through either
   * form.
   */
  public void setIdentifier(Object identifier) {
    checkWritable();
    super.setIdentifier(identifier);
  }

  public void setType(int fieldType) {
    checkWritable();
    super.setType(fieldType);
  }

  public void setType(String fieldType) {
    checkWritable();
    super.setType(fieldType);
  }

  public void setDescription(String description) {
    checkWritable();
    super.setDescription(description);
  }

  /**
   * This is guarded in the same way as the setters above.
   */
  public void copyValues(String identifier, String name) {
    checkWritable();
    super.copyValues(identifier, name);
  }

}
