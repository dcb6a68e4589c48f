/*
 * Field metadata that keeps the field name in its own field instead of the base class, while
 * identifier and type stay in BaseFieldMetaData and toString reports all three.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.BaseFieldMetaData;

public class RDFieldMetaData
    extends BaseFieldMetaData
{
    private String fieldName;


    @Override
    public String getName()
    {
        return fieldName;
    }

    @Override
    public void setName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    @Override
    public void setIdentifier(String identifier)
    {
        super.setIdentifier(identifier);
    }

    @Override
    public String toString()
    {
        return "RDFieldMetaData - id_: " + getIdentifier() +
               ", name_: " + fieldName + ", type_: " + getType();
    }
}
