package com.zalrizo.util.xml.fields;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.dtd.XMLDtd;
import com.zalrizo.util.xml.dtd.XMLDtdAttributeDecl;
import com.zalrizo.util.xml.dtd.XMLDtdData;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Iterator;

import org.xml.sax.ErrorHandler;

/**
 * <code>XMLFieldsMetaData</code> is class for store temporary
 * <code>FieldsMetaData</code>'s objects as DTD format of content.
 * 
 * @see FieldsMetaData
 */
public class XMLFieldsMetaData extends XMLDtdData {

  //---------------------------------------------------------------------------
  //  Fields
  //---------------------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  public static final String FIELDS_DTD_RESOURCE_EXT = "dtd";

  protected FieldsMetaData fieldsMetaData_;

  private XMLBadDataException parseError;

  protected String strForDirectory_ = null;

  //---------------------------------------------------------------------------
  //  Constructors
  //---------------------------------------------------------------------------

  /**
   * Default constructor.
   */
  public XMLFieldsMetaData() {
    super(new XMLData().createNewElement("FixFieldsMetaData"));
  }

  /**
   * Constructs object from given xml format string.
   * 
   * @param xmlString String representation of XML fields' meta-data.
   */
  public XMLFieldsMetaData(String xmlString) {
    super(xmlString);
  }

  /**
   * Constructs object from reader.
   * 
   * @param reader Reader which provides data for the xml document.
   * @exception IOException if there is an in/out problem on reading data of the given reader
   */
  public XMLFieldsMetaData(Reader reader) throws IOException {
    super(reader);
  }

  /**
   * Constructs object from reader.
   * 
   * @param reader Reader which provides data for the xml document.
   * @param errorHandler Error handler object to intercept document parsing errors
   * @exception IOException if there is an in/out problem on reading data of the given reader
   */
  public XMLFieldsMetaData(Reader reader, ErrorHandler errorHandler) throws IOException {
    super(reader, errorHandler);
  }

  //---------------------------------------------------------------------------
  //  Factory methods
  //---------------------------------------------------------------------------

  /**
   * Returns resource's name of related fields' description according to the given name
   * of fields' meta-data.
   * 
   * @param resName name of the fields' metadata resource
   * @return name of dtd resource will describe fields from the specified in <code>resName</code>
   *         parameter resource
   */
  public static String getFieldsDtdResourceName(String resName) {
    String dtdResName = null;
    // ind > 0 keeps a leading dot as part of the name: "a.xml" becomes "a.dtd", while ".xml" and
    // "fields" become ".xml.dtd" and "fields.dtd".
    int ind = resName.lastIndexOf(".");
    if (ind > 0) {
      dtdResName = resName.substring(0, ind + 1) + FIELDS_DTD_RESOURCE_EXT;
    } else {
      dtdResName = resName + "." + FIELDS_DTD_RESOURCE_EXT;
    }
    return dtdResName;
  }

  /**
   * Returns builder for fields metadata.
   * 
   * @return instance of IXMLFieldsMetaDataBuilder
   */
  protected IXMLFieldsMetaDataBuilder createMetaDataBuilder() {
    return new DefaultXMLFieldsMetaDataBuilder();
  }

  //---------------------------------------------------------------------------
  //  Public methods
  //---------------------------------------------------------------------------

  /**
   * Fill the specified <code>FieldsMetaData meta-data</code> with the meta-data.
   * 
   * @param fmd The <code>FieldsMetaData</code>, which is to be updated with actual fields' meta-data.
   * @exception XMLBadDataException if xml document is not valid.
   */
  public void fillFieldsMetaData(FieldsMetaData fmd) throws XMLBadDataException {
    FieldsMetaData fieldsMetadata = getFieldsMetaData();
    Iterator<IFieldMetaData> fields = fieldsMetadata.iterator();
    while (fields.hasNext()) {
      IFieldMetaData fieldMetadata = fields.next();
      fmd.addFieldMetaData(fieldMetadata);
    }
  }

  /**
   * Returns <code>FieldsMetaData</code> objects parsed from xml document on this object.
   * 
   * @return The <code>FieldsMetaData</code>
   * @exception XMLBadDataException if xml document is not valid.
   */
  public FieldsMetaData getFieldsMetaData() throws XMLBadDataException {
    // Once parsed, the result is cached, so later calls return the same instance.
    return getFieldsMetaData(null);
  }

  /**
   * Returns fix fields meta-data parsed from xml document on this object fill the guven
   * <code>fmd</code> with the fix meta-data.
   * 
   * @param fmd FieldsMetaData which should be filled
   * @return <code>FieldsMetaData</code> filled with parsed objects.
   * @exception XMLBadDataException if xml document is not valid.
   */
  public FieldsMetaData getFieldsMetaData(FieldsMetaData fmd) throws XMLBadDataException {
    // Parsing runs only the first time; afterwards the given fmd is ignored and the cached
    // meta-data is returned unchanged, even if it differs from fmd.
    if (fieldsMetaData_ == null) {
      parseFieldsMetaData(fmd == null ? new FieldsMetaData() : fmd);
    }
    return fieldsMetaData_;
  }

