/*
 * Bean of settings for a range description field: the record field whose numeric value is grouped,
 * plus the resource and key field id that RPTRangeGrouperHelper.load receives.
 */
package com.zalrizo.report.table.fields;

public class RPTRangeDescriptionFieldMetaData extends RPTTableFieldMetaData {
    /**
     * Looked up in the record context to find the index of the value that gets grouped.
     */
    private String sourceDataFieldId;
    private String rangeSettingsResource;
    private String rangeSettingsKeyFieldId;

    public String getSourceDataFieldId() {
        return sourceDataFieldId;
    }

    public void setSourceDataFieldId(String sourceDataFieldId) {
        this.sourceDataFieldId = sourceDataFieldId;
    }

    public String getRangeSettingsResource() {
        return rangeSettingsResource;
    }

    public void setRangeSettingsResource(String rangeSettingsResource) {
        this.rangeSettingsResource = rangeSettingsResource;
    }

    public String getRangeSettingsKeyFieldId() {
        return rangeSettingsKeyFieldId;
    }

    public void setRangeSettingsKeyFieldId(String rangeSettingsKeyFieldId) {
        this.rangeSettingsKeyFieldId = rangeSettingsKeyFieldId;
    }
}
