/*
 * Evaluates an expression from the configuration as a numeric field of a record. The constructor
 * compiles the expression text from RDExprFieldMetaData against a copy of its fields metadata in
 * which each field is identified by name, so the expression refers to other fields by name. Each
 * getNumericValue call points a shared filler at the record, evaluates into one reused Value and
 * returns its double form. The dependency list is the set of field names that ExprUtils finds in
 * the compiled expression.
 */
package com.zalrizo.recorddata.fields;

import com.zalrizo.recorddata.RDFieldMetaData;
import com.zalrizo.recorddata.RDInternalRecord;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.value.Value;

public class RDExprField extends RDFieldBase
{
    private final IExpression expression;
    /**
     * The filler and the value holder are kept between calls rather than created per call. They
     * hold per-call state, so getNumericValue and getDependencies are synchronized on this object.
     */
    private final RPTRecordFieldValueFiller recordFiller = new RPTRecordFieldValueFiller();
    private final Value value = new Value();

    public RDExprField(RDFieldMetaData metaData) throws ExprException
    {
        super(metaData);
        // Any other metadata type is rejected with IllegalStateException, because only
        // RDExprFieldMetaData carries the expression text and the field list.
        if (!(metaData instanceof RDExprFieldMetaData))
        {
            throw new IllegalStateException("Field meta data should be of \"" + RDExprFieldMetaData.class.getName() +
                "\" type");
        }
        RDExprFieldMetaData exprFieldMetaData = (RDExprFieldMetaData) metaData;
        // A bad expression makes the constructor throw ExprException, so no field is created.
        expression = UtilityFunctions.createExpression(exprFieldMetaData.getExpression(), metaData.getType(),
			copyFieldsMetaData(exprFieldMetaData.getFieldsMetaData()));
    }

    public synchronized double getNumericValue(RDInternalRecord internalRecord, IRDFieldCalculationHelper helper)
    {
        // This must run before evaluation, since the filler reads values from the record it was
        // last given.
        recordFiller.setRecord(internalRecord);
        UtilityFunctions.calculateExpression(recordFiller, expression, getType(), value);
        return value.doubleValue();
    }

    public synchronized Object[] getDependencies()
    {
        return ExprUtils.getFieldNames(expression);
    }

    /**
     * Creates a copy of <code>fieldsMetaData</code> in which every field
     * is wrapped so that its identifier is the field name.
     * @param fieldsMetaData fields meta data.
     * @return a copy of <code>fieldsMetaData</code> with wrapped fields.
     */
    private IFieldsMetaData copyFieldsMetaData(IFieldsMetaData fieldsMetaData)
    {
        BaseFieldsMetaData copy = new BaseFieldsMetaData();
        IFieldMetaData[] fields = fieldsMetaData.getAllFieldMetaDatas();
        for (IFieldMetaData field : fields)
        {
            // Every entry must be an RDFieldMetaData; any other implementation throws
            // ClassCastException here.
            RDFieldMetaData rdFieldMetaData = (RDFieldMetaData) field;
            UtilityFunctions.addFieldToMetaData(copy, new FixedFieldMetaData(rdFieldMetaData));
        }

        return copy;
    }

    /**
     * Passes every call to the wrapped RDFieldMetaData except getIdentifier, which returns the
     * field name. RDFieldBase instead parses the identifier as an integer tag, and expressions
     * look fields up by the name this wrapper returns.
     */
    private static class FixedFieldMetaData implements IFieldMetaData
    {
        private final RDFieldMetaData metaData;

        FixedFieldMetaData(RDFieldMetaData metaData)
        {
            this.metaData = metaData;
        }

        public Object getAttribute(String name)
        {
            return metaData.getAttribute(name);
        }

        public boolean isAttributeValid(String name)
        {
            return metaData.isAttributeValid(name);
        }

        public java.lang.String[] getAttributeNames()
        {
            return metaData.getAttributeNames();
        }

        public String getDescription()
        {
            return metaData.getDescription();
        }

        public Object getIdentifier()
        {
            return metaData.getName();
        }

        public int getType()
        {
            return metaData.getType();
        }

        public int getTypeSize()
        {
            return metaData.getTypeSize();
        }

        public Object[] getValueArray()
        {
            return metaData.getValueArray();
        }

        public int getValueCountForDescription(Object description)
        {
            return metaData.getValueCountForDescription(description);
        }

        public Object getValueDescription(Object value)
        {
            return metaData.getValueDescription(value);
        }

        public Object getValueForDescription(Object description)
        {
            return metaData.getValueForDescription(description);
        }

        public boolean hasOnlyAllowedValues()
        {
            return metaData.hasOnlyAllowedValues();
        }

        public boolean hasValues()
        {
            return metaData.hasValues();
        }

        public void initialize() throws Exception
        {
            metaData.initialize();
        }

        public void setAttribute(String name, Object value)
        {
            metaData.setAttribute(name, value);
        }

        public Object getDefaultValue()
        {
            return metaData.getDefaultValue();
        }
    }
}
