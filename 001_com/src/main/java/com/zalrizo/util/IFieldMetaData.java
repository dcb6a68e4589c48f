package com.zalrizo.util;

/**
 * Describes one field: its identifier, type and the values it may take.
 */
public interface IFieldMetaData
{
    /**
     * Order in which the values of a field are listed.
     */
    public enum SortMode
    {
        ASCENDING, DESCENDING
    }

    public Object getIdentifier();

    public int getType();

    public String getDescription();

    public Object[] getValueArray();

    public boolean hasValues();

    public Object getValueDescription(Object value);

    public Object getDefaultValue();

    public int getTypeSize();

    /**
     * When true, only the values listed by getValueArray are allowed for this field.
     */
    public boolean hasOnlyAllowedValues();

    public Object getValueForDescription(Object description);

    /**
     * Pairs with getValueForDescription to tell whether a description matches more than one value.
     */
    public int getValueCountForDescription(Object description);

    public boolean isAttributeValid(String attributeName);

    public String[] getAttributeNames();

    public Object getAttribute(String attributeName);

    public void setAttribute(String attributeName, Object value);

    public void initialize() throws Exception;
}
