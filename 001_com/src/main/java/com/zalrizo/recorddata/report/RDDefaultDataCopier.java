package com.zalrizo.recorddata.report;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityForProvider;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

/**
 * Default copy mechanism copies all values from the IRPTRecord suplied on 
 * the incoming event to the suplied record. 
 * Any field names that are not found in the record data will be ignored.
 */
public class RDDefaultDataCopier implements IRDDataCopier {
    /// <constant value="FieldIdMapping" />
    public static final String CFG_FIELD_ID_MAPPING = "FieldIdMapping";
    /// <constant value="inputFieldId" />
    public static final String CFG_INPUT_FIELD_ID   = "inputFieldId";
    /// <constant value="outputFieldId" />
    public static final String CFG_OUTPUT_FIELD_ID  = "outputFieldId";

    /// <member />
    protected IRDRecordFacilityForProvider facility_;
    /// <member />
    protected Map                          fieldMappings_;

    /**
     * Default constructor.
     */
    public RDDefaultDataCopier() {
        super();
    }
    
    /**
     * Construction initialization with an xmlData specification that describes
     * the field mapping from the record collection to the data map. 
     * 
     * @param xmlData <code>XMLData</code> containing element and attribute
     * body markup describing a record data copier field id mapping.
     */
    public RDDefaultDataCopier(final XMLData xmlData) {
        super();
        
        fieldMappings_ = new HashMap();

        final ISizedIterator iter = xmlData.getDocumentPartsByTagName(CFG_FIELD_ID_MAPPING);
        XMLData              fldMapping;
        while (iter.hasNext()) {
            fldMapping = (XMLData)iter.next();
            
            fieldMappings_.put(fldMapping.getAttributeStringValue(CFG_INPUT_FIELD_ID),
                               fldMapping.getAttributeStringValue(CFG_OUTPUT_FIELD_ID));
        }
    }
    
    /**
     * Sets the record facility used by this copier.
     *
     * @param targetFacility <code>IRDRecordFacilityForProvider</code> used
     * by this copier.
     */
    @Override
    public void setRecordFacility(final IRDRecordFacilityForProvider targetFacility) {
        facility_ = targetFacility;
    }
    
    /**
     * Copies all field values of the new record of the RPTRecordEvent event
     * to the record.
     * 
     * @param record <code>IRDRecord</code> with fields that have not yet been set.
     * @param reportRecord <code>RPTRecordEvent</code> containing the field 
     * values to be copied.
     */
    @Override
    public void copyDataToRecord(final IRDRecord record, final RPTRecordEvent reportRecord) {
        final IRPTRecord    inputRecord = reportRecord.getNewRecord();
        final int           max         = inputRecord.getRecordContext().getNumericFieldCount() +
                                          inputRecord.getRecordContext().getStringFieldCount();
        Object          fieldValue = null;
        Object      objFieldValue = null;
        String            fieldName;
        int               intTag;

        // Numeric and string fields are visited together, walking backwards from the last index
        // down to 0.
        for (int i=max-1; 0 <= i; i--) {
            // And set the value in the target record.
            fieldName = inputRecord.getRecordContext().getFieldIdentifierAt(i).toString();
            if (null != fieldMappings_) {
                // An unmapped name falls back to the input name, so the mapping only needs entries
                // for renamed fields.
                fieldName = (String)fieldMappings_.get(fieldName);
                if (null == fieldName) {
                    fieldName = inputRecord.getRecordContext().getFieldIdentifierAt(i).toString();
                }
            }

            intTag    = record.getContext().getFieldTag(fieldName);
            
            // A negative tag means the output record has no such field; the field is skipped with
            // a warning, not an error.
            if (0 > intTag) {
                GlobalSystem.getLogFacility().warning().write("Failed to map report record field " +  
                                                              inputRecord.getRecordContext().getFieldIdentifierAt(i) + 
                                                              ", the deduced field id of " + fieldName + " is not a " +
                                                              "valid record data field.");
            }
            else if (inputRecord.getRecordContext().isFieldNumericAt(i)) {
                final double dblFieldValue = inputRecord.getNumericFieldValueAt(i);
                // NaN is treated as unset, so it never overwrites an existing numeric value.
                if (!Double.isNaN(dblFieldValue)) {
                    record.setDoubleFieldValue(intTag, dblFieldValue);
                }
            }
            else {
                final String stringValue = inputRecord.getStringFieldValueAt(i);
                // Null strings are treated as unset and leave the target value unchanged.
                if (null == stringValue) {
                    continue;
                }

                record.setStringFieldValue(intTag, stringValue);
            }  
        }
    }
}
