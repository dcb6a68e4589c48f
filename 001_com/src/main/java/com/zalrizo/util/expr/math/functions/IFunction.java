package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.expr.math.IMathEvaluatable;
import com.zalrizo.util.expr.math.IMathExprElement;

/**
 * Function element of a math expression. The unary operation of the function is applied by the
 * enclosing expression to the value the function returns.
 */
public interface IFunction extends IMathEvaluatable, IMathExprElement {
}
