package com.zalrizo.util.expr.compile;

import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.util.value.Value;

/**
 * Resolver for low-level records, which keep numeric and string values in separate arrays: a field
 * is read by its index in the array of its kind, and its kind is the one the record stores it as.
 */
public class JELLowLevelRecordResolver extends JELRecordResolver {

    /**
     * Kept apart from the inherited field because reading a value's index needs this concrete
     * record context type.
     */
    private final RPTRecordContext recordContext;

    public JELLowLevelRecordResolver(RPTRecordContext context) {
        super(context);
        this.recordContext = context;
    }

    /**
     * Goes by the record's own type and ignores the expression's metadata: the kind must match the
     * array the value is stored in.
     */
    @Override
    protected boolean isNumeric(String name, int index) {
        return Value.canHaveNumericRepresentation(recordContext.getFieldTypeAt(index));
    }

    /**
     * Gives the value's position within the numeric or string array, not the field's position in
     * the record.
     */
    @Override
    public Object translate(String name) {
        int index = getFieldIndex(name);
        return Integer.valueOf(isNumeric(name, index) ? recordContext.getNumericFieldValueIndexAt(index)
                : recordContext.getStringFieldValueIndexAt(index));
    }
}