  /**
   * Checks for XMLDataError during parsing.
   * 
   * @exception XMLBadDataException if xml document is not valid.
   */
  protected void checkForXMLErrors() throws XMLBadDataException {
    if (parseError != null) {
      throw parseError;
    }
  }

  /**
   * Set <code>FieldsMetaData</code> objects for this wrapper.
   * 
   * @param fieldsMetaData The FieldsMetaData that will be associated with this object.
   */
  public void setFieldsMetaData(FieldsMetaData fieldsMetaData) {
    fieldsMetaData_ = fieldsMetaData;
  }

  /**
   * Fills the given meta-data from the elements and attributes of the DTD,
   * skipping the root elements.
   */
  private void parseFieldsMetaData(FieldsMetaData fieldsMetaData) throws XMLBadDataException {

    checkForXMLErrors();
    // The result is cached before parsing, so if parsing fails part way, later calls return the
    // partly filled meta-data without retrying.
    fieldsMetaData_ = fieldsMetaData;
    XMLDtd dtd = getDtd();
    if (dtd != null) {
      IXMLFieldsMetaDataBuilder builder = createMetaDataBuilder();
      builder.setFieldsMetaDataToFill(fieldsMetaData_);
      try {
        Iterator<String> elements = dtd.makeElementList();
        while (elements.hasNext()) {
          String element = elements.next();
          // The root element is not a field; both names are skipped, FixFieldsMetaData being the
          // one written by stringValue.
          if (element.compareTo("FixFieldsMetaData") != 0 && element.compareTo("FieldsMetaData") != 0) {
            builder.fieldStartMet(element);
            Iterator<String> attrs = dtd.getAttributeList(element);
            if (attrs != null) {
              while (attrs.hasNext()) {
                String attr = attrs.next();
                XMLDtdAttributeDecl attrDecl = dtd.getAttributeDeclaration(element, attr);
                builder.attributeMet(attrDecl);
              }
            }
            builder.fieldEndMet();
          }
        }
      } catch (Exception e) {
        // Any failure from the builder, such as a bad number in an attribute, is reported as
        // XMLBadDataException.
        throw new XMLBadDataException("Error parsing xml metadata", e);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] getDirectoryValue() {
    if (strForDirectory_ == null) {
      // Unless saveToDirectory has set a specific text, the directory receives the DTD text.
      return UtilityFunctions.stringToBytes(stringValue());
    } else {
      return UtilityFunctions.stringToBytes(strForDirectory_);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void saveToFile(final String fileName) throws IOException {

    // Two files are written: fileName with stringValue(true), and the same name with a .dtd
    // extension holding the DTD text.
    FileWriter fout = new FileWriter(fileName);
    fout.write(stringValue(true));
    fout.flush();
    fout.close();

    fout = new FileWriter(getFieldsDtdResourceName(fileName));
    fout.write(stringValue());
    fout.flush();
    fout.close();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void saveToDirectory(String directoryName) throws DirectoryException {
    // storeResource reads getDirectoryValue, so strForDirectory_ must be set before each store;
    // after both stores it stays set to the DTD text.
    strForDirectory_ = stringValue(true);
    SimpleDirectoryAccess.storeResource(directoryName, this);
    strForDirectory_ = stringValue();
    SimpleDirectoryAccess.storeResource(getFieldsDtdResourceName(directoryName), this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String stringValue() {
    FieldsMetaData fieldsMetaData = null;
    try {
      fieldsMetaData = getFieldsMetaData();
    } catch (XMLBadDataException e) {
      // On a parse error the error is logged and an empty string is returned instead of throwing.
      GlobalSystem.getLogFacility().error().write(e);
    }
    StringBuffer xmlBuf = new StringBuffer();

    String lineSeparator = System.getProperty("line.separator", "\n");
    if (fieldsMetaData != null) {
      xmlBuf.append("<!ELEMENT FixFieldsMetaData EMPTY>");
      xmlBuf.append(lineSeparator);
      xmlBuf.append("<!ATTLIST FixFieldsMetaData baseMetaDataResource CDATA #IMPLIED>");
      xmlBuf.append(lineSeparator);
      int[] tags = fieldsMetaData.getFieldTags();
      // Tags are sorted so the output order does not depend on the meta-data's internal order.
      Arrays.sort(tags);
      for (int i = 0; i < tags.length; ++i) {
        AbstractFieldMetaData field = fieldsMetaData.getFieldMetaData(tags[i]);

        // The element name drops spaces and turns '&' and '/' into '_', because these characters
        // are not allowed in an element name.
        String fieldName = UtilityFunctions.convertToNonSpaced(field.getName()).replace('&', '_').replace('/', '_');

        xmlBuf.append("<!ELEMENT ").append(fieldName).append(" EMPTY>").append(lineSeparator);
        xmlBuf.append("<!ATTLIST ").append(fieldName).append(lineSeparator);

        String outName = field.getName();
        // Only '&' is escaped in the alias, each becoming "&amp;"; capacity 7 is a starting size,
        // since the builder grows for more ampersands.
        if (field.getName().indexOf('&') != -1) {
          StringBuilder sb = new StringBuilder(outName.length() + 7);
          for (int j = 0; j < outName.length(); j++) {
            sb.append(outName.charAt(j));
            if (outName.charAt(j) == '&') {
              sb.append("amp;");
            }
          }
          outName = sb.toString();
        }
        xmlBuf.append("   ").append(DefaultXMLFieldsMetaDataBuilder.FIELD_ALIAS_TAG).append("    CDATA #FIXED \"")
            .append(outName).append("\"").append(lineSeparator);

        xmlBuf.append("   ").append(DefaultXMLFieldsMetaDataBuilder.FIELD_TAG_TAG).append("   CDATA #FIXED \"")
            .append(field.getTag()).append("\"").append(lineSeparator);

        int fieldType = field.getType();
        String fieldTypeName = Value.convertTypeToString(fieldType);
        xmlBuf.append("   ").append(DefaultXMLFieldsMetaDataBuilder.FIELD_TYPE_TAG).append(" CDATA #FIXED \"")
            .append(fieldTypeName).append("\"").append(lineSeparator);

        // Type size and validation style are written only when non-zero, so zero stays the default
        // when read back.
        if (field.getTypeSize() > 0) {
          xmlBuf.append("   ").append(DefaultXMLFieldsMetaDataBuilder.FIELD_TYPE_SIZE_TAG).append(" CDATA #FIXED \"")
              .append(field.getTypeSize()).append("\"").append(lineSeparator);
        }

        field.writeAdditionalAttributes(xmlBuf);

        if (field.getValidationStyle() != 0) {
          xmlBuf.append("   ").append(DefaultXMLFieldsMetaDataBuilder.FIELD_VALIDATION_STYLE).append(" CDATA #FIXED \"")
              .append(Value.convertValidationStyleToString(field.getValidationStyle())).append("\"")
              .append(lineSeparator);
        }

        if (field.hasValues()) {
          boolean first = true;
          xmlBuf.append("   ").append(DefaultXMLFieldsMetaDataBuilder.FIELD_VALUE_TAG).append(" (");
          Iterator<?> it = field.getValues();
          while (it.hasNext()) {
            // escapeString never returns null, so every value is written; a value made only of '!'
            // characters becomes empty.
            String val = escapeString(it.next().toString());
            if (val != null) {
              if (!first) {
                xmlBuf.append("|");
              } else {
                first = false;
              }
              xmlBuf.append(val);
            }
          }
          // Values become an enumerated #REQUIRED attribute, read back by attributeMet as the
          // Value options.
          xmlBuf.append(") #REQUIRED");

          first = true;

          xmlBuf.append(lineSeparator);
          xmlBuf.append("   ").append(DefaultXMLFieldsMetaDataBuilder.FIELD_VALUE_DESC_TAG).append(" CDATA #FIXED \"");
          it = field.getValues();
          while (it.hasNext()) {
            String val = escapeString(it.next().toString());
            if (val != null) {
              if (!first) {
                xmlBuf.append(DefaultXMLFieldsMetaDataBuilder.VALUE_DESCR_PAIRS_DELIMITER_STRING);
              } else {
                first = false;
              }
              // The description is looked up with the escaped value, so a value that changes when
              // escaped may find no description.
              String desc = escapeString(field.getDescriptionForValue(val));
              // Written as value=desc joined by ';', the form setValueDescriptions parses; an
              // unescaped ';' or '=' in a value or description would split the pair wrongly when
              // read back.
              xmlBuf.append(val + DefaultXMLFieldsMetaDataBuilder.VALUE_DESCRIPTION_DELIMITER_CHARACTER + desc);
            }
          }
          xmlBuf.append("\"").append(lineSeparator);
        }
        xmlBuf.append(">").append(lineSeparator);
      }
    }
    return xmlBuf.toString();
  }

  /**
   * Returns the DTD escape for the given character, an empty string for '!',
   * or null if the character needs no escaping.
   */
  private static String escapeChar(char ch) {
    String res = null;
    switch (ch) {
      case '<':
        res = "&lt;";
        break;
      case '&':
        res = "&amp;";
        break;
      case '%':
        res = "&#37;";
        break;
      case '\"':
        res = "&quot;";
        break;
      case '>':
        res = "&gt;";
        break;
      case '!':
        res = "";
        break;
    }
    return res;
  }

  /**
   * Every character goes through escapeChar; a null result keeps it unchanged, while "" removes
   * it.
   */
  private static String escapeString(String str) {
    String res = null;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      res = escapeChar(ch);
      if (res == null) {
        sb.append(ch);
      } else {
        sb.append(res);
      }
    }
    return sb.toString();
  }

}
