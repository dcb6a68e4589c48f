/*
 * Base for boolean operators that keeps the bounds last set on it (null until then) and passes
 * itself to the visitor's visit method.
 */
package com.zalrizo.util.expr.bool.operations;

import com.zalrizo.util.expr.visitor.IExprVisitor;

public abstract class OperationInText implements IBooleanOperation
{
    private Bounds bounds_ = null;

    @Override
    public void setBounds(Bounds bounds)
    {
        bounds_ = bounds;
    }

    @Override
    public Bounds getBounds()
    {
        return bounds_;
    }

    @Override
    public void accept(IExprVisitor visitor)
    {
        visitor.visit(this);
    }
}
