/*
 * Shares one parsed boolean expression among threads by giving each thread its own clone to
 * evaluate. The constructor parses the text once, and a thread's first evaluate call clones that
 * master copy; later calls on the same thread reuse that clone.
 */
package com.zalrizo.util.expr.bool;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;

public class ThreadLocalBoolExpr {
    private BoolExpr expression;

    private ThreadLocal<BoolExpr> threadLocalExpr = new ThreadLocal<BoolExpr>() {
        @Override
        protected BoolExpr initialValue() {
            // If cloning fails, the error is logged and null is stored for this thread, so every
            // later evaluate on that thread throws NullPointerException.
            try {
                return expression.clone();
            } catch (Exception e) {
                GlobalSystem.getLogFacility().error().write(e);
                return null;
            }
        }
    };

    public ThreadLocalBoolExpr(IFieldsMetaData resolver, String expressionText) throws ExprException {
        expression = new BoolExpr(resolver, expressionText);
    }

    /**
     * Returns the master copy; a thread that has already evaluated keeps its older clone and does
     * not see later changes to it.
     */
    public BoolExpr getExpression() {
        return expression;
    }

    public boolean evaluate(IValueProvider valueProvider) throws ExprException {
        return threadLocalExpr.get().evaluate(valueProvider);
    }

    public boolean evaluate(IValueFiller valueFiller) throws ExprException {
        return threadLocalExpr.get().evaluate(valueFiller);
    }

    public boolean evaluateWithErrorReporting(IValueProvider valueProvider) {
        return threadLocalExpr.get().evaluateWithErrorReporting(valueProvider);
    }

    public boolean evaluateWithErrorReporting(IValueFiller valueFiller) {
        return threadLocalExpr.get().evaluateWithErrorReporting(valueFiller);
    }
}
