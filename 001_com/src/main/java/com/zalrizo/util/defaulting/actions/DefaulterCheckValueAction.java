/*
 * Validates one field's value during a defaulting run and throws DefaulterValidationException when
 * a check fails. Each factory method fixes a performer key, and performActionImpl and runDryImpl
 * look that key up in a static map of stateless strategies that read the action's fields. Every
 * strategy XORs its raw outcome with the inverted flag, so one strategy serves both the normal and
 * the negated form. Provider-based checks instantiate their provider class by name on first use
 * and cache it on the action. The error text comes either from a formatted custom message or from
 * createErrorMessage.
 */
package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterCompositeException;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.DefaulterValidationException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.IFieldValidValuesConfigurableProvider;
import com.zalrizo.util.defaulting.IFieldValidValuesProvider;
import com.zalrizo.util.defaulting.IFieldValueConfigurableProvider;
import com.zalrizo.util.defaulting.IFieldValueProvider;
import com.zalrizo.util.defaulting.pool.DefaulterFormatterPool;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

/**
 * This action implements 6 different checks on the value of a specified
 * field. Each check is created by its own factory method:
 * <ol>
 * <li>createCheckValueAction(fieldName, errorMessage, ...) - checks whether the
 * value of a specified field is present. If the invert flag is true the
 * meaning is reverted, e.g. the value must be absent</li>
 * <li>createCheckTypeAction - checks whether the value of a specified field is
 * compatible with the specified type</li>
 * <li>createCheckValueAction(fieldName, value, ...) - checks whether the value
 * of a specified field is same as the value set by the argument 'value'. This
 * check can be inverted if the invert flag is set to true.</li>
 * <li>createCheckValueByProviderAction - checks whether the value of a
 * specified field is same as the value supplied by a value provider</li>
 * <li>createCheckValuesAction - checks whether the value of a specified field
 * is one of the given values</li>
 * <li>createCheckValuesByProviderAction - checks whether the value of a
 * specified field is one of the values supplied by a valid values provider</li>
 * </ol>
 *
 */
