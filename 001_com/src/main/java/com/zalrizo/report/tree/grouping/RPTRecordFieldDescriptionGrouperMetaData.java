package com.zalrizo.report.tree.grouping;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;

/**
 * Implements 
 * metadata information for grouper similar to {@link RPTRecordFieldGrouperMetaData record field grouper}
 * except that grouper of this type looks up value descriptions of values associated with the record field used by this grouper.
 * For instance if corresponding record field contains values like "C", "H", "P" then value
 * descriptions for these values may be as follows : "Commission", "Hours", "Period".
 * <p>
 * Description for a value can be specified in these ways :
 * <ul>
 *  <li>Specified explicitly in the grouper metadata.</li>
 *  <li>Determined from metadata of {@link #getRecordFieldId() record field used by the grouper}</li>
 * </ul>   
 * 
 *
 */
public class RPTRecordFieldDescriptionGrouperMetaData 
    extends RPTRecordFieldGrouperMetaData
{
    
    private Object descriptionSourceFieldsMetaDataName;
    private Object descriptionSourceFieldName;
    /** Field meta data cached on first lookup. */
    private IFieldMetaData cachedRecordFieldMetaData;
    /** True indicates that metadata has been looked up and cached. */
    private boolean metaDataResolved;
    
    /**
     * Constructor.
     *
     */
    public RPTRecordFieldDescriptionGrouperMetaData() {
        super();
    }
    
    /**
     * Constructor.
     * @param identifier Grouper id.
     * @param recordFieldId Record field id.
     * @param metaDataName 
     *  Name under which 
     *  field metadata for this grouper can be found.
     */
    public RPTRecordFieldDescriptionGrouperMetaData(Object identifier, Object recordFieldId, Object metaDataName) {
        super(identifier, recordFieldId);
        this.descriptionSourceFieldsMetaDataName = metaDataName;
    }
    
    /**
     * Returns name under which field metadata for this grouper can be found.
     * @return Metadata name.
     * @see #setDescriptionSourceFieldsMetaDataName(String)
     */
    public Object getDescriptionSourceFieldsMetaDataName() {
        return descriptionSourceFieldsMetaDataName;
    }
    
    /**
     * Sets name under which field metadata for this grouper can be found.
     * This is used to obtain value meanings for values stored in corresponding 
     * {@link #getDescriptionSourceFieldName() source field} from the source data definition.
     * @param metaDataName Metadata name.
     */
    public void setDescriptionSourceFieldsMetaDataName(String metaDataName) {
        this.descriptionSourceFieldsMetaDataName = metaDataName;
    }
    
    /**
     * Returns record field name from which a user
     * wishes to obtain attached field metadata.
     * If not set, the {@link #getRecordFieldId() record field id} is used.
     * @return Record field name.
     */
    public Object getDescriptionSourceFieldName() {
        return descriptionSourceFieldName;
    }
      
    /**
     * Sets record field name from which a user
     * wishes to obtain attached field metadata.
     * @param recordFieldName Record field name.
     */
    public void setDescriptionSourceFieldName(String recordFieldName) {
        this.descriptionSourceFieldName = recordFieldName;
    }
    
    /**
     * Returns field metadata of the description source field, looked up once and cached.
     * @return Field metadata or null if it cannot be found.
     */
    public IFieldMetaData getRecordFieldMetaData() {
        if (!metaDataResolved) {
            // Returns null when the name is not registered, so a missing name only logs once and
            // yields null.
            IFieldsMetaData fieldsMetaData = getFieldsMetaData(getDescriptionSourceFieldsMetaDataName());
            if (fieldsMetaData != null) {
                Object recordFieldName = getDescriptionSourceFieldName();
                // Falls back to the grouper's record field when no separate description source
                // field is set.
                if (recordFieldName == null) 
                    recordFieldName = getRecordFieldId();
                cachedRecordFieldMetaData = fieldsMetaData.getFieldMetaDataById(recordFieldName);
            }
            // Logged once per metadata instance, since the resolved flag is set even on failure.
            if (cachedRecordFieldMetaData == null)
                GlobalSystem.getLogFacility().error().write(new Object[] {
                    "Record field description grouper \"",getIdentifier(),"\" cannot be initialized with corresponding field metadata. ",
                    "Metadata name:", descriptionSourceFieldsMetaDataName, ". Record field id:", 
                    getDescriptionSourceFieldName()
                });
            // Set after the attempt whether or not it succeeded; changing the names later has no
            // effect on the cached result.
            metaDataResolved = true;
        }
        return cachedRecordFieldMetaData;
    }

    
    /**
     * Checks registration first, so an unknown name gives null instead of whatever getMetaData
     * does for it.
     */
    protected IFieldsMetaData getFieldsMetaData(Object metaDataName) {
        IMetaData metaData = MetaDataRegistry.getInstance().isRegisteredKey(metaDataName) ?
            MetaDataRegistry.getInstance().getMetaData(metaDataName) : null;
        return metaData!=null? metaData.getFieldsMetaData() : null;
    }
}
