/*
 * Condition that delegates to a custom ICustomDefaulterRuleCondition class named by a string; the
 * class is instantiated on first use and then reused. A non-empty String parameter is treated as a
 * format template and is filled from the input data on each evaluation before it is passed to the
 * custom class. Any other parameter is passed unchanged. The custom result is XORed with the
 * inverted flag. Configurable implementations receive the optional XML data once, before their
 * first use.
 */
package com.zalrizo.util.defaulting.rules.conditions;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.pool.DefaulterFormatterPool;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

public class DefaulterRuleExpressionClassCondition extends AbstractDefaulterRuleCondition {

	public DefaulterRuleExpressionClassCondition(String className, Object param, boolean invert) throws DefaulterException {
		this(className, param, invert, null);
	}

	public DefaulterRuleExpressionClassCondition(String className, Object param, boolean invert, XMLData defaulterInputData) throws DefaulterException {
		super(invert);
		// A null or empty class name is rejected here, so later lookups can rely on having a name.
		if ((className != null) && (className.length() > 0)) {
			xmlData = defaulterInputData;
			this.customConditionClassName = className;
			this.customConditionParam = param;
			if ((this.customConditionParam != null) && ((this.customConditionParam instanceof String)) && (((String) this.customConditionParam).length() > 0))
				formatterPool = new DefaulterFormatterPool((String) this.customConditionParam);
		} else {
			throw DefaulterException.createInvalidExpressionImplClassError(className);
		}
	}

	public boolean evaluateImpl(IDefaulterDataProvider inputData) throws DefaulterException {
		// A pooled formatter is borrowed on each call, so every evaluation fills the template with
		// the current field values.
		Object actualCustomConditionParam = formatterPool != null ? formatterPool.getReusable(inputData).format(inputData) : this.customConditionParam;
		return getCustomCondition().evaluate(inputData, actualCustomConditionParam) ^ isInverted();
	}

	public String getCustomConditionClassName() {
		return this.customConditionClassName;
	}

	public Object getCustomConditionParam() {
		return this.customConditionParam;
	}

	public boolean equals(Object object) {
		if (object == this)
			return true;
		if ((object instanceof DefaulterRuleExpressionClassCondition)) {
			DefaulterRuleExpressionClassCondition that = (DefaulterRuleExpressionClassCondition) object;
			return (super.equals(object)) && (this.customConditionClassName.equals(that.customConditionClassName)) && (UtilityFunctions.propertiesEqual(this.customConditionParam, that.customConditionParam));
		}

		return false;
	}

	public String toString() {
		String methodNameToDisplay = getCustomConditionClassName();
		if ((methodNameToDisplay != null) && (methodNameToDisplay.length() > 0)) {
			int lastDotIndex = methodNameToDisplay.lastIndexOf(".");
			// Only the simple name is shown; for example, "a.b.MyCheck" becomes "MyCheck".
			if (lastDotIndex >= 0) {
				methodNameToDisplay = methodNameToDisplay.substring(lastDotIndex + 1);
			}
		}
		return "if " + methodNameToDisplay + " expression class evaluates to " + (isInverted() ? " false" : "true");
	}

	public String toString(IFieldsMetaData metaData, IDefaulterDataProvider data) {
		return toString();
	}

	public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider data) {
		Map<Object, Object[]> result = new HashMap();
		// A DefaulterException from getCustomCondition is logged as a warning and an empty map is
		// returned. A null map from the custom class is also treated as empty, so this method
		// never returns null.
		try {
			ICustomDefaulterRuleCondition customCondition = getCustomCondition();
			if (customCondition != null) {
				Map<Object, Object[]> customFV = customCondition.getFieldsAndValues(data);
				if (customFV != null) {
					result.putAll(customFV);
				}
			}
		} catch (DefaulterException e) {
			GlobalSystem.getLogFacility().warning().write("Failed to get custom condition fields and values: " + e);
		}
		return result;
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance. If the named class
	 * does not implement the interface, the error is stored, and every later call rethrows that
	 * same exception without trying to instantiate again.
	 */
	protected synchronized ICustomDefaulterRuleCondition getCustomCondition() throws DefaulterException {
		if (customConditionError != null) {
			throw customConditionError;
		}
		if (customCondition == null) {
			Object instance = UtilityFunctions.instantiateObject(this.customConditionClassName);
			if (!(instance instanceof ICustomDefaulterRuleCondition)) {
				customConditionError = DefaulterException.createInvalidExpressionImplClassError(this.customConditionClassName);
				throw customConditionError;
			}

			// xmlData is null when the three-argument constructor was used.
			if ((instance instanceof ICustomConfigurableDefaulterRuleCondition)) {
				((ICustomConfigurableDefaulterRuleCondition) instance).initialize(xmlData);
			}
			this.customCondition = ((ICustomDefaulterRuleCondition) instance);
		}

		return this.customCondition;
	}

	/**
	 * A dry run only checks that the class loads and is initialized; it never calls evaluate.
	 */
	public void runDry(IDefaulterHelper dataProvider) throws DefaulterException {
		getCustomCondition();
	}

	private String customConditionClassName = null;
	private Object customConditionParam;
	private XMLData xmlData;
	private DefaulterFormatterPool formatterPool;
	private ICustomDefaulterRuleCondition customCondition = null;
	private DefaulterException customConditionError = null;
}
