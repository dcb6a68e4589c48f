/*
 * Collects per-field state from DTD attribute declarations and turns it into ELT field metadata.
 * The calls must come in order: fieldStartMet resets the state, attributeMet runs for each
 * attribute and records its value, and fieldEndMet builds the field and adds it. When readOnly_ is
 * set, a read-only field is built and is frozen only after it has been filled.
 */
package com.zalrizo.eltrader.util.xml.fields;

import com.zalrizo.eltrader.message.ELTFieldMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.dtd.XMLDtdAttributeDecl;
import com.zalrizo.util.xml.fields.DefaultXMLFieldsMetaDataBuilder;

import java.util.HashMap;

/**
 * Builder constructing ELT field metadata from DTD attribute declarations.
 */
public class ELTXMLFieldsMetaDataBuilder extends DefaultXMLFieldsMetaDataBuilder {

  /**
   * These fields are reused for every field, so they are valid only between fieldStartMet and
   * fieldEndMet.
   */
  private int fixTag;
  private int validationStyle;
  private String dataType;
  private int typeSize;
  private String alias;
  private String[] valueOptions;
  private HashMap<String, String> valueDescriptions = new HashMap<String, String>();

  public void fieldStartMet(String fieldIdentifier) {
    fixTag = 0;
    dataType = "";
    typeSize = -1;
    alias = "";
    validationStyle = 0;
    valueOptions = null;
    // Clearing the map keeps the descriptions of the previous field from applying to this one.
    valueDescriptions.clear();
  }

  public void fieldEndMet() {
    // The read-only subclass is chosen here so that the cast before setReadOnly(true) is valid.
    ELTFieldMetaData field = readOnly_ ?
      new ELTReadOnlyFieldMetaData(fixTag, Value.convertType(dataType), alias, "")
      :
      new ELTFieldMetaData(fixTag, Value.convertType(dataType), alias, "");
    field.setTypeSize(typeSize);
    field.setValidationStyle(validationStyle);
    // Value infos must be added before the field is frozen, because addValueInfo throws on a
    // read-only field.
    if(valueOptions != null) {
      for(String vOpt: valueOptions) {
        String value = valueDescriptions.get(vOpt);
        // An option without a description uses its own text; for example, Value options "1","2"
        // with ValueDesc "2=Two" give "1"→"1" and "2"→"Two".
        if(value == null) {
          value = vOpt;
        }
        field.addValueInfo(vOpt, value);
      }

    }
    if(readOnly_){
          ((ELTReadOnlyFieldMetaData) field).setReadOnly(true);
    }
    addFieldMetaData(field);
  }

  public void attributeMet(XMLDtdAttributeDecl decl) {
    if(decl.getAttributeName().equals("FIXTag")){
      // parseInt is not caught here, so a non-numeric tag default throws NumberFormatException to
      // the caller.
      fixTag = Integer.parseInt(decl.getDefaultValue());
    } else if(decl.getAttributeName().equals("Alias")){
      alias = decl.getDefaultValue();
    } else if(decl.getAttributeName().equals("DataType")){
      dataType = decl.getDefaultValue();
    } else if(decl.getAttributeName().equals("TypeSize")){
      typeSize = Integer.parseInt(decl.getDefaultValue());
    } else if(decl.getAttributeName().equals("Value")){
      // Value takes the declared enumeration options, not the default value.
      valueOptions = decl.getOptions();
    } else if(decl.getAttributeName().equals("ValueDesc")){
      // Descriptions are looked up only in fieldEndMet, so ValueDesc may appear before or after
      // Value.
      setValueDescriptions(decl.getDefaultValue());
    } else if(decl.getAttributeName().equals("Validation")){
      validationStyle = Value.convertValidationStyle(decl.getDefaultValue());
    }
  }
  
  /**
   * Sets value descriptions for the field metadata under construction
   * @param valueDecs in format "value1=desc1;value2=desc2;..." which describes valid values.
   */
  protected void setValueDescriptions(String valueDecs){
    try {
      String tokens[] = UtilityFunctions.getTokens(valueDecs, ";", true);
      if (tokens.length == 0)
        return;

      for(String token: tokens) {
        // For the token "A=Alpha" the value is "A" and the description is "Alpha". A token without
        // '=' gives -1, so substring throws; the catch logs it, keeps the pairs read so far and
        // skips the rest.
        int ind = token.indexOf('=');
        String value = token.substring(0, ind);
        String description = token.substring(ind + 1);
        valueDescriptions.put(value, description);
      }
    } catch (Exception e) {
      GlobalSystem.getLogFacility().error().write(new Object[] {
          "Error reading FieldsMetaData from the dtd file:\n",
          "      valid values-descriptions pairs contains error.\n",
          "String: " + valueDecs
      });
    }
  }
}
