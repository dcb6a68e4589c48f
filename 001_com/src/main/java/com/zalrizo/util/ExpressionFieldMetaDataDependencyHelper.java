package com.zalrizo.util;

import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.ExprUtils;

import java.util.Collection;

/**
 * Groups the static methods providing metadata for determination of the
 * dependencies defined by the fields' expressions
 */
public class ExpressionFieldMetaDataDependencyHelper {
    public static <C extends Collection<Object>> C getParameterIds(IExpressionFieldMetaData fld, C result) {
        try {
            // Collects the names of the fields referenced by the expression into result, passing
            // the field's own identifier along.
            ExprUtils.addFieldNames(UtilityFunctions.
                    createExpression(fld.getExpression(),
                    fld.getType(),
                    fld.getFieldsMetaData()),
                    result,
                    fld.getIdentifier());
        }
        catch (ExprException se) {
            // A parse failure is logged and the result is returned with whatever it held before.
            GlobalSystem.getLogFacility().warning().write(se);
        }

        return result;
    }
}
