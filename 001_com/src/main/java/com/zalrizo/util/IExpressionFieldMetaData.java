package com.zalrizo.util;

/**
 * Field whose value is computed by an expression over other fields of its metadata.
 */
public interface IExpressionFieldMetaData extends IDependentFieldMetaData
{
    /**
     * The expression reads other fields, hence the IDependentFieldMetaData parent.
     */
    public String getExpression();
}
