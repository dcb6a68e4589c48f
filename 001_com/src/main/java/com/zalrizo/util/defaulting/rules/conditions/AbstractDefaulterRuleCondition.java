/*
 * Base class for defaulter rule conditions. It stores the inverted flag, provides a shared value
 * comparison, and wraps the subclass's evaluateImpl in a final evaluate method that adds debug
 * logging. evaluate returns evaluateImpl's result unchanged, so each subclass applies the inverted
 * flag itself, by XOR on its raw result.
 */
package com.zalrizo.util.defaulting.rules.conditions;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;

public abstract class AbstractDefaulterRuleCondition implements IDefaulterRuleCondition {

	protected AbstractDefaulterRuleCondition() {
		this(false);
	}

	protected AbstractDefaulterRuleCondition(boolean inverted) {
		setInverted(inverted);
	}

	/**
	 * The values match when both are the same reference, so two nulls match, or when both are
	 * non-null and their toString text is equal. For example, Integer 5 matches the string "5",
	 * but null does not match "".
	 */
	protected boolean compareValue(IDefaulterDataProvider data, Object fieldName, Object value) {
		Object actual = data.getValue(fieldName);
		return ((actual == value) || ((actual != null) && (value != null) && (actual.toString().equals(value.toString()))));
	}

	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	public boolean isInverted() {
		return this.inverted;
	}

	public String toString() {
		return toString(null, null);
	}

	public String toString(IFieldsMetaData metaData, IDefaulterDataProvider data) {
		return "Unconditionally";
	}

	public final boolean evaluate(IDefaulterDataProvider data, DebugMode debugMode) throws DefaulterException {
		boolean result = evaluateImpl(data);
		// In Dump mode an Exception is passed to the log, so the call stack is recorded with the
		// message.
		if (debugMode.isDebug()) {
			GlobalSystem.getLogFacility().debug().write("Condition: [" + toString(data.getFieldsMetaData(), data) + "] is " + result, 2, debugMode == DebugMode.Dump ? new Exception("dump") : "");
		}
		return result;
	}

	public boolean equals(Object object) {
		if (object == this)
			return true;
		if ((object instanceof AbstractDefaulterRuleCondition)) {
			AbstractDefaulterRuleCondition that = (AbstractDefaulterRuleCondition) object;
			return this.inverted == that.inverted;
		} else {
			return false;
		}
	}

	/**
	 * Evaluates without debug logging and discards the result, so only exceptions from
	 * evaluateImpl reach the caller.
	 */
	public void runDry(IDefaulterHelper dataProvider) throws DefaulterException {
		evaluateImpl(dataProvider);
	}

	protected abstract boolean evaluateImpl(IDefaulterDataProvider paramIDefaulterDataProvider) throws DefaulterException;

	private boolean inverted;
}
