/*
 * A numeric constant operand with an optional unary operation. Each constructor widens its
 * primitive argument to the double kept in number. toString prints the operation's text directly
 * before the number, so 3 with a null operation prints "3.0".
 */
package com.zalrizo.util.expr.math;

import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.visitor.IExprVisitor;

public class DefaultMathExprElement implements IMathExprValue {

	private IUnaryOperation unaryOperation;
	private double number;
	
	public double getNumber() {
		return number;
	}

	public IUnaryOperation getUnaryOperation() {		
		return unaryOperation;
	}
	
	public DefaultMathExprElement(double number) {
		this.number = number;
	}
	
	public DefaultMathExprElement(int number) {
		this.number = number;
	}
	
	public DefaultMathExprElement(short number) {
		this.number = number;
	}
	
	public DefaultMathExprElement(long number) {
		this.number = number;
	}

	public DefaultMathExprElement(byte number) {
		this.number = number;
	}

	public DefaultMathExprElement(float number) {
		this.number = number;
	}

	/**
	 * Null means no operation. MathExpr.evaluate applies a non-null operation to getNumber's value
	 * before pushing it.
	 */
	public void setUnaryOperation(IUnaryOperation unaryOperation) {
		this.unaryOperation = unaryOperation;
	}
			
	public String toString() {		
		return (getUnaryOperation() != null ? getUnaryOperation().toString() : "")+number;
	}
	
	public void accept(IExprVisitor visitor) {
		visitor.visit(this);		
	}
}
