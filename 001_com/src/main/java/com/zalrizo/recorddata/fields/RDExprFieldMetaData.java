/*
 * Metadata for expression fields: the expression text and the metadata of the fields the
 * expression may use, both set by plain setters with no checks. RDExprField reads both when it
 * compiles its expression.
 */
package com.zalrizo.recorddata.fields;

import com.zalrizo.recorddata.RDFieldMetaData;
import com.zalrizo.util.ExpressionFieldMetaDataDependencyHelper;
import com.zalrizo.util.IExpressionFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IParameterProvider;

import java.util.Collection;

public class RDExprFieldMetaData extends RDFieldMetaData implements IExpressionFieldMetaData, IParameterProvider
{
    /** Field expression. */
    protected String expression_;
    /** Field meta datas. */
    protected IFieldsMetaData fieldsMetaData_;

    public void setExpression( String expression )
    {
        expression_ = expression;
    }

    public String getExpression()
    {
        return expression_;
    }

    public IFieldsMetaData getFieldsMetaData()
    {
        return fieldsMetaData_;
    }

    public void setFieldsMetaData(IFieldsMetaData fieldsMetaData)
    {
        fieldsMetaData_ = fieldsMetaData;
    }

    /**
     * Fills the caller's collection through ExpressionFieldMetaDataDependencyHelper, with this
     * object as the expression source, and returns it.
     */
    public <C extends Collection<Object>> C getParameterIds(C parameterIds)
    {
        return ExpressionFieldMetaDataDependencyHelper.getParameterIds(this, parameterIds);
    }

    public String toString()
    {
        return RDExprFieldMetaData.class.getSimpleName() + "[expression='" + expression_ + "', parent: " + super.toString() + "]";
    }

}
