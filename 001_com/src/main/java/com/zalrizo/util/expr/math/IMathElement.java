package com.zalrizo.util.expr.math;

import com.zalrizo.util.expr.visitor.IExprVisitable;

/**
 * Any element of math expression
 */
public interface IMathElement extends IExprVisitable 
{
}
