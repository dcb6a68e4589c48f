/*
 * Evaluates expressions over three fields: doubles a and b and alphanumeric c. Their values come
 * from an IValueProvider that returns 14 for a, 2 for b and null for c. eval builds an
 * ELTValueBoolExpr from the field metadata and the text and evaluates it in one call.
 */
package com.zalrizo.eltrader.util.boolexpr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.value.Value;

/**
 * Boolean expressions over ELT values: arithmetic and functions on numbers, and fields without a
 * value, which are less than any value.
 */
public class ELTValueBoolExprTest {

    private static final BaseFieldsMetaData FIELDS = new BaseFieldsMetaData();
    static {
        FIELDS.addFieldMetaData(new BaseFieldMetaData("a", Value.typeDouble));
        FIELDS.addFieldMetaData(new BaseFieldMetaData("b", Value.typeDouble));
        FIELDS.addFieldMetaData(new BaseFieldMetaData("c", Value.typeAlphaNumeric));
    }

    /** a = 14, b = 2, c has no value */
    private static final IValueProvider VALUES = new IValueProvider() {
        public Object getValue(Object key) {
            return "a".equals(key) ? ELTValue.valueOf(14) : "b".equals(key) ? ELTValue.valueOf(2) : null;
        }
    };

    private static boolean eval(String expression) throws Exception {
        return new ELTValueBoolExpr(FIELDS, expression).evaluate(VALUES);
    }

    @Test
    public void evaluatesOverValues() throws Exception {
        assertTrue(eval("a = 14 AND b = 2"));
        // 14 - 14.0 gives 0, which is less than b's 2.
        assertTrue(eval("a - 14.0 < b"));
        // SQRT(4) is 2, equal to b.
        assertTrue(eval("b = SQRT(4)"));
        assertFalse(eval("b > a"));
        // b > a is false, but a >= 14 holds, so OR yields true.
        assertTrue(eval("b > a OR a >= 14"));

        // The provider returns null for c, so c equals no value, yet c < 'C' is true.
        assertFalse(eval("c = 'C'"));
        assertTrue(eval("c < 'C'"));
    }
}
