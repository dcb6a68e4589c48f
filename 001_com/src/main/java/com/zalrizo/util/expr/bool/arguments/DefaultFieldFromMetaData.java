package com.zalrizo.util.expr.bool.arguments;

import com.zalrizo.util.expr.IField;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.visitor.IExprVisitor;

/**
 * Field argument of an expression: an identifier (the field name) and a tag, -1 when the field
 * is looked up by its identifier only.
 */
public class DefaultFieldFromMetaData implements IField, Cloneable {

	private Object identifier;
	private Integer tag;

	/**
	 * Field known by its tag only; the tag also serves as identifier.
	 */
	public DefaultFieldFromMetaData(Integer tag) {
		// Identifier and tag are the same Integer object.
		this(tag, tag);
	}

	public DefaultFieldFromMetaData(Object identifier) {
		this(identifier, Integer.valueOf(-1));
	}

	public DefaultFieldFromMetaData(Object identifier, Integer tag) {
		this.identifier = identifier;
		// A null tag becomes -1, so getTag never returns null.
		this.tag = tag == null ? Integer.valueOf(-1) : tag;
	}

	public Object getIdentifier() {
		return identifier;
	}

	public Integer getTag() {
		return tag;
	}

	public IUnaryOperation getUnaryOperation() {
		// A plain field has no unary operation applied to it.
		return null;
	}

	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares identifier and tag.
		return super.clone();
	}

	@Override
	public String toString() {
		// Gives "null" for a null identifier instead of throwing.
		return String.valueOf(identifier);
	}
}
