/*
 * Writes the expression text as the parent visitor does and, after each field, adds the value
 * looked up for it in brackets. Values come either from a filler that writes into a reused buffer
 * or from a provider that returns objects; the tag is tried first unless it is -1, then the
 * identifier. Non-numeric Values are single-quoted, and fields with no value get no bracket.
 */
package com.zalrizo.util.expr.visitor;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.IField;
import com.zalrizo.util.value.Value;

/**
 * This visitor wraps the regular ExprToStringVisitor by adding
 * text like [10000] after fields to denote the value they filled
 * (if any).
 */
public class ExprToStringWithValuesVisitor extends ExprToStringVisitor {
    protected IValueFiller valueFiller_;
    protected IValueProvider valueProvider_;
    private Value valueBuffer;

    public ExprToStringWithValuesVisitor(IValueFiller valueFiller) {
        valueFiller_ = valueFiller;
        valueBuffer = new Value();
    }

    /**
     * Leaves valueBuffer null; the buffer is read only on the filler path.
     */
    public ExprToStringWithValuesVisitor(IValueProvider valueProvider) {
        valueProvider_ = valueProvider;
    }

    public void visit(IField field) {
        super.visit(field);

        Object filledValue = null;
        if (valueFiller_ != null) {
            boolean valueStatus = false;
            if (field.getTag().intValue() != -1)
                valueStatus = valueFiller_.fillValue(field.getTag(), valueBuffer);

            // A failed identifier lookup is logged as an error, and the field then gets no
            // bracketed value.
            if (valueStatus == false) {
                valueStatus = valueFiller_.fillValue(field.getIdentifier(), valueBuffer);
                if (valueStatus == false) {
                    GlobalSystem.getLogFacility().error().write("Value filler has not filled the value for the tag=" +
                            field.getTag() + ", id=\"" + field.getIdentifier() + "\"; expression '" + toString() + "' cannot be evaluated");
                }
            }
            filledValue = (valueStatus ? valueBuffer : null);
        } else if (valueProvider_ != null) {
            if (field.getTag().intValue() != -1)
                filledValue = valueProvider_.getValue(field.getTag());

            if (filledValue == null) {
                filledValue = valueProvider_.getValue(field.getIdentifier());
            }            
        }

        if (filledValue != null) {
            // Quoting applies only to non-numeric Value objects; other provider results print via
            // toString.
            if (filledValue instanceof Value && !Value.isTypeNumeric(((Value)filledValue).type()))
                filledValue = getQuotedStringArg(filledValue);
            append("[" + filledValue + "]");
        }
    }
}
