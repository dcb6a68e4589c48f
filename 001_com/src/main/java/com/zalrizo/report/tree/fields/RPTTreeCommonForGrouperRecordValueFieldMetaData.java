package com.zalrizo.report.tree.fields;

/**
 * Metadata for the common for grouper record field type.
 *
 */
public class RPTTreeCommonForGrouperRecordValueFieldMetaData
    extends RPTTreeRecordValueFieldMetaData
{
    /**
     * Typed as Object, but the setter only accepts a String. The value is compared with equals
     * against each node's grouper identifier.
     */
    private Object grouperId;

    /**
     * Default constructor.
     */
    public RPTTreeCommonForGrouperRecordValueFieldMetaData()
    {
    }

    /**
     * Constructor by the field identifier, source field and grouper.
     *
     * @param fieldId the identifier of the field
     * @param fieldSourceId the identifier of the source field
     * @param grouperId the identifier of the grouper
     */
    public RPTTreeCommonForGrouperRecordValueFieldMetaData(final Object fieldId,
        final String fieldSourceId, final Object grouperId)
    {
        super(fieldId, fieldSourceId);
        this.grouperId = grouperId;
    }

    /**
     * Gets the identifier of the grouper
     *
     * @return the identifier of the grouper
     */
    public Object getGrouperId()
    {
        return grouperId;
    }

    /**
     * Sets the grouper identifier.
     *
     * @param grouperId the grouper identifier.
     */
    public void setGrouperId(final String grouperId)
    {
        this.grouperId = grouperId;
    }
}
