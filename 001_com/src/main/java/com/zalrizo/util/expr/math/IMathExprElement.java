package com.zalrizo.util.expr.math;

import com.zalrizo.util.expr.math.operations.IUnaryOperation;

/**
 * Any element which is part of mathematical expression
 */
public interface IMathExprElement extends IMathElement {
	/**
	 * Getter for unary operation applied to this element
	 * @return unary operation or <code>null</code> if there are no operation applied
	 */
	public IUnaryOperation getUnaryOperation();		
}
