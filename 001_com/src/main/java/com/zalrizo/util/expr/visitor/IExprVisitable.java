package com.zalrizo.util.expr.visitor;

/**
 * Represents ExprVisitor's visitable -- which are either boolean expressions, operations,
 * elements, and arguments.
 *
 * @see com.zalrizo.util.expr.visitor.IExprVisitor
 */
public interface IExprVisitable {

    /**
     * Accept the given expression visitor for encountered instance.
     *
     * @param visitor expression visitor to be accepted
     */
    public void accept(IExprVisitor visitor);
}
