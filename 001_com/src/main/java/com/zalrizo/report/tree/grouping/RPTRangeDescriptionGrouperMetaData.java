package com.zalrizo.report.tree.grouping;

/**
 * Implements 
 * metadata information for {@link RPTRangeDescriptionGrouper range grouper}.
 * <p>
 * Adds these additional properties to the base grouper metadata :
 * <ul>
 *   <li>{@link #getRangeSettingsKeyFieldId() rangeSettingsKeyFieldId}</li>
 *   <li>{@link #getRangeSettingsResource() rangeSettingsResource}</li>
 * </ul>
 */
public class RPTRangeDescriptionGrouperMetaData extends RPTRecordFieldGrouperMetaData {
    
    /**
     * Kept apart from the record field id of the base class, though the four-argument constructor
     * sets both to the same value.
     */
    private String sourceDataFieldId;
    private String rangeSettingsKeyFieldId;
    private String rangeSettingsResource;
    
    /**
     * Constructor.
     *
     */
    public RPTRangeDescriptionGrouperMetaData() {
        super();
    }
    
    /**
     * Constructor.
     * @param identifier Grouper id. 
     * @param sourceDataFieldId Source data (numeric) field to where ranges apply.
     * @param rangeSettingsKeyFieldId 
     *  Field whose value would be used as key to extract range settings.
     * @param rangeSettingsResource 
     *  Name of resource file that defines 
     *  range settings.
     */
    public RPTRangeDescriptionGrouperMetaData(Object identifier, String sourceDataFieldId, String rangeSettingsKeyFieldId, String rangeSettingsResource) {
        // The source field also becomes the base record field id, so base-class record field
        // lookups see the same field.
        super(identifier, sourceDataFieldId);
        this.sourceDataFieldId = sourceDataFieldId;
        this.rangeSettingsKeyFieldId = rangeSettingsKeyFieldId;
        this.rangeSettingsResource = rangeSettingsResource;
    }
    
    /**
     * Returns field name to be used as key to extract range settings.
     * @return Name of the field used to obtain value key. 
     */
    public String getRangeSettingsKeyFieldId() {
        return rangeSettingsKeyFieldId;
    }
    
    /**
     * Sets field name to be used as key to extract range settings.
     * @param rangeKeyFieldName Name of the field used to obtain value key. 
     */
    public void setRangeSettingsKeyFieldId(String rangeKeyFieldName) {
        // Setting this to null makes the grouper report only the source field as a dependency.
        this.rangeSettingsKeyFieldId = rangeKeyFieldName;
    }

    /**
     * Returns name of resource file that defines range settings.
     * @return Name of resource file that defines range settings.
     */
    public String getRangeSettingsResource() {
        return rangeSettingsResource;
    }

    /**
     * Sets name of resource file that defines range settings.
     * @param settingsResource Settings resource name.
     */
    public void setRangeSettingsResource(String settingsResource) {
        this.rangeSettingsResource = settingsResource;
    }
     
    /**
     * Returns source field (numeric) on the value of which ranges will apply.
     * @see #setSourceDataFieldId(String)
     * @return Source field identifier.
     */
    public String getSourceDataFieldId() {
        return sourceDataFieldId;
    }
    
    /**
     * Sets source field (numeric) on the value of which ranges will apply.
     * @param sourceDataFieldId Source field identifier.
     */
    public void setSourceDataFieldId(String sourceDataFieldId) {
        // Sets only this field; the base record field id keeps whatever value it had.
        this.sourceDataFieldId = sourceDataFieldId;
    }
 
    /**
     * @return String representation of the metadata.
     */
    public String toString() {
        // Used in log and debug output; a null field prints as "null".
        return "ID = "+getIdentifier()+": rangeSettingsKeyFieldId ="+rangeSettingsKeyFieldId+
            "; rangeSettingsResource="+rangeSettingsResource+
            "; sourceDataFieldId = "+sourceDataFieldId;
    }
}
