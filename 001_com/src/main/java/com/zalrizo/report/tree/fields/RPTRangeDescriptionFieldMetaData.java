package com.zalrizo.report.tree.fields;

/**
 * Meta data for range description field
 */
public class RPTRangeDescriptionFieldMetaData extends RPTTreeFieldMetaData {

    /**
     * Id of the numeric field whose value is mapped to a range.
     */
    private String sourceDataFieldId;
    /**
     * Resource that holds the range settings.
     */
    private String rangeSettingsResource;
    /**
     * Key field id passed with the resource when the range settings are loaded.
     */
    private String rangeSettingsKeyFieldId;
    
    public RPTRangeDescriptionFieldMetaData() {
    }

    /**
     * @return Returns the sourceDataFieldId.
     */
    public String getSourceDataFieldId() {
        return sourceDataFieldId;
    }

    /**
     * @param sourceDataFieldId The sourceDataFieldId to set.
     */
    public void setSourceDataFieldId(String sourceDataFieldId) {
        this.sourceDataFieldId = sourceDataFieldId;
    }

    /**
     * @return Returns the rangeSettingsResource.
     */
    public String getRangeSettingsResource() {
        return rangeSettingsResource;
    }

    /**
     * @param rangeSettingsResource The rangeSettingsResource to set.
     */
    public void setRangeSettingsResource(String rangeSettingsResource) {
        this.rangeSettingsResource = rangeSettingsResource;
    }

    /**
     * @return Returns the rangeSettingsKeyFieldId.
     */
    public String getRangeSettingsKeyFieldId() {
        return rangeSettingsKeyFieldId;
    }

    /**
     * @param rangeSettingsKeyFieldId The rangeSettingsKeyFieldId to set.
     */
    public void setRangeSettingsKeyFieldId(String rangeSettingsKeyFieldId) {
        this.rangeSettingsKeyFieldId = rangeSettingsKeyFieldId;
    }

}
