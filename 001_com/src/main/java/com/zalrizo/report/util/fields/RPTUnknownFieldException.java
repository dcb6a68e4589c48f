/*
 * A field exception for an identifier, optionally carrying a metadata identifier that its value
 * provider also exposes.
 */
package com.zalrizo.report.util.fields;

import com.zalrizo.util.IValueProvider;

public class RPTUnknownFieldException extends RPTFieldException
{
   private static final long serialVersionUID = 1L;

   private static final String FIELD_MISSING_ERROR_CODE = "FieldIsMissingInMetaData";

   private static final String META_DATA_ID_KEY = "metaDataId";

   private Object metaDataId;

   public RPTUnknownFieldException(Object fieldId)
   {
      super(fieldId);
   }

   public RPTUnknownFieldException(Object fieldId, Object metaDataId)
   {
      super(fieldId);
      // Only this constructor sets the error code; the single-argument one leaves it as the base
      // class sets it.
      setErrorCode(FIELD_MISSING_ERROR_CODE);
      this.metaDataId = metaDataId;
   }

   /**
    * @return metaDataId
    */
   public Object getMetaDataId()
   {
      return metaDataId;
   }


   @Override
   public IValueProvider getValueProvider() {
        // Adds the "metaDataId" key and passes every other key to the base provider, so "fieldId"
        // and "error" still resolve.
        return new ValueProvider() {
            @Override
            public Object getValue(Object key) {
                if (key.equals(META_DATA_ID_KEY))
                    return getMetaDataId();
                return super.getValue(key);
            }
        };
    }
}
