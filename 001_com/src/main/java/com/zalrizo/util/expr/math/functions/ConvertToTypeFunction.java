/*
 * Reads one field's text and parses it as a Value of the type named in the expression, returning
 * that value's double. The type is checked once, at construction, so an unknown or non-numeric
 * type is rejected when the expression is built, not for each record. Both evaluate paths look the
 * field up by its tag first, then by its identifier, and share convert. A null or empty field
 * gives NaN.
 */
package com.zalrizo.util.expr.math.functions;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.INumberConverter;
import com.zalrizo.util.expr.math.MathExprField;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.visitor.IExprVisitor;
import com.zalrizo.util.value.Value;

/**
 * convertToType(field, 'type'): the text of the field read as a value of the type (a Value type
 * name such as 'double' or 'date'), as a number.
 */
public class ConvertToTypeFunction implements IFunction, Cloneable {

	private MathExprField field;
	private final String type;
	private final int typeCode;

	public ConvertToTypeFunction(MathExprField field, String type) {
		this.field = field;
		this.type = type;
		this.typeCode = Value.convertType(type);
		// Both typeNone and a type without a numeric representation fail here with
		// IllegalArgumentException.
		if (typeCode == Value.typeNone || !Value.canHaveNumericRepresentation(typeCode))
			throw new IllegalArgumentException("Type " + type + " has no numeric representation");
	}

	public MathExprField getField() {
		return field;
	}

	public String getType() {
		return type;
	}

	public IUnaryOperation getUnaryOperation() {
		// This function never carries a unary operation.
		return null;
	}

	private double convert(Object value) throws ExprException {
		if (value == null)
			return Double.NaN;
		// A null Value, plain null or empty text becomes NaN, so a missing field gives NaN rather
		// than an error.
		String str = value instanceof Value ? (((Value) value).isNull() ? null : ((Value) value).stringValue()) : value.toString();
		if (str == null || str.isEmpty())
			return Double.NaN;
		try {
			Value converted = new Value(str, typeCode);
			return converted.isNull() ? Double.NaN : converted.doubleValue();
		} catch (IllegalArgumentException e) {
			throw new ExprException("Value " + str + " of field " + field.getIdentifier() + " cannot be converted to " + type, e);
		}
	}

	public double evaluate(IValueProvider scope, INumberConverter numberConverter) throws ExprException {
		Object value = null;
		// A tag that is null or -1 counts as absent. The identifier is also tried when the tag
		// lookup returns null.
		if (field.getTag() != null && field.getTag().intValue() != -1)
			value = scope.getValue(field.getTag());
		if (value == null)
			value = scope.getValue(field.getIdentifier());
		return convert(value);
	}

	public double evaluate(IValueFiller valueFiller) throws ExprException {
		// An alphanumeric Value receives the filled text, and convert then parses it as the target
		// type.
		Value value = new Value(Value.typeAlphaNumeric);
		boolean filled = false;
		if (field.getTag() != null && field.getTag().intValue() != -1)
			filled = valueFiller.fillValue(field.getTag(), value);
		// Unlike the scope path, a field the filler cannot fill by tag or by identifier is an
		// error, not NaN.
		if (!filled && !valueFiller.fillValue(field.getIdentifier(), value))
			throw new ExprException("Value for the field cannot be filled tag=" + field.getTag() + ", id=" + field.getIdentifier());
		return convert(value);
	}

	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}

	public IExpression clone() throws CloneNotSupportedException {
		ConvertToTypeFunction copy = (ConvertToTypeFunction) super.clone();
		// Gives the copy its own field object.
		copy.field = (MathExprField) field.clone();
		return copy;
	}

	@Override
	public String toString() {
		return "convertToType(" + field + ",'" + type + "')";
	}
}
