package com.zalrizo.report.tree.grouping;

/**
 * Base implementation of 
 * metadata information for record field grouper. 
 * <p>
 * Adds these additional properties to the base grouper metadata :
 * <ul>
 * <li>{@link #getRecordFieldId() recordFieldId}
 * </ul>
 */
public class RPTRecordFieldGrouperMetaData extends RPTGrouperMetaData {
    
    private Object recordFieldId;
    /**
     * Only stored and returned by this class.
     */
    private Object delegateGrouperSource;
    
    /**
     * Constructor.
     *
     */
    public RPTRecordFieldGrouperMetaData() {
        super();
    }
    
    /**
     * Constructor.
     * @param identifier Id of the grouper. 
     * @param recordFieldId Id of record field. 
     */
    public RPTRecordFieldGrouperMetaData(Object identifier, Object recordFieldId) {
        super(identifier);
        this.recordFieldId = recordFieldId;
    }
    
    /** 
     * Gets identifier of record field whose value will be used by this grouper.
     * @return Record field id.
     */
    public Object getRecordFieldId() {
        return recordFieldId;
    }
    
    /**
     * Returns grouper from which data should be taken for 
     * this grouper.
     * @return Delegate grouper source.
     */
    public Object getDelegateGrouperSource() {
        return delegateGrouperSource;
    }
    
    /**
     * Sets grouper from which data should be taken for 
     * this grouper.
     * @param delegateGrouperSource Delegate grouper source.
     */
    public void setDelegateGrouperSource(String delegateGrouperSource) {
        this.delegateGrouperSource = delegateGrouperSource;
    }
    
    /**
     * Sets record field id used by this grouper.
     * @param recordFieldId Record field id.
     */
    public void setRecordFieldId(String recordFieldId) {
        this.recordFieldId = recordFieldId;
    }
    
    /**
     * Returns description of a grouper type.
     * @return Grouper type description.
     */
    public static String getTypeDescription() {
        return "Record field grouper";
    }
    
    /**
     * Gets array of record fields required by a corresponding grouper (in this case just one field). 
     * @return Record field id bound to a single-element array.
     */
    public Object[] getRecordFieldDependencies() {
        // May hold a single null element if no field id was set.
        return new Object[] { recordFieldId };
    }
}
