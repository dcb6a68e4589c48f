/*
 * Contract for a field reference node: it exposes an identifier, an integer tag and a unary
 * operation, and double quotes delimit field names.
 */
package com.zalrizo.util.expr;

import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.visitor.IExprVisitable;

public interface IField extends IExprVisitable {
    public static final String FIELD_NAME_PREFIX = "\"";
    public static final String FIELD_NAME_POSTFIX = "\"";

    public IUnaryOperation getUnaryOperation();
    
    public Object getIdentifier();
    
    public Integer getTag();
}
