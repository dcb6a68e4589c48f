/*
 * A numeric field operand that is looked up by tag first and by identifier second. A tag counts
 * only when it is non-null and not -1, and the identifier is tried only when the tag gave nothing.
 * The provider overload hands whatever it found, possibly null, to the converter. The filler
 * overload writes into a per-instance double Value and throws ExprException when neither key was
 * filled.
 */
package com.zalrizo.util.expr.math;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.INumberConverter;
import com.zalrizo.util.expr.bool.arguments.DefaultFieldFromMetaData;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.visitor.IExprVisitor;
import com.zalrizo.util.value.Value;

public class MathExprField extends DefaultFieldFromMetaData implements IMathExprField, Cloneable {

	public MathExprField(Integer i) {
		super(i);
	}

	public MathExprField(Object identifier) {
		super(identifier);
	}
	
	public MathExprField(Object identifier, Integer tag) {
		super(identifier, tag);
	}

	/**
	 * Null means no operation, and toString then prints only the identifier.
	 */
	IUnaryOperation operation_;
	
	public IUnaryOperation getUnaryOperation() {
		return operation_;
	}

	public void setUnaryOperation(IUnaryOperation unaryOperation) {
		this.operation_ = unaryOperation;
	}

	public double evaluate(IValueProvider scope, INumberConverter numberConverter) throws ExprException {
		Object value = null;
		if(getTag()!=null && getTag().intValue() != -1)
			value = scope.getValue(getTag());
		if(value == null && getIdentifier()!=null)
			value = scope.getValue(getIdentifier());			
		// A value missing under both keys still reaches the converter as null, and the converter
		// decides the result.
		return numberConverter.convertToNumber(value);
	}

	public double evaluate(IValueFiller valueFiller) throws ExprException {
		boolean filled = false; 
		if(getTag()!=null && getTag().intValue() != -1)
			filled = valueFiller.fillValue(getTag(), this.value);
		if(!filled && getIdentifier()!=null) {
			filled = valueFiller.fillValue(getIdentifier(), this.value);			
		}
		if(!filled) {
			throw new ExprException("Value for the math expr field cannot be filled tag="+getTag()+", id="+getIdentifier());
		}
		return this.value.doubleValue();
	}
	
	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}
	
	@Override
	public String toString() {
		return getUnaryOperation() != null ? 			 
				getUnaryOperation().toString() + getIdentifier().toString() : getIdentifier().toString();
	}
	
	/**
	 * Buffer reused by every evaluate(IValueFiller) call on this instance; clone gives each copy
	 * its own buffer, so copies are filled independently.
	 */
	private Value value = new Value(Value.typeDouble);
	
	public IExpression clone() throws CloneNotSupportedException {
		MathExprField clone = (MathExprField)super.clone();
		clone.value = (Value) this.value.clone();
		return clone;
	}			
}
