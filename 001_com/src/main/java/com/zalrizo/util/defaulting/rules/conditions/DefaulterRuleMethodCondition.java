/*
 * Condition that calls a method on the data provider itself, found by name through reflection with
 * one Object argument. The method's Boolean result, XORed with the inverted flag, is the outcome.
 * A non-empty String parameter is formatted against the data on each call before it is passed; any
 * other parameter is passed unchanged.
 */
package com.zalrizo.util.defaulting.rules.conditions;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ReflectionUtils;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.pool.DefaulterFormatterPool;

import java.util.Map;

public class DefaulterRuleMethodCondition extends AbstractDefaulterRuleCondition {

	public DefaulterRuleMethodCondition(String mName, Object param, boolean invert) throws DefaulterException {
		super(invert);
		this.methodName = mName;
		this.param = param;
		if ((this.param != null) && ((this.param instanceof String)) && (((String) this.param).length() > 0))
			this.formatterPool = new DefaulterFormatterPool((String) this.param);
	}

	public boolean evaluateImpl(IDefaulterDataProvider data) throws DefaulterException {
		try {
			Object actualParam = this.formatterPool != null ? this.formatterPool.getReusable(data).format(data) : this.param;
			// The method is looked up by name with the single Object parameter type held in
			// parameterTypes.
			Object result = ReflectionUtils.invoke(data, this.methodName, parameterTypes, new Object[] { actualParam });
			if ((result instanceof Boolean)) {
				return ((Boolean) result).booleanValue() ^ isInverted();
			}
			// A non-Boolean or null result is an error. It is thrown as a DefaulterException, so
			// the catch below passes it through unchanged.
			throw DefaulterException.createRuleEvaluationError(new javax.jms.IllegalStateException("Method " + this.methodName + " should return boolean result"));
		} catch (Exception e) {
			// Any exception other than a DefaulterException is wrapped as a rule evaluation error.
			if ((e instanceof DefaulterException)) {
				throw ((DefaulterException) e);
			}
			throw DefaulterException.createRuleEvaluationError(e);
		}
	}

	public String getMethodName() {
		return this.methodName;
	}

	public Object getParam() {
		return this.param;
	}

	public String toString() {
		return "if method '" + this.methodName + "' returns " + (isInverted() ? "false" : "true");
	}

	public String toString(IFieldsMetaData metaData, IDefaulterDataProvider data) {
		return toString();
	}

	public boolean equals(Object object) {
		if (object == this)
			return true;
		if ((object instanceof DefaulterRuleMethodCondition)) {
			DefaulterRuleMethodCondition that = (DefaulterRuleMethodCondition) object;
			return (super.equals(object)) && (UtilityFunctions.propertiesEqual(this.methodName, that.methodName)) && (UtilityFunctions.propertiesEqual(this.param, that.param));
		}
		return false;
	}

	/**
	 * Returns null rather than an empty map, so callers must allow for a missing result.
	 */
	public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider data) {
		return null;
	}

	private String methodName;
	private Object param;
	private DefaulterFormatterPool formatterPool;
	private static final Class<?>[] parameterTypes = { Object.class };
}
