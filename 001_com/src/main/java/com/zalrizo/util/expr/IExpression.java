/*
 * Base type for expression nodes: they can be visited and are publicly cloneable.
 */
package com.zalrizo.util.expr;

import com.zalrizo.util.expr.visitor.IExprVisitable;

public interface IExpression extends IExprVisitable, Cloneable {

    public IExpression clone() throws CloneNotSupportedException;
    
}
