/*
 * Version-specific field metadata that can be locked against change. Each mutator overridden here
 * first calls checkWritable, which throws IllegalStateException while readOnly is true, and only
 * then calls the superclass. The flag starts false, so the object can be filled after construction
 * and then frozen with setReadOnly(true).
 */
package com.zalrizo.eltrader.util.xml.fields;

import com.zalrizo.eltrader.message.ELTFieldVersionSpecificMetaData;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.IFieldMetaData;

/**
 * Read-only version of version-specific field metadata
 */
public class ELTReadOnlyFieldVersionSpecificMetaData extends ELTFieldVersionSpecificMetaData {

  /**
   * All six values are passed straight to the superclass; the new instance starts writable.
   */
  public ELTReadOnlyFieldVersionSpecificMetaData(int tag, int representationTag, int representationTagMode, int validationStyle,
                                        String alias, String description) {
    super(tag, representationTag, representationTagMode, validationStyle, alias, description);
  }

  /**
   * Flag indicates if this metadata is read-only. Readonly metadata can not
   * be changed in any way until its readonly flag is dropped.
   */
  private boolean readOnly;

  /**
   * This setter has no guard, so setReadOnly(false) makes a frozen instance editable again.
   */
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  /**
   * Checks if metadata is in read-only state and modifications are not allowed
   * @throws IllegalStateException if metadata is read-only
   */
  private void checkWritable() {
    // The check comes before any delegation, so a blocked call throws without changing any state.
    if(readOnly) {
      throw new IllegalStateException("Field metadata is read-only");
    }
  }

  /**
   * The value-info overloads for Object, char and int are each guarded, so no overload can add
   * values while the object is locked.
   */
  public void addValueInfo(Object value, Object description) {
    checkWritable();
    super.addValueInfo(value, description);
  }

  /**
   * Copying from another metadata object is blocked while locked, which the plain ELT read-only
   * class does not override.
   */
  public void copyValues(AbstractFieldMetaData fmd) {
    checkWritable();
    super.copyValues(fmd);
  }

  /**
   * Clearing value infos is treated as a modification and is refused while read-only.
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
   * This is guarded like every other override here, so a locked instance rejects all of these
   * calls in the same way.
   */
  public void copyValues(String identifier, String name) {
    checkWritable();
    super.copyValues(identifier, name);
  }

}
