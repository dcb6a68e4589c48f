package com.zalrizo.util.xml.fields;

import com.zalrizo.util.IEditableFieldsMetaData;
import com.zalrizo.util.xml.dtd.XMLDtdAttributeDecl;

/**
 * <code>IXMLFieldsMetaDataBuilder</code> builds <code>FieldsMetaData</code> form
 * DTD format of content.
 * 
 * @see IEditableFieldsMetaData
 */
public interface IXMLFieldsMetaDataBuilder {
  /**
   * Set fields metadata for filling.
   * 
   * @param fieldsMetaData
   */
  void setFieldsMetaDataToFill(IEditableFieldsMetaData fieldsMetaData);

  /**
   * Called once per field element, before its attributes are reported.
   */
  void fieldStartMet(String tag);

  /**
   * Called after all attributes of the current field have been reported.
   */
  void fieldEndMet();

  /**
   * Called once for each attribute declared on the current field element.
   */
  void attributeMet(XMLDtdAttributeDecl attr);
}