public class DefaulterCheckValueAction extends AbstractDefaulterFieldAction
implements IDefaulterValidationAction{
	/**
	 * Reported by getActionType for every check variant, whatever performer key the action holds.
	 */
	public static final Object ACTION_TYPE = "Check";

	/**
	 * Performer keys: each factory stores exactly one of these in performerType, and the same
	 * string selects the strategy in performers and the branch in toString and createErrorMessage.
	 */
	public static final String CHECK = "check";
	public static final String CHECK_TYPE = "checkType";
	public static final String CHECK_VALUE = "checkValue";
	public static final String CHECK_VALUE_BY_PROVIDER = "checkValueByProvider";
	public static final String CHECK_VALUES = "checkValues";
	public static final String CHECK_VALUES_BY_PROVIDER = "checkValuesByProvider";
	
	/**
	 * Strategy for one check kind; implementations keep no state of their own and read everything
	 * from the action passed in, so one instance serves all actions of that kind.
	 */
	private static interface IPerformer{
		/**
		 * Runs the real check against the helper's current data and throws to signal failure.
		 */
		public void perform (DefaulterCheckValueAction action,
				IDefaulterHelper helper) throws DefaulterException;
		/**
		 * Checks configuration only, without evaluating the field; reached through runDryImpl.
		 */
		public void runDry(DefaulterCheckValueAction action, IDefaulterHelper helper) throws DefaulterException;
	}

	/**
	 * Filled once in the static initializer and only read afterwards; every key set by a factory
	 * method has an entry here.
	 */
	private static Map<String, IPerformer> performers;

	static {
		performers=new HashMap<String, IPerformer>();
		performers.put(CHECK, new IPerformer() {
			public void perform(DefaulterCheckValueAction action,
					IDefaulterHelper helper) throws DefaulterException {
				// Throws when emptiness and the inversion disagree with the requirement: with
				// inverted false an empty field gives true ^ false, and with inverted true a
				// filled field gives false ^ true.
				if (action.isFieldEmpty(helper) ^ action.inverted) {
					throw new DefaulterValidationException(action.getErrorMessage(helper),
							action.isWarning(), action.isBreakingExecution ());
				}
			}
			// A presence check has nothing to verify ahead of time, so its dry run does nothing.
			public void runDry(DefaulterCheckValueAction action, IDefaulterHelper helper) throws DefaulterException{
				// Intentionally blank.
			}
		});
		performers.put(CHECK_TYPE, new IPerformer() {
			public void perform(DefaulterCheckValueAction action,
					IDefaulterHelper helper) throws DefaulterException {
				// An empty field skips the conversion entirely, so it passes this check in both
				// normal and inverted mode.
				if (!action.isFieldEmpty(helper) &&
						Value.canHaveNumericRepresentation (action.getType())) {
					
					// The value is judged by its string form, so any stored object is accepted as
					// long as its text converts.
					String valueString = helper.getValue(action.getFieldName()).toString();
					boolean converted = false;
					try {
						// Only success or failure matters: the converted result is discarded and
						// any Throwable counts as incompatible.
						Value.convertStringValueToNumeric(valueString, action.getType(), null);
						converted = true;
					} catch (Throwable ex) {
						// Normal mode fails on a conversion error; inverted mode treats that same
						// error as success.
						if (!action.inverted) {
							throw new DefaulterValidationException(action.getErrorMessage(helper),
									action.isWarning(), action.isBreakingExecution ());
						}
					}
					// Inverted mode fails when the text converts cleanly, the mirror image of the
					// normal case.
					if (converted && action.inverted) {
						throw new DefaulterValidationException(action.getErrorMessage(helper), 
								action.isWarning(), action.isBreakingExecution());
					}
					
				}
			}
			// The only configuration, the type, was already checked in createCheckTypeAction.
			public void runDry(DefaulterCheckValueAction action, IDefaulterHelper helper) throws DefaulterException{
			}
		});
		performers.put(CHECK_VALUE, new IPerformer() {
			public void perform(DefaulterCheckValueAction action,
					IDefaulterHelper helper) throws DefaulterException {
				// Compares the configured string with the field value through valuesMatch, so a
				// stored Integer 5 matches a configured "5", and a null configured value matches
				// only a null field.
				if (!valuesMatch(action.getValue(), helper
						.getValue(action.getFieldName())) ^ action.inverted) {
					throw new DefaulterValidationException(action.getErrorMessage(helper),
							action.isWarning(), action.isBreakingExecution ());
				}
			}
			public void runDry(DefaulterCheckValueAction action, IDefaulterHelper helper) throws DefaulterException{
				// The dry run confirms that the configured value is among the field's allowed
				// values when the metadata restricts them.
				action.validateAllowedValues(helper, new String[]{action.getValue()});
			}
		});
		performers.put(CHECK_VALUE_BY_PROVIDER, new IPerformer() {
			public void perform(DefaulterCheckValueAction action,
					IDefaulterHelper helper) throws DefaulterException {
				Object valueByProvider = null;
				// May instantiate and cache the provider, and rethrows a stored initialization
				// error if an earlier attempt failed.
				Object fieldValueProvider = action.getFieldValueProvider();
				// Plain providers take a parameter on each call, while configurable ones received
				// theirs once in initialize, so only this branch supplies the parameter.
				if (fieldValueProvider instanceof IFieldValueProvider) {
					Object customProviderParam = null;
					// A non-empty string parameter was turned into a formatter pool by the factory
					// and is formatted against the helper on every run; any other parameter is
					// passed through unchanged.
					if (action.customProviderParamPool != null) {
						customProviderParam = action.customProviderParamPool.getReusable(
								helper).format(helper);
					} else {
						customProviderParam = action.customProviderParam;
					}
					valueByProvider = ((IFieldValueProvider)fieldValueProvider)
						.getValue(action.getFieldName(), helper, customProviderParam);
				} else {
					// Any provider that is not an IFieldValueProvider is the configurable kind,
					// because getFieldValueProvider throws for every other class.
					valueByProvider = ((IFieldValueConfigurableProvider) fieldValueProvider)
						.getValue(action.getFieldName(), helper);
				}
				// Same string-form comparison and inversion as the fixed-value check, but against
				// the value the provider returns.
				if (!valuesMatch(valueByProvider, helper
						.getValue(action.getFieldName())) ^ action.inverted) {
					throw new DefaulterValidationException(action.getErrorMessage(helper),
							action.isWarning(), action.isBreakingExecution ());
				}
				
			}

			@Override
			public void runDry(DefaulterCheckValueAction action, IDefaulterHelper helper) throws DefaulterException {
				// The dry run forces provider instantiation, so a class that implements neither
				// interface surfaces before real data is processed.
				action.getFieldValueProvider();
			}
		});
		performers.put(CHECK_VALUES, new IPerformer() {
			public void perform(DefaulterCheckValueAction action,
					IDefaulterHelper helper) throws DefaulterException {
				// Passes when the field value matches any configured entry, or when every token
				// matches for multi-value fields; inversion turns a match into the failure.
				if (!isValueAllowed (helper, action.getFieldName(), action.getValues()) ^ action.inverted) {
					throw new DefaulterValidationException(action.getErrorMessage(helper),
							action.isWarning(), action.isBreakingExecution ());
				}
				
			}
			public void runDry(DefaulterCheckValueAction action, IDefaulterHelper helper) throws DefaulterException{
				// Each configured value is checked against the metadata, and all invalid ones are
				// reported together in one composite exception.
				action.validateAllowedValues(helper, action.getValues());
			}
		});
		performers.put(CHECK_VALUES_BY_PROVIDER, new IPerformer() {
			public void perform(DefaulterCheckValueAction action,
					IDefaulterHelper helper) throws DefaulterException {
				String[] validValues = null;
				Object fieldValuesProvider = action.getFieldValuesProvider();
				if (fieldValuesProvider instanceof IFieldValidValuesProvider) {
					Object customProviderParam = null;
					if (action.customProviderParamPool != null) {
						customProviderParam = action.customProviderParamPool.getReusable(
								helper).format(helper);
					} else {
						customProviderParam = action.customProviderParam;
					}
					// The allowed list is computed on every call with the helper passed in;
					// nothing from it is cached between runs.
					validValues = ((IFieldValidValuesProvider)fieldValuesProvider)
						.getValidValues(action.getFieldName(), helper, customProviderParam);
				} else {
					validValues = ((IFieldValidValuesConfigurableProvider) fieldValuesProvider)
						.getValidValues(action.getFieldName(), helper);
				}
				// A null list from the provider makes isValueAllowed return false, so the normal
				// check fails and the inverted one passes.
				if (!isValueAllowed (helper, action.getFieldName(), validValues) ^ action.inverted) {
					throw new DefaulterValidationException(action.getErrorMessage(helper),
							action.isWarning(), action.isBreakingExecution ());
				}
			}

			@Override
			public void runDry(DefaulterCheckValueAction action, IDefaulterHelper helper) throws DefaulterException {
				// Forces instantiation of the valid-values provider for the same early failure as
				// the single-value provider dry run.
				action.getFieldValuesProvider();
			}
		});
	}

	/**
	 * Key into performers chosen by a factory method; it has no setter and does not change after
	 * construction.
	 */
	private String performerType;
	
	// Next fields are used depending on the performer type.
	///// Parameters for task 2:
	private int type = 0;
	
	///// Parameters for task 3
	private String value;
	
	///// Parameters for task 4
	private String fieldValueProviderClassName;
	/**
	 * Raw parameter as given to the factory; configurable providers get it in initialize, and
	 * plain providers get it whenever no formatter pool exists.
	 */
	private Object customProviderParam;
	/**
	 * Created only for a non-empty string parameter, which then acts as a template formatted
	 * against the helper on each evaluation.
	 */
	private DefaulterFormatterPool customProviderParamPool;
	/**
	 * Handed only to configurable providers, in initialize.
	 */
	private XMLData customProviderAdvancedParams;
	
	///// Parameters for task 5
	private String values[];
	
	///// Parameters for task 6
	private String fieldValuesProviderClassName;
	
	// common fields for all check types
	private String errorMessage;
	/**
	 * Built lazily on the first failure that has a custom message, then reused for later failures.
	 */
	private DefaulterFormatterPool errorMessagePool;
	/**
	 * warning and breakingExecution only travel into the thrown DefaulterValidationException;
	 * inverted flips the outcome of every check.
	 */
	private boolean warning, inverted;
	
	/**
	 * Records a failed provider instantiation so that later calls rethrow the same exception
	 * instead of instantiating again; both provider getters read it.
	 */
	protected DefaulterException initializationException_;
	
	// For performance:
	private IFieldValueProvider cachedFieldValueProvider;
	/**
	 * At most one field of each provider pair is set, matching the interface that the instantiated
	 * class implements.
	 */
	private IFieldValueConfigurableProvider cachedFieldValueConfigurableProvider;
	private IFieldValidValuesProvider cachedFieldValidValuesProvider;
	private IFieldValidValuesConfigurableProvider cachedFieldValidValuesConfigurableProvider;
	private boolean breakingExecution;
	
	/**
	 * Private, so instances come only from the factory methods, each of which sets performerType.
	 */
	private DefaulterCheckValueAction(Object fieldName, String comment)
			throws DefaulterException {
		super(fieldName, false, comment);
	}

	/**
	 * Presence check, needing no value, type or provider; the field fails when empty unless invert
	 * is set.
	 */
	public static DefaulterCheckValueAction createCheckValueAction(String fieldName, String errorMessage,
			boolean invert, boolean warning, boolean breakingExecution,
			String comment) throws DefaulterException {
		DefaulterCheckValueAction action = new DefaulterCheckValueAction(fieldName, comment);
		action.performerType = CHECK;
		action.errorMessage = errorMessage;
		action.inverted = invert;
		action.warning = warning;
		action.breakingExecution = breakingExecution;
		return action;
	}

	/**
	 * The flags are assigned before the type is validated, but an unsupported type throws, so the
	 * partly built action is never returned.
	 */
	public static DefaulterCheckValueAction createCheckTypeAction(String fieldName,
			int type, String errorMessage, boolean invert, boolean warning,
			boolean breakingExecution, String comment) throws DefaulterException {
		DefaulterCheckValueAction action = new DefaulterCheckValueAction(fieldName, comment);
		action.performerType = CHECK_TYPE;
		action.errorMessage = errorMessage;
		action.inverted = invert;
		action.warning = warning;
		action.breakingExecution = breakingExecution;
		// Only types with a numeric representation are accepted, because the strategy tests
		// compatibility by numeric conversion.
		if (!Value.canHaveNumericRepresentation(type)) {
			throw DefaulterException.createTypeIsNotSupportedError(Value.convertTypeToString(type));
		}
		action.type = type;
		return action;
	}
	
	/**
	 * A null value is accepted and then matches only a field whose value is also null.
	 */
	public static DefaulterCheckValueAction createCheckValueAction(String fieldName, String value,
			String errorMessage, boolean invert, boolean warning,
			boolean breakingExecution, String comment) throws DefaulterException {
		DefaulterCheckValueAction action = new DefaulterCheckValueAction(fieldName, comment);
		action.performerType = CHECK_VALUE;
		action.value = value;
		action.errorMessage = errorMessage;
		action.inverted = invert;
		action.warning = warning;
		action.breakingExecution = breakingExecution;
		return action;
	}

	public static DefaulterCheckValueAction createCheckValueByProviderAction(
			String fieldName, String valueProviderClassName,
			Object customProviderParam, XMLData customProviderAdvancedParams,
			String errorMessage, boolean invert, boolean warning,
			boolean breakingExecution, String comment) throws DefaulterException {
		DefaulterCheckValueAction action = new DefaulterCheckValueAction(fieldName, comment);
		action.performerType = CHECK_VALUE_BY_PROVIDER;
		action.errorMessage = errorMessage;
		action.inverted = invert;
		action.warning = warning;
		action.breakingExecution = breakingExecution;
		// The class name is required; the parameter and the advanced params are optional.
		if (valueProviderClassName != null) {
			action.fieldValueProviderClassName = valueProviderClassName;
			action.customProviderParam = customProviderParam;
			// Only a non-empty string becomes a formatter pool; null, an empty string or any other
			// object is used as given.
			if (customProviderParam != null && 
					customProviderParam instanceof String
					&& ((String)customProviderParam).length() > 0) {
				action.customProviderParamPool = new DefaulterFormatterPool((String)customProviderParam);
			}
			action.customProviderAdvancedParams = customProviderAdvancedParams;
		} else {
			throw DefaulterException.createValueProviderIsNullError();
		}
		return action;
	}

	public static DefaulterCheckValueAction createCheckValuesAction(String fieldName, String[] values,
			String errorMessage, boolean invert, boolean warning,
			boolean breakingExecution, String comment) throws DefaulterException {
		DefaulterCheckValueAction action = new DefaulterCheckValueAction(fieldName, comment);
		action.performerType = CHECK_VALUES;
		action.errorMessage = errorMessage;
		action.inverted = invert;
		action.warning = warning;
		action.breakingExecution = breakingExecution;
		// A null array is rejected, but an empty one is accepted, and then no field value passes
		// on the single-value path.
		if (values != null) {
			action.values=values;
		} else {
			throw DefaulterException.createValuesAreEmptyError();
		}
		return action;
	}

	public static DefaulterCheckValueAction createCheckValuesByProviderAction(String fieldName, String valuesProviderClassName,
			Object customProviderParam, XMLData customProviderAdvancedParams,
			String errorMessage, boolean invert, boolean warning,
			boolean breakingExecution, String comment) throws DefaulterException {
		DefaulterCheckValueAction action = new DefaulterCheckValueAction(fieldName, comment);
		action.performerType = CHECK_VALUES_BY_PROVIDER;
		action.errorMessage = errorMessage;
		action.inverted = invert;
		action.warning = warning;
		action.breakingExecution = breakingExecution;
		// Mirrors the single-value provider factory but stores the class name in the separate
		// valid-values field.
		if (valuesProviderClassName != null) {
			action.fieldValuesProviderClassName = valuesProviderClassName;
			action.customProviderParam = customProviderParam;
			if (customProviderParam != null && 
					customProviderParam instanceof String
					&& ((String)customProviderParam).length() > 0) {
				action.customProviderParamPool = new DefaulterFormatterPool((String)customProviderParam);
			}
			action.customProviderAdvancedParams = customProviderAdvancedParams;
		} else {
			throw DefaulterException.createValuesProviderIsNullError();
		}
		return action;
	}
	
	public Object getActionType() {
		return ACTION_TYPE;
	}

	public String getPerformerType() {
		return performerType;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return this.value;
	}
	
	/**
	 * Falls back to the raw configured value when there is no metadata or the description is null
	 * or blank; otherwise it returns the trimmed description.
	 */
	public String getDescriptionOrValue(IFieldMetaData fieldMetaData){
		String value = getValue();
		Object description;
        description = fieldMetaData == null ? null : fieldMetaData.getValueDescription(value);
        
		return description == null || description.toString().trim()
		.length() <= 0 ? value : description.toString().trim();
	}

	public String[] getValues() {
		return values;
	}
	
	/**
	 * Replaces each configured value by its description at the same position; only a null or
	 * zero-length description falls back to the raw value, and descriptions are not trimmed here.
	 */
	public String[] getDescriptionsOrValues(IFieldMetaData fieldMetaData){
        // Returns the stored array itself when there is nothing to translate.
        if ((values == null) || (fieldMetaData == null)){
			return values;
		}

		String[] formattedValues = new String[values.length];

		for (int i = 0; i < formattedValues.length; i++){
			Object description = fieldMetaData.getValueDescription(values[i]);
			formattedValues[i] = ((description == null) || (description.toString().length() == 0)) ?
                values[i] : description.toString();
		}

		return formattedValues;
	}

	public String getFieldValueProviderClassName() {
		return fieldValueProviderClassName;
	}

	public String getFieldValuesProviderClassName() {
		return fieldValuesProviderClassName;
	}

	public Object getCustomProviderParam() {
		return customProviderParam;
	}

	public XMLData getCustomProviderAdvancedParams() {
		return customProviderAdvancedParams;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	public boolean isBreakingExecution() {
		return breakingExecution;
	}

	public boolean isWarning() {
		return warning;
	}

	public boolean isInverted() {
		return inverted;
	}
	
	/**
	 * Compares every configuration field, including the inherited ones through super.equals, but
	 * not the provider caches or formatter pools, which are built from the compared fields.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof DefaulterCheckValueAction)) return false;
		
		DefaulterCheckValueAction compObj = (DefaulterCheckValueAction)obj;
		return super.equals(obj)
		&& this.performerType.equals(compObj.performerType)
		&& this.breakingExecution == compObj.breakingExecution
		&& this.inverted == compObj.inverted
		&& this.warning == compObj.warning
		&& this.type == compObj.type
		&& UtilityFunctions.propertiesEqual(this.errorMessage, compObj.errorMessage)
		&& UtilityFunctions.propertiesEqual(this.value, compObj.value)
		&& UtilityFunctions.propertiesEqual(this.values, compObj.values)
		&& UtilityFunctions.propertiesEqual(this.fieldValueProviderClassName, compObj.fieldValueProviderClassName)
		&& UtilityFunctions.propertiesEqual(this.fieldValuesProviderClassName, compObj.fieldValuesProviderClassName)
		&& UtilityFunctions.propertiesEqual(this.customProviderParam, compObj.customProviderParam)
		&& UtilityFunctions.propertiesEqual(this.customProviderAdvancedParams, compObj.customProviderAdvancedParams);
	}

	/**
	 * Appends to getNamePrefix() a phrase for the performer type, e.g. an inverted value-list
	 * check adds " not to be in [...]" with the values or their descriptions.
	 */
	public String toString (IFieldsMetaData fieldsMetaData, IDefaulterHelper helper) {
		// Metadata is optional; without it the raw configured values are shown.
		IFieldMetaData fieldMetaData = fieldsMetaData == null ? null : fieldsMetaData.getFieldMetaDataById(getFieldName());

		StringBuffer sb = new StringBuffer ();
		sb.append (this.getNamePrefix ());
		if (CHECK.equals(this.performerType)) {
			sb.append (this.inverted ? ", value not allowed" : ", value required");
		} else if (CHECK_TYPE.equals(this.performerType)) {
			if (this.inverted) sb.append (" not");
			sb.append (" to be of type '").append(Value.convertTypeToString(this.type)).append("'");
		} else if (CHECK_VALUE.equals(this.performerType)) {
			if (this.inverted) sb.append (" not");
			sb.append (" to be '").append(getDescriptionOrValue(fieldMetaData)).append("'");
		} else if (CHECK_VALUE_BY_PROVIDER.equals(this.performerType)) {
			if (this.inverted) sb.append (" not");
			sb.append (" to be same as provided by '").append(this.getFieldValueProviderClassName()).append("'");
		} else if (CHECK_VALUES.equals(this.performerType)) {
			if (this.inverted) sb.append (" not");
			sb.append (" to be in [" + UtilityFunctions.arrayToString(getDescriptionsOrValues(fieldMetaData), ",") + "]");
		} else if (CHECK_VALUES_BY_PROVIDER.equals(this.performerType)) {
			if (this.inverted) sb.append(" not");
			sb.append(" to be in list provided by '").append(getFieldValuesProviderClassName()).append("'");
		}
		return sb.toString ();
	}

	/**
	 * Dispatches to the strategy for this action's performer key; the strategy throws to signal a
	 * failed check and returns normally on success.
	 */
	protected void performActionImpl (IDefaulterHelper helper) throws Exception {
		performers.get(this.performerType).perform(this, helper);
	}
	
	/**
	 * synchronized makes concurrent first calls create and initialize at most one provider
	 * instance per action.
	 */
	protected synchronized Object getFieldValueProvider() throws DefaulterException{
		if (initializationException_!=null){
			throw initializationException_;
		}
		
		// Instantiates only on the first call; later calls return the cached instance.
		if (cachedFieldValueProvider==null && cachedFieldValueConfigurableProvider==null){
			Object providerObj = UtilityFunctions.instantiateObject(fieldValueProviderClassName);
			if (providerObj instanceof IFieldValueProvider){
				cachedFieldValueProvider = (IFieldValueProvider) providerObj;
			} else if (providerObj instanceof IFieldValueConfigurableProvider){
				((IFieldValueConfigurableProvider) providerObj).initialize(customProviderParam, customProviderAdvancedParams);
				cachedFieldValueConfigurableProvider = (IFieldValueConfigurableProvider) providerObj;
			} else {
				// A class implementing neither interface is recorded so that every later call
				// throws the same error at the top of this method.
				initializationException_ = DefaulterException.createInvalidValueProviderImplClassError(fieldValueProviderClassName);
				throw initializationException_;
			}
				
		}
		
		// Exactly one cache is non-null here, so callers tell the kind apart with instanceof.
		return cachedFieldValueProvider!=null?cachedFieldValueProvider:cachedFieldValueConfigurableProvider;
	}
	
	/**
	 * Same lazy pattern as getFieldValueProvider for valid-values providers; because both share
	 * initializationException_, a failure in either makes both throw.
	 */
	protected synchronized Object getFieldValuesProvider() throws DefaulterException{
		if (initializationException_!=null){
			throw initializationException_;
		}
		
		if (cachedFieldValidValuesProvider==null && cachedFieldValidValuesConfigurableProvider==null){
			Object providerObj = UtilityFunctions.instantiateObject(fieldValuesProviderClassName);
			if (providerObj instanceof IFieldValidValuesProvider){
				cachedFieldValidValuesProvider = (IFieldValidValuesProvider) providerObj;
			} else if (providerObj instanceof IFieldValidValuesConfigurableProvider){
				((IFieldValidValuesConfigurableProvider) providerObj).initialize(customProviderParam, customProviderAdvancedParams);
				cachedFieldValidValuesConfigurableProvider = (IFieldValidValuesConfigurableProvider) providerObj;
			} else {
				initializationException_ = DefaulterException.createInvalidValuesProviderImplClassError(fieldValuesProviderClassName);
				throw initializationException_;
			}
				
		}
		
		return cachedFieldValidValuesProvider!=null?cachedFieldValidValuesProvider:cachedFieldValidValuesConfigurableProvider;
	}

	/**
	 * A non-empty custom message is a template formatted against the helper; otherwise a default
	 * text is built for the check kind.
	 */
	protected String getErrorMessage(IDefaulterHelper helper) throws DefaulterException {
		if (errorMessage != null && errorMessage.length() > 0) {
			// The pool is created the first time it is needed and kept for later failures.
			if (errorMessagePool == null) {
				errorMessagePool = new DefaulterFormatterPool(errorMessage);
			}
			return errorMessagePool.getReusable(helper).format(helper);
		} else {
			return createErrorMessage(helper);
		}
	}

	/**
	 * Builds the default message for each performer type; the provider variants call the provider
	 * again to show the expected value or list, so a failing provider check queries its provider
	 * twice.
	 */
	protected String createErrorMessage (IDefaulterHelper helper) throws DefaulterException {
		String errorMessage = null;
		if (CHECK.equals(performerType)) {
			// E.g. field 'x' with inverted false and warning false gives "Value for the field 'x'
			// is required."
			errorMessage = "Value for the field '" + getFieldName() + "'"
					+ (inverted ? (isWarning() ? " should be empty" : " is not allowed.") :
						(isWarning() ? " should not be empty" : " is required."));
		} else if (CHECK_TYPE.equals(performerType)) {
			// Includes the current value text, e.g. field 'x' holding "abc" gives "Value for the
			// field 'x' (abc) should be compatible with type '...'."
			errorMessage = "Value for the field '" + getFieldName() + "'" + 
					" (" + helper.getValue(getFieldName()).toString() + ") should" +
					(inverted ? " not " : " ") + "be compatible with type '" +
					Value.convertTypeToString(type) + "'.";
		} else if (CHECK_VALUE.equals(performerType)) {
			errorMessage = "Value for the field '" + getFieldName() + "' should" +
			(inverted ? " not " : " ") + "be '" + this.getValue() + "'.";
		} else if (CHECK_VALUE_BY_PROVIDER.equals(performerType)) {
			Object value = null;
			Object fieldValueProvider = getFieldValueProvider();
			if (fieldValueProvider instanceof IFieldValueProvider) {
				Object customProviderParam = null;
				if (customProviderParamPool != null) {
					customProviderParam = customProviderParamPool.getReusable(helper).format(helper);
				} else {
					customProviderParam = this.customProviderParam;
				}
				value = ((IFieldValueProvider)fieldValueProvider).getValue(getFieldName(),
						helper, customProviderParam);
			} else {
				value = ((IFieldValueConfigurableProvider)fieldValueProvider).getValue(getFieldName(), helper);
			}			
			errorMessage = "Value for the field '" + getFieldName() + "' should" +
			(inverted ? " not " : " ") + "be '" + value + "'.";
		} else if (CHECK_VALUES.equals(performerType)) {
			errorMessage = "Value for the field '" + getFieldName() + "' should" +
			(inverted ? " not " : " ") + "be in [" + UtilityFunctions.arrayToString(this.getValues(), ",") + "].";
		} else if (CHECK_VALUES_BY_PROVIDER.equals(performerType)) {
			String[] validValues = null;
			Object fieldValuesProvider = getFieldValuesProvider();
			if (fieldValuesProvider instanceof IFieldValidValuesProvider) {
				Object customProviderParam = null;
				if (customProviderParamPool != null) {
					customProviderParam = customProviderParamPool.getReusable(helper).format(helper);
				} else {
					customProviderParam = this.customProviderParam;
				}
				validValues = ((IFieldValidValuesProvider)fieldValuesProvider).getValidValues(
						getFieldName(), helper, customProviderParam);
			} else {
				validValues = ((IFieldValidValuesConfigurableProvider)fieldValuesProvider).getValidValues(getFieldName(), helper);
			}
			errorMessage = "Value for the field '" + getFieldName() + "' should" +
			(inverted ? " not " : " ") + "be in " + UtilityFunctions.objectArrayToString(validValues, ",") + ".";
		}
		// Null only when performerType is none of the known keys.
		return errorMessage;
	}

	/**
	 * Matches a single value against the list, but for multi-value-string fields every
	 * space-separated token must match some entry: "A B" passes against [A,B,C], while "A D"
	 * fails.
	 */
	private static boolean isValueAllowed(IDefaulterHelper helper, Object fieldName,
			Object[] values) {
		boolean isAllowed = false;
		Object obj = helper.getValue(fieldName);
		IFieldsMetaData fieldsMetaData = helper.getFieldsMetaData();
		IFieldMetaData fieldMetaData = fieldsMetaData != null ? 
				fieldsMetaData.getFieldMetaDataById(fieldName) : null;
		
		// Type 23 holds several space-separated values; each of them must be allowed.
		if (obj == null || values == null || fieldMetaData == null || fieldMetaData.getType() != Value.typeMultipleValueString) {
			for (int i = 0; values != null && i < values.length; i++) {
				if (valuesMatch (obj, values[i])) {
					isAllowed = true;
					break;
				}
			}
		} else {
			isAllowed = true;
			// Tokens are compared as strings through valuesMatch.
			String[] tokens = UtilityFunctions.getTokens(obj.toString(), " ");
			for (int i = 0; i < tokens.length; i++) {
				boolean isTokenFound = false;
				for (int j = 0; j < values.length; j++) {
					if (valuesMatch (tokens[i], values[j])) {
						isTokenFound = true;
						break;
					}
				}
				// One unmatched token rejects the whole value.
				if (!isTokenFound) {
					isAllowed = false;
					break;
				}
			}
		}
		return isAllowed;
	}
	
	/**
	 * The identity test covers two nulls; otherwise both must be non-null with equal toString, so
	 * null never matches a non-null value, and Integer 5 matches "5".
	 */
	private static boolean valuesMatch(Object value1, Object value2) {
		return value1 == value2 ||
			(value1 != null && value2 != null && value1.toString().equals(value2.toString()));
	}

	/**
	 * Maps the field to its literal acceptable values for the fixed-value and value-list checks;
	 * every other check kind maps the field to null.
	 */
	public Map<Object, Object[]> getFieldsAndValues (IDefaulterDataProvider dataProvider) {
		Map<Object, Object[]> fieldsAndValues = new HashMap<Object, Object[]> ();
		
		if (CHECK_VALUE.equals(performerType)) {
			fieldsAndValues.put(getFieldName(), new Object[] {getValue()});
		} else if (CHECK_VALUES.equals(performerType)) {
			fieldsAndValues.put(getFieldName(), getValues ());
		} else {
			fieldsAndValues.put(getFieldName(), null);
		}
		
		return fieldsAndValues;
	}

	/**
	 * Dry-run counterpart of performActionImpl, selected by the same performer key.
	 */
	protected void runDryImpl(IDefaulterHelper helper) throws DefaulterException {
		performers.get(performerType).runDry(this, helper);
	}

	/**
	 * Does nothing unless the metadata restricts the field to allowed values; then it collects one
	 * validation exception per configured value that has no match and throws them together.
	 */
	private void validateAllowedValues(IDefaulterHelper helper, String... valuesToCheck)
		throws DefaulterException {
		IFieldsMetaData fieldsMetaData = helper.getFieldsMetaData();
		IFieldMetaData fieldMetaData = fieldsMetaData.getFieldMetaDataById(getFieldName());
		if ((fieldMetaData != null) && (fieldMetaData.hasOnlyAllowedValues())){
			DefaulterCompositeException compositeException = new DefaulterCompositeException();
			Object[] fieldAllowedValues = fieldMetaData.getValueArray();

			for (String valueToCheck : valuesToCheck) {
				boolean valueAllowed = false;
				// A restricted field whose value array is null rejects every configured value.
				if (fieldAllowedValues != null) {
					for (Object allowedValue : fieldAllowedValues) {
						if (valuesMatch(valueToCheck, allowedValue)) {
							valueAllowed = true;
							break;
						}
					}
				}
				if (!valueAllowed) {
					compositeException.addException(
						new DefaulterValidationException(
							"Value \"" + valueToCheck +
							"\" is invalid for field \"" + getFieldName() + "\""));
				}
			}
			if (compositeException.getExceptionCount() > 0) {
				throw compositeException;
			}
		}
	}
}
