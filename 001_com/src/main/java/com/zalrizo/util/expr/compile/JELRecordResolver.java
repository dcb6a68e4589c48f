package com.zalrizo.util.expr.compile;

import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.value.Value;

import gnu.jel.DVMap;

/**
 * Resolves the field names of a compiled expression to the fields of the record context: a field
 * of a numeric type is read with getDoubleProperty, any other with getStringProperty, by the
 * field's position in the record.
 */
public class JELRecordResolver extends DVMap {

    protected final IRPTRecordContext context;
    private IFieldsMetaData fieldsMetaData;

    public JELRecordResolver(IRPTRecordContext context) {
        this.context = context;
    }

    /**
     * Metadata of the expression; when it has the field, its type decides how the field is read.
     */
    public void setFieldsMetaData(IFieldsMetaData fieldsMetaData) {
        this.fieldsMetaData = fieldsMetaData;
    }

    /**
     * Expression names are Java identifiers, so they are turned back into field ids before the
     * lookup.
     */
    protected int getFieldIndex(String name) {
        return context.getFieldIndex(ExpressionCompiler.translateFieldFromJavaRepresentation(name));
    }

    /**
     * A type in the metadata wins over the record's type at index. The record's type is used only
     * when there is no metadata or the field is not in it.
     */
    protected boolean isNumeric(String name, int index) {
        String fieldId = ExpressionCompiler.translateFieldFromJavaRepresentation(name);
        IFieldMetaData fmd = fieldsMetaData != null && fieldsMetaData.fieldExists(fieldId) ? fieldsMetaData.getFieldMetaDataById(fieldId) : null;
        int type = fmd != null ? fmd.getType() : context.getFieldTypeAt(index);
        return Value.canHaveNumericRepresentation(type);
    }

    /**
     * An unknown field has a negative index and gives null. That way the name is not taken as a
     * record variable.
     */
    @Override
    public String getTypeName(String name) {
        int index = getFieldIndex(name);
        if (index < 0)
            return null;
        return isNumeric(name, index) ? "Double" : "String";
    }

    /**
     * The field's position in the record, boxed, is what the compiled code passes to the property
     * getter.
     */
    @Override
    public Object translate(String name) {
        return Integer.valueOf(getFieldIndex(name));
    }
}
