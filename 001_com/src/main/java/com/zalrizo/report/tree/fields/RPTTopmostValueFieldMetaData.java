package com.zalrizo.report.tree.fields;

/**
 * This is the metadata for the topmost values field.
 *
 */
public class RPTTopmostValueFieldMetaData extends RPTTreeFieldMetaData
{
    /**
     * May be null when the default constructor is used and no setter is called afterwards.
     */
    protected String sourceFieldId_;

    /**
     * Default constructor.
     */
    public RPTTopmostValueFieldMetaData()
    {}

    /**
     * Constructor by the identifier and source field identifier.
     *
     * @param identifier the identifier of the field
     * @param sourceFieldId identifier of field to use
     */
    public RPTTopmostValueFieldMetaData(final Object identifier,
        final String sourceFieldId)
    {
        super(identifier);
        sourceFieldId_ = sourceFieldId;
    }

    /**
     * Returns the source field identifier (field to take values from). 
     *
     * @return the source field identifier
     */
    public String getSourceFieldId()
    {
        return sourceFieldId_;
    }

    /**
     * Sets the source field identifier.
     */
    public void setSourceFieldId(final String sourceFieldId)
    {
        sourceFieldId_ = sourceFieldId;
    }
}
