/*
 * Base for functions of text: evaluate turns the argument into a string and hands it to the
 * subclass's calculate, which returns the number. A non-field argument is used as its
 * String.valueOf text; a field argument is looked up first by its tag, then by its identifier. The
 * scope form reads the value directly, while the filler form fills an alphanumeric Value and fails
 * when neither key fills it. The unary operation is only stored here and shown by toString.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.IField;
import com.zalrizo.util.expr.INumberConverter;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.visitor.IExprVisitor;
import com.zalrizo.util.value.Value;

/**
 * Function of a string: either a field (its value as text) or a constant text.
 */
public abstract class StringArgFunction implements IFunction, Cloneable {

	/**
	 * Either an IField, read at each evaluation, or any other object used as constant text.
	 */
	private Object arg;
	private IUnaryOperation unaryOperation;

	protected StringArgFunction(Object arg, IUnaryOperation unaryOperation) {
		this.arg = arg;
		this.unaryOperation = unaryOperation;
	}

	public abstract String getStringPresentation();

	/**
	 * Computes the function of the text; null when the field has no value.
	 */
	protected abstract double calculate(String str) throws ExprException;

	public Object getArg() {
		return arg;
	}

	public IUnaryOperation getUnaryOperation() {
		return unaryOperation;
	}

	public double evaluate(IValueProvider scope, INumberConverter numberConverter) throws ExprException {
		if (!(arg instanceof IField))
			return calculate(String.valueOf(arg));
		IField field = (IField) arg;
		Object value = null;
		// A null tag or a tag of -1 skips the tag lookup, and a null result from it falls back to
		// the identifier.
		if (field.getTag() != null && field.getTag().intValue() != -1)
			value = scope.getValue(field.getTag());
		if (value == null)
			value = scope.getValue(field.getIdentifier());
		// A Value that reports null gives calculate null, so LENGTH of an unset field is 0; other
		// objects are passed as their toString text.
		if (value instanceof Value)
			return calculate(((Value) value).isNull() ? null : ((Value) value).stringValue());
		return calculate(value == null ? null : value.toString());
	}

	public double evaluate(IValueFiller valueFiller) throws ExprException {
		if (!(arg instanceof IField))
			return calculate(String.valueOf(arg));
		IField field = (IField) arg;
		// A new alphanumeric Value is made on each call for the filler to write into.
		Value value = new Value(Value.typeAlphaNumeric);
		boolean filled = false;
		if (field.getTag() != null && field.getTag().intValue() != -1)
			filled = valueFiller.fillValue(field.getTag(), value);
		// The identifier is tried only when the tag was skipped or did not fill; if that also
		// fails the evaluation throws instead of passing null on.
		if (!filled && !valueFiller.fillValue(field.getIdentifier(), value))
			throw new ExprException("Value for the field cannot be filled tag=" + field.getTag() + ", id=" + field.getIdentifier());
		return calculate(value.isNull() ? null : value.stringValue());
	}

	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares arg and unaryOperation with this
	 * object.
	 */
	public IExpression clone() throws CloneNotSupportedException {
		return (IExpression) super.clone();
	}

	@Override
	public String toString() {
		// A field argument with no unary operation prints as, for example, LENGTH followed by the
		// field's toString in parentheses.
		return (unaryOperation != null ? unaryOperation.toString() : "") + getStringPresentation() + "(" + arg + ")";
	}
}
