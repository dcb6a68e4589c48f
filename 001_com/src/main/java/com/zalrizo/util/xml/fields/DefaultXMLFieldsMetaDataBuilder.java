/*
 * Builds one field meta-data object per DTD element from a stream of callbacks. fieldStartMet
 * creates a fresh object, attributeMet copies each attribute declaration onto it according to the
 * attribute name, and fieldEndMet passes it to the fields meta-data given through
 * setFieldsMetaDataToFill. That target must be set before the first fieldEndMet. The object being
 * built is shared state, so all attributeMet calls for one element must come between its start and
 * end calls.
 */
package com.zalrizo.util.xml.fields;

import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEditableFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.dtd.XMLDtdAttributeDecl;

/**
 * <code>DefaultXMLFieldsMetaDataBuilder</code> builds fields meta-data
 * from DTD format of content.
 * 
 * @see IXMLFieldsMetaDataBuilder
 */
public class DefaultXMLFieldsMetaDataBuilder implements IXMLFieldsMetaDataBuilder {
  protected static final String FIELD_TAG_TAG = "FIXTag";

  protected static final String FIELD_TYPE_TAG = "DataType";

  protected static final String FIELD_TYPE_SIZE_TAG = "TypeSize";

  protected static final String FIELD_VALUE_TAG = "Value";

  protected static final String FIELD_VALUE_DESC_TAG = "ValueDesc";

  protected static final String FIELD_ALIAS_TAG = "Alias";

  protected static final String FIELD_VALIDATION_STYLE = "Validation";

  protected static final String FIELD_REPRESENTATION_TAG = "RepresentationTag";

  protected static final String FIELD_REPRESENTATION_TAG_MODE = "RepresentationTagMode";

  protected static final char VALUE_DESCRIPTION_DELIMITER_CHARACTER = '=';

  protected static final String VALUE_DESCR_PAIRS_DELIMITER_STRING = ";";

  /**
   * {@inheritDoc}
   */
  public void setFieldsMetaDataToFill(IEditableFieldsMetaData fieldsMetaData) {
    // Every object finished by fieldEndMet is added here, so call this before the first field
    // ends.
    this.fieldsMetaData = fieldsMetaData;
  }

  /**
   * {@inheritDoc}
   */
  public void fieldStartMet(String elementName) {
    // Any field started but not ended is dropped, because a new object replaces it.
    fieldMetaData_ = createFieldMetaData();
  }

  /**
   * {@inheritDoc}
   */
  public void fieldEndMet() {
    // The object is passed on, not copied; the next fieldStartMet makes a new one, so later
    // attributes do not change it.
    addFieldMetaData(fieldMetaData_);
  }

  /**
   * {@inheritDoc}
   */
  public void attributeMet(XMLDtdAttributeDecl attribute) {

    String attrName = attribute.getAttributeName();
    if (attrName.equals(FIELD_TAG_TAG)) {
      // A non-numeric default value throws NumberFormatException out of this method; it is not
      // caught.
      int tag = Integer.parseInt(attribute.getDefaultValue());
      fieldMetaData_.setTag(tag);
    } else if (attrName.equals(FIELD_ALIAS_TAG)) {
      fieldMetaData_.setName(attribute.getDefaultValue());
    } else if (attrName.equals(FIELD_VALUE_TAG)) {
      // Each option becomes a value whose description is the value itself, unless a description
      // already exists. So a ValueDesc declared earlier wins; for example, options A|B after
      // "A=Alpha" give A=Alpha and B=B.
      String[] values = attribute.getOptions();
      for (String validValue : values) {
        String description = fieldMetaData_.getDescriptionForValue(validValue);
        if ((description == null) || description.isEmpty()) {
          fieldMetaData_.addValueInfo(validValue, validValue);
        }
      }
    } else if (attrName.equals(FIELD_VALUE_DESC_TAG)) {
      setValueDescriptions(attribute.getDefaultValue());
    } else if (attrName.equals(FIELD_TYPE_TAG)) {
      String typeStr = attribute.getDefaultValue();
      fieldMetaData_.setType(typeStr);
    } else if (attrName.equals(FIELD_TYPE_SIZE_TAG)) {
      int typeSize = Integer.parseInt(attribute.getDefaultValue());
      fieldMetaData_.setTypeSize(typeSize);
    } else if (attrName.equals(FIELD_VALIDATION_STYLE)) {
      fieldMetaData_.setValidationStyle(Value.convertValidationStyle(attribute.getDefaultValue()));
    } else if (attrName.equals(FIELD_REPRESENTATION_TAG)) {
      fieldMetaData_.setRepresentationTag(Integer.parseInt(attribute.getDefaultValue()));
    } else if (attrName.equals(FIELD_REPRESENTATION_TAG_MODE)) {
      fieldMetaData_.setRepresentationTagMode(
        AbstractFieldMetaData.convertStringToRepresentationTagMode(attribute.getDefaultValue()));
    }
  }

  /**
   * Set value field meta-data from string which build by pattern field
   * <code>CODE</code> separated by '=' from field <code>VALUE</code>.
   * 
   * @param valDesc string with value field description for meta-data.
   */
  protected void setValueDescriptions(String valDesc) {
    try {
      // The text is split on ';' into CODE=DESC pairs, and each pair is split at its first '='.
      // For example, "1=Buy;2=Sell" adds ("1","Buy") and ("2","Sell"), and "a=b=c" adds
      // ("a","b=c").
      String[] valueDescriptions = UtilityFunctions.getTokens(valDesc, VALUE_DESCR_PAIRS_DELIMITER_STRING, true);
      for (String val : valueDescriptions) {
        int ind = val.indexOf(VALUE_DESCRIPTION_DELIMITER_CHARACTER);
        // For a pair with no '=', indexOf returns -1 and substring throws. The catch below only
        // logs it, and pairs added before that point are kept.
        fieldMetaData_.addValueInfo(val.substring(0, ind), val.substring(ind + 1));
      }
    } catch (Exception e) {
      GlobalSystem.getLogFacility().error().write(new Object[] {
        "Error reading FieldsMetaData from the dtd file:\n", "      valid values-descriptions pairs contains error",
        "String: " + valDesc
      });
    }
  }

  /**
   * Factory-method for create field meta-data.
   * 
   * @return field meta-data.
   */
  protected AbstractFieldMetaData createFieldMetaData() {
    // Subclasses override this to build their own field meta-data type; the builder only uses the
    // AbstractFieldMetaData setters.
    return new AbstractFieldMetaData();
  }

  /**
   * Add just build field meta-data <code>fmd</code> to fields meta-data.
   * 
   * @param fmd field meta-data.
   */
  protected void addFieldMetaData(AbstractFieldMetaData fmd) {
    fieldsMetaData.addFieldMetaData(fmd);
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly_ = readOnly;
  }

  /** The fields meta-data. */
  private IEditableFieldsMetaData fieldsMetaData;

  /** Field meta-data which building by current builder. */
  protected AbstractFieldMetaData fieldMetaData_;

  protected boolean readOnly_;

}
