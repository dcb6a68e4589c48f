package com.zalrizo.recorddata.report;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

/**
 * Default implementation of IRDKeyBuilder interface building keys from 
 * a set of key fields obtained from the record data.  If no key fields are defined,
 * the default implementation uses the identifier string of the record.
 * <br/>
 * 
 * All implementations of this interface are instantiated by the 
 * IRPTDataSource implementation.
 */
public class RDDefaultKeyBuilder implements IRDKeyBuilder {
    /// <constant value="keyFieldIdList" />
    public static final String CFG_KEY_FIELD_ID_LIST = "keyFieldIdList";
    /// <constant value="separator" />
    public static final String CFG_SEPARATOR         = "separator";

    /// <member />
    protected String[] keyFieldNames_;
    /// <member />
    protected String   separator_;

    /** Builds and returns fully initialized instance of the DefaultKeyBuilder.
     * @param xmlData <code>XMLData</code> must contain key field list:
     * <pre>  <KeyBuilder>
     *          <initParams keyFieldIdList="field1,field2",
     *                      separator="+"/>
     *        </KeyBuilder></pre>
     */
    public RDDefaultKeyBuilder(final XMLData xmlData) {
        super();

        // Read configuration.
        keyFieldNames_ = xmlData.getAttributeArrayValue(CFG_KEY_FIELD_ID_LIST, (String[])null);
        // A null separator makes key parts concatenate directly, so "a"+"bc" and "ab"+"c" give the
        // same key.
        separator_     = xmlData.getAttributeStringValue (CFG_SEPARATOR, null);        
    }

    /**
     * Creates a key based on the values for the key fields of a base, delta pairing 
     * of RPTRecordEvents.  This method is called on-the-fly as each RPTRecordEvent is 
     * created within IRPTDataSource implementations.
     * 
     * @param evt <code>RPTRecordEvent</code> for keying.
     * 
     * @return <code>String</code> key.
     */
    @Override
    public String buildKey(final RPTRecordEvent evt) {
        String          key = null;
        final IRPTRecord rec = evt.getNewRecord();

        // Initialize the key field holder.
        if ((null == keyFieldNames_) || (0 >= keyFieldNames_.length)) { 
            // No key fields defined - use key.
            key = rec.getIdentifier().toString();
        }
        else {
            int fieldIndex;
            for (int i=0; i<keyFieldNames_.length; i++) {
                fieldIndex = rec.getRecordContext().getFieldIndex(keyFieldNames_[i]);
                // Unknown fields are skipped with an error log, so the key is built from the
                // remaining fields.
                if (0 > fieldIndex) {
                    GlobalSystem.getLogFacility().error().write("RDDefaultKeyBuilder key builder will ignore " +
                                                                "field " + keyFieldNames_[i] + " because it " + 
                                                                "is not found in the record context.");
                }
                else if (null == key) {
                    // Numeric values use Double.toString, so 5 contributes "5.0".
                    key = (rec.getRecordContext().isFieldNumericAt(fieldIndex)) ? Double.toString(rec.getNumericFieldValueAt(fieldIndex)) : rec.getStringFieldValueAt(fieldIndex);
                }
                else if (null == separator_) {
                    // A null string value is appended as "null" once the key is non-null.
                    key += (rec.getRecordContext().isFieldNumericAt(fieldIndex)) ? Double.toString(rec.getNumericFieldValueAt(fieldIndex)) : rec.getStringFieldValueAt(fieldIndex);
                }
                else { // Include separator
                    key += separator_ + ((rec.getRecordContext().isFieldNumericAt(fieldIndex)) ? Double.toString(rec.getNumericFieldValueAt(fieldIndex)) : rec.getStringFieldValueAt(fieldIndex));
                }
            }
        }

        // Null if every configured key field was missing, or if the first value found was a null
        // string.
        return key;
    }

}
