package com.zalrizo.report.tree.persistence.records;

import com.zalrizo.report.tree.persistence.RPTTreePersistingElementSpec;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

/**
 * Specification of the persisting element who persists a Tree with records.
 */
public class RPTTreeWithRecordsPersistingElementSpec extends RPTTreePersistingElementSpec {
    
    private static final long serialVersionUID = 5241765311721566059L;

    protected static final String PERSISTER_ELEMENT_RECORD_FIELD_IDS_ATTRIBUTE = "recordFieldToPersistIDs";

    protected static final String PERSISTER_ELEMENT_RECORD_FIELD_TYPES_ATTRIBUTE = "recordFieldToPersistTypes";

    private String[] recordFieldIds = null;

    private int[] recordFieldTypes = null;

    /**
     * @see com.zalrizo.report.tree.persistence.RPTTreePersistingElementSpec#initialize(com.zalrizo.util.xml.XMLData,
     * boolean)
     */
    public void initialize(XMLData initData, boolean readOnly) {
        super.initialize(initData, readOnly);
        
        String fieldIdStr = initData.getAttributeStringValue(PERSISTER_ELEMENT_RECORD_FIELD_IDS_ATTRIBUTE);
        String fieldTypeStr = initData.getAttributeStringValue(PERSISTER_ELEMENT_RECORD_FIELD_TYPES_ATTRIBUTE);
        recordFieldIds = UtilityFunctions.getTokens(fieldIdStr,",;",true);
        String[] types = UtilityFunctions.getTokens(fieldTypeStr,",;",true);
        
        // The two attributes are matched by position, so the i-th type applies to the i-th field
        // ID; a count mismatch is rejected before any type is converted.
        if(recordFieldIds.length != types.length)
            throw new IllegalArgumentException("Both " + PERSISTER_ELEMENT_RECORD_FIELD_IDS_ATTRIBUTE +
                    " and " + PERSISTER_ELEMENT_RECORD_FIELD_TYPES_ATTRIBUTE + " should have the same length");
        
        this.recordFieldTypes = new int[recordFieldIds.length];
		for (int i = 0; i < types.length; i++) {
			if (!Value.isTypeSupported(types[i]))
				throw new IllegalArgumentException(
						"Unsupported field type =" + types[i]);
			// Each type name is checked before conversion, so one unsupported name fails the whole
			// initialization.
			this.recordFieldTypes[i] = Value.convertType(types[i]);
		}
    }
    
    /**
     * On return contains the ID's for the fields that we must persist in the DB.
     * 
     * @return Returns the recordFieldIds.
     */
    public String[] getRecordFieldsToPersist() {
        return recordFieldIds;
    }
    
	/**
	 * On return contains the type's for the fields that we must persist in the
	 * DB.
	 * 
	 * @return Returns the recordFieldTypes.
	 */
	public int[] getRecordFieldTypes() {
		return recordFieldTypes;
	}

    /**
     * @return the records table name, built as tableNamePrefix + "RecordsTable"
     */
    public String getRecordsTableName() {
        // For example, a prefix of "Sales" gives the table name "SalesRecordsTable".
        return getDBTableNamePrefix() + "RecordsTable";
    }
}
