package com.zalrizo.report.external;

import com.zalrizo.report.table.fields.RPTTableRecordValueFieldMetaData;
import com.zalrizo.util.IEditableFieldMetaData;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;

/**
 * The fields metadata for the record events in external adapters.
 * Fields identifiers are filled only for fields which are instances of
 * RPTTableRecordValueFieldMetaData.
 */
public class RPTExternalAdapterFieldsMetaData extends XMLBaseFieldsMetaData
   {
   private static final long serialVersionUID = 1L;

   private boolean hasMetaDataClass;

   /**
    * Creates a new RPTExternalAdapterFieldsMetaData with given identifier.
    * <p>
    * @param identifier
    */
   public RPTExternalAdapterFieldsMetaData(String identifier)
      {
      super(identifier);
      }

   /*
    * @see com.zalrizo.util.xml.XMLBaseFieldsMetaData#startOfField(java.lang.Class)
    */
   protected IEditableFieldMetaData startOfField(Class<?> metaDataClass)
      {
      // Recorded per field so endOfField knows whether a metadata class was in effect for the
      // field just read.
      hasMetaDataClass = (defaultMetaDataClass_ != null) || (metaDataClass != null);

      return super.startOfField(metaDataClass);
      }

   /*
    * @see com.zalrizo.util.xml.XMLBaseFieldsMetaData#endOfField(com.zalrizo.util.IEditableFieldMetaData)
    */
   protected void endOfField(IEditableFieldMetaData fieldMetaData) throws XMLBadDataException
      {
      if (fieldMetaData instanceof RPTTableRecordValueFieldMetaData)
         {
         // The record field id replaces any identifier read, so these fields are keyed by record
         // field.
         fieldMetaData.setIdentifier(((RPTTableRecordValueFieldMetaData) fieldMetaData).getRecordFieldId());

         // The base handling runs only after the identifier is set, so it sees the record field
         // id.
         super.endOfField(fieldMetaData);
         }

      else if (!hasMetaDataClass)
         {
         // fill the identifier if no metadata class is given
         super.endOfField(fieldMetaData);
         }

      else
         {
         // don't fill the identifier in other cases
         fieldMetaData.setIdentifier(null);
         }
      }
   }
