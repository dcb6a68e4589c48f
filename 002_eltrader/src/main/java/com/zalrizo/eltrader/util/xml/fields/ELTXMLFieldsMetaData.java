package com.zalrizo.eltrader.util.xml.fields;

import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.fields.DefaultXMLFieldsMetaDataBuilder;
import com.zalrizo.util.xml.fields.IXMLFieldsMetaDataBuilder;
import com.zalrizo.util.xml.fields.XMLFieldsMetaData;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;

import org.xml.sax.ErrorHandler;

/**
 * Extends default xml fields metadata with support of ELT specific attributes.
 */
public class ELTXMLFieldsMetaData extends XMLFieldsMetaData {

  private static final long serialVersionUID = -6395186594696254703L;

  /**
   * Selects the builder in createMetaDataBuilder; any other value, such as the 0 used by the
   * two-argument valueOf, gives the default builder.
   */
  public static final int ELT_FIELDS_METADATA = 1;
  public static final int VERSION_SPECIFIC_FIELDS_METADATA = 2;

  /**
   * Flag indicates if this metadata is read-only. Read-only metadata cannot
   * be changed in any way until its readOnly flag is dropped.
   */
  private boolean readOnly;

  /**
   * Class of generated metadata: ELT_FIELDS_METADATA or VERSION_SPECIFIC_FIELDS_METADATA
   */
  protected int metaDataClass_;
  
  /**
   * Constructs default metadata wrapper for fixed metadata (not read-only)
   */
  public ELTXMLFieldsMetaData() {}
  
  /**
   * Constructs metadata for the given DTD
   * @param systemDtdID ID of DTD describing presentation of the metadata
   * @param metaDataClass class of metadata to create
   */
  public ELTXMLFieldsMetaData(String systemDtdID, int metaDataClass) {
    super(systemDtdID);
    metaDataClass_ = metaDataClass;
  }

  /**
   * Constructs the metadata reader from given xml file reader.
   * @param xmlReader input reader for Xml-based data
   * @param errorHandler if recovery mode is not set, exceptions can be thrown.
   * @param metaDataClass type of metadata to create (ELT_FIELDS_METADATA or VERSION_SPECIFIC_FIELDS_METADATA)
   * @throws IOException for errors in a xml file.
   */
  
  public ELTXMLFieldsMetaData(Reader xmlReader, ErrorHandler errorHandler, int metaDataClass) throws IOException {
    // metaDataClass_ is assigned only after the superclass constructor returns, so if that
    // constructor already parses, it sees 0 and uses the default builder.
    super(xmlReader, errorHandler);
    metaDataClass_ = metaDataClass;
  }

  /**
   * Constructs fields metadata instance from preloaded raw metadata and
   * its corresponding DTD type.
   * @param fmdInstance fields metadata corresponding to specified systemDtdID
   * @param systemDtdID DTD used for metadata structure (element/attribute presentation)
   */
  public ELTXMLFieldsMetaData(FieldsMetaData fmdInstance, String systemDtdID) {
    this();
    setFieldsMetaData(fmdInstance);
    setSystemDtdID(systemDtdID);
  }

  /**
   * Sets read-only flag for metadata to contruct. Read-only metadata cannot be
   * modified.
   * @param readOnly flag indicates that this metadata is read-only.
   */
  public void setReadOnly(boolean readOnly) {
    // Only affects builders created afterwards; metadata already built keeps the flags it got.
    this.readOnly = readOnly;
  }

  /**
   * Creates metadata from specified valued and of specified type assuming
   * it is well-formed.
   * @param data formatted string value representing FieldsMetaData
   * @param errorHandler handler for processing situations error in retrieving
   *   fields metadata from supplied data (non-strict operation).
   * @param metaDataClass type of metadata to create
   * @return fields metadata or null if it can not be constructed.
   */
  public static XMLData valueOf(String data, ErrorHandler errorHandler, int metaDataClass) {
    return valueOf(data, errorHandler, metaDataClass, false);
  }

  /**
   * Creates metadata from specified valued and of specified type assuming
   * it is well-formed.
   * @param data formatted string value representing FieldsMetaData
   * @param errorHandler handler for processing situations error in retrieving
   *   fields metadata from supplied data (non-strict operation).
   * @param metaDataClass type of metadata to create
   * @param readOnly true if created instance is read-only.
   * @return fields metadata or null if it can not be constructed.
   */
  public static XMLData valueOf(String data, ErrorHandler errorHandler, int metaDataClass, boolean readOnly) {
    XMLData result = null;
    // A null data string makes StringReader throw NullPointerException rather than return null.
    StringReader reader = new StringReader(data);
    try {
      // The read-only flag is set after construction, so it cannot influence any parsing done
      // inside the constructor.
      result = new ELTXMLFieldsMetaData(reader, errorHandler, metaDataClass);
      ((ELTXMLFieldsMetaData) result).setReadOnly(readOnly);
    } catch (IOException e) {
      // metadata cannot be read; null is returned
    }
    return result;
  }

  public static XMLData valueOf(String data, ErrorHandler errorHandler) {
    // Class 0 matches neither constant, so the default builder is used.
    return valueOf(data, errorHandler, 0);
  }

  public void giveFieldsMetaData(FieldsMetaData results) throws XMLBadDataException {
    // add all given fields to this metadata
    FieldsMetaData dest = getFieldsMetaData();
    for(Iterator iIt = results.iterator(); iIt.hasNext(); ) {
      AbstractFieldMetaData fmd = (AbstractFieldMetaData) iIt.next();
      // Fields are added as they are, keeping their own read-only state; duplicates are handled by
      // addFieldMetaData.
      dest.addFieldMetaData(fmd);
    }
  }

  protected IXMLFieldsMetaDataBuilder createMetaDataBuilder() {
    DefaultXMLFieldsMetaDataBuilder b;
    if(metaDataClass_ == ELT_FIELDS_METADATA) {
      b = new ELTXMLFieldsMetaDataBuilder();
    } else if(metaDataClass_ == VERSION_SPECIFIC_FIELDS_METADATA){
      b = new ELTXMLVersionSpecificFieldsMetaDataBuilder();
    } else {
      b = new DefaultXMLFieldsMetaDataBuilder();
    }
    // Read-only is passed to the builder, which marks each field read-only only after filling it.
    b.setReadOnly(readOnly);
    return b;
  }
}
