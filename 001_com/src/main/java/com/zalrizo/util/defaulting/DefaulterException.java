/*
 * Defines the error type of the defaulting code. Instances come only from static factories here or
 * from subclasses. Each factory picks a fixed error code, which it passes to the InfraException
 * constructor, and fills in just the context fields that error needs. Those fields are then
 * exposed by name through the IValueProvider returned from getValueProvider, using the protected
 * key constants. toString adds a resource name when one has been set with setResource after
 * construction.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.InfraException;

public class DefaulterException extends InfraException {
    private static final long serialVersionUID = 1L;

    /**
     * The protected key constants from here to REQUIRED_CLASS_NAME are the property ids that
     * getValueProvider answers. Each key maps to exactly one context field below.
     */
    protected static final String FIELD_NAME = "fieldName";

    protected static final String FIELD_VALUE = "fieldValue";

    protected static final String FIELD_TYPE = "fieldType";

    protected static final String ACTION_TYPE = "actionType";

    protected static final String EXPRESSION = "expression";

    protected static final String CLASS_NAME = "className";

    protected static final String ERROR_MESSAGE = "message";

    protected static final String REQUIRED_CLASS_NAME = "requiredClassName";

    /**
     * The private constants from here on are error codes handed to the superclass constructor.
     * Each factory uses exactly one of them.
     */
    private static final String TYPE_IS_NOT_SUPPORTED = "TypeIsNotSupported";

    private static final String TEMPLATE_UNDEFINED_ERROR = "TemplateUndefinedError";

    private static final String SET_VALUE_ERROR = "SetValueError";

    private static final String ACTION_EXECUTION_ERROR = "ActionExecutionError";

    private static final String RULE_EVALUATION_ERROR = "RuleEvaluationError";

    private static final String FIELD_ACTION_EXECUTION_ERROR = "FieldActionExecutionError";

    private static final String EXPRESSION_EVALUATION_ERROR = "ExpressionEvaluationError";

    private static final String FIELD_NAME_IS_EMPTY = "FieldNameIsEmpty";

    private static final String INVALID_EXPRESSION = "InvalidExpression";

    private static final String EXPRESSION_IS_EMPTY = "ExpressionIsEmpty";

    private static final String TEXT_FORMAT_IS_EMPTY = "TextFormatIsEmpty";

    private static final String PASSWORD_IS_EMPTY = "PasswordIsEmpty";

    private static final String VALUES_ARE_EMPTY = "ValuesAreEmpty";

    private static final String ERROR_MESSAGE_IS_EMPTY = "ErrorMessageIsEmpty";

    private static final String INVALID_EXPR_IMPL_CLASS = "InvalidExprImplClass";

    private static final String INVALID_VALUE_PROVIDER_IMPL_CLASS = "InvalidValueProviderImplClass";

    private static final String INVALID_CUSTOM_ACTION_IMPL_CLASS = "InvalidCustomActionImplClass";

    private static final String INVALID_VALUES_PROVIDER_IMPL_CLASS = "InvalidValuesProviderImplClass";

    private static final String UNKNOWN_ACTION_TYPE = "UnknownActionType";

    private static final String VALUE_PROVIDER_IS_NULL = "ValueProviderIsNull";

    private static final String CUSTOM_ACTION_CLASS_NAME_IS_NULL = "CustomActionClassNameIsNull";

    private static final String VALUES_PROVIDER_IS_NULL = "ValuesProviderIsNull";

    private static final String CONFIGURATION_IS_NULL = "ConfigurationIsNull";

    private static final String RECURSIVE_SELF_INCLUDE = "RecursiveSelfInclude";

    private static final String MISSING_XML_DATA = "MissingXMLData";

    private static final String METADATA_IS_NULL = "MetadataIsNull";

    private static final String EDITOR_ERROR = "EditorError";

    private static final String CONFIGURATION_ERROR = "ConfigurationError";

    private static final String INVALID_REGULAR_EXPRESSION = "InvalidRegularExpression";

    /**
     * The context fields stay null unless a factory sets them, so a given code carries only its
     * own subset, and the rest read as null through the value provider.
     */
    protected String fieldName_;

    protected String fieldValue_;

    protected String fieldType_;

    protected String actionType_;

    protected String expression_;

    protected String className_;

    protected String requiredClassName_;

    protected String message_;

    /**
     * The resource name is read only by toString and written only by setResource.
     */
    private String resource;

    /**
     * The constructors are protected, so outside code must go through the factories while
     * subclasses can still build their own codes.
     */
    protected DefaulterException(String code) {
        super(code);
    }

    protected DefaulterException(String code, Throwable cause) {
        super(code, cause);
    }

    protected DefaulterException(Throwable cause) {
        super(cause);
    }

    public static DefaulterException createConfigurationIsNullError() {
        return new DefaulterException(CONFIGURATION_IS_NULL);
    }

    public static DefaulterException createFieldNameIsEmptyError() {
        return new DefaulterException(FIELD_NAME_IS_EMPTY);
    }

    public static DefaulterException createValuesAreEmptyError() {
        return new DefaulterException(VALUES_ARE_EMPTY);
    }

    public static DefaulterException createIncludeTemplateUndefinedError() {
        return new DefaulterException(TEMPLATE_UNDEFINED_ERROR);
    }

    public static DefaulterException createErrorMessageIsEmptyError() {
        return new DefaulterException(ERROR_MESSAGE_IS_EMPTY);
    }

    /**
     * th must not be null, because getMessage is called on it unconditionally.
     */
    public static DefaulterException createInvalidExpressionError(String expression, Throwable th) {
        DefaulterException ex = new DefaulterException(INVALID_EXPRESSION, th);
        ex.expression_ = expression;
        String msg = th.getMessage();
        // When the cause has no message, its class name is used instead. For example, a bare
        // IllegalStateException gives "java.lang.IllegalStateException", so the message property
        // is never null for this code.
        ex.message_ = msg != null ? msg : th.getClass().getName();
        return ex;
    }

    public static DefaulterException createExpressionIsEmptyError() {
        return new DefaulterException(EXPRESSION_IS_EMPTY);
    }

    public static DefaulterException createPasswordIsEmptyError() {
        return new DefaulterException(PASSWORD_IS_EMPTY);
    }

    public static DefaulterException createTypeIsNotSupportedError(String type) {
        DefaulterException ex = new DefaulterException(TYPE_IS_NOT_SUPPORTED);
        ex.fieldType_ = type;
        return ex;
    }

    /**
     * The description of the missing XML item goes into message_, so getErrorMessage returns it.
     */
    public static DefaulterException createMissingXMLDataError(String xmlData) {
        DefaulterException ex = new DefaulterException(MISSING_XML_DATA);
        ex.message_ = xmlData;
        return ex;
    }

    public static DefaulterException createMissingXMLAttributeError(String attributeName) {
        // For example, attributeName "id" gives message_ "id attribute" under the MissingXMLData
        // code.
        return createMissingXMLDataError(attributeName + " attribute");
    }

    public static DefaulterException createTextFormatIsEmptyError() {
        return new DefaulterException(TEXT_FORMAT_IS_EMPTY);
    }

    public static DefaulterException createInvalidExpressionImplClassError(String className) {
        DefaulterException ex = new DefaulterException(INVALID_EXPR_IMPL_CLASS);
        ex.className_ = className;
        return ex;
    }

    public static DefaulterException createInvalidValueProviderImplClassError(String className) {
        DefaulterException ex = new DefaulterException(INVALID_VALUE_PROVIDER_IMPL_CLASS);
        ex.className_ = className;
        return ex;
    }

    public static DefaulterException createInvalidCustomActionImplClassError(String className) {
        DefaulterException ex = new DefaulterException(INVALID_CUSTOM_ACTION_IMPL_CLASS);
        ex.className_ = className;
        return ex;
    }

    public static DefaulterException createUnknownActionTypeError(String actionType) {
        DefaulterException ex = new DefaulterException(UNKNOWN_ACTION_TYPE);
        ex.actionType_ = actionType;
        return ex;
    }

    public static DefaulterException createRuleEvaluationError(Throwable th) {
        DefaulterException ex = new DefaulterException(RULE_EVALUATION_ERROR, th);
        String msg = th.getMessage();
        // This uses the same class-name fallback as createInvalidExpressionError when the cause
        // has no message.
        ex.message_ = msg != null ? msg : th.getClass().getName();
        return ex;
    }

    public static DefaulterException createSelfIncludeError(String rulesetId, String expression) {
        DefaulterException ex = new DefaulterException(RECURSIVE_SELF_INCLUDE);
        // message_ holds the rule set id, not a sentence, so getErrorMessage returns that id for
        // this code.
        ex.message_ = rulesetId;
        ex.expression_ = expression;
        return ex;
    }

    public static DefaulterException createActionExecutionError(Object actionType, Throwable th) {
        DefaulterException ex = new DefaulterException(ACTION_EXECUTION_ERROR, th);
        // String.valueOf turns a null action type into the text "null" rather than leaving the
        // field null.
        ex.actionType_ = String.valueOf(actionType);
        String msg = th.getMessage();
        ex.message_ = msg != null ? msg : th.getClass().getName();
        return ex;
    }

    public static DefaulterException createFieldActionExecutionError(Object actionType, Object fieldName, Throwable th) {
        DefaulterException ex = new DefaulterException(FIELD_ACTION_EXECUTION_ERROR, th);
        ex.actionType_ = String.valueOf(actionType);
        // The field name goes through String.valueOf the same way, so a null name reads as "null".
        ex.fieldName_ = String.valueOf(fieldName);
        String msg = th.getMessage();
        ex.message_ = msg != null ? msg : th.getClass().getName();
        return ex;
    }

    public static DefaulterException createExpressionEvaluationError(String expression, Throwable th) {
        DefaulterException ex = new DefaulterException(EXPRESSION_EVALUATION_ERROR, th);
        ex.expression_ = expression;
        String msg = th.getMessage();
        ex.message_ = msg != null ? msg : th.getClass().getName();
        return ex;
    }

    /**
     * No message_ is set here, so getErrorMessage returns null for SetValueError. A null
     * fieldValue is stored as "null", while type is stored as given.
     */
    public static DefaulterException createSetValueError(Throwable th, Object fieldName, Object fieldValue, String type) {
        DefaulterException ex = new DefaulterException(SET_VALUE_ERROR, th);
        ex.fieldName_ = String.valueOf(fieldName);
        ex.fieldValue_ = String.valueOf(fieldValue);
        ex.fieldType_ = type;
        return ex;
    }

    public static DefaulterException createValueProviderIsNullError() {
        return new DefaulterException(VALUE_PROVIDER_IS_NULL);
    }

    public static DefaulterException createCustomActionClassNameIsNullError() {
        return new DefaulterException(CUSTOM_ACTION_CLASS_NAME_IS_NULL);
    }

    public static DefaulterException createInvalidValuesProviderImplClassError(String className) {
        DefaulterException ex = new DefaulterException(INVALID_VALUES_PROVIDER_IMPL_CLASS);
        ex.className_ = className;
        return ex;
    }

    public static DefaulterException createValuesProviderIsNullError() {
        return new DefaulterException(VALUES_PROVIDER_IS_NULL);
    }

    public static DefaulterException createMetaDataIsNullError() {
        return new DefaulterException(METADATA_IS_NULL);
    }

    public static DefaulterException createEditorError(Throwable th, String details) {
        // details may be null. ThreadSafeDefaulter calls the configuration variant below with a
        // null cause.
        DefaulterException ex = new DefaulterException(EDITOR_ERROR, th);
        ex.message_ = details;
        return ex;
    }

    public static DefaulterException createConfigurationError(Throwable th, String details) {
        DefaulterException ex = new DefaulterException(CONFIGURATION_ERROR, th);
        ex.message_ = details;
        return ex;
    }

    public static DefaulterException createRegularExpressionError(Throwable th) {
        DefaulterException ex = new DefaulterException(INVALID_REGULAR_EXPRESSION, th);
        // The message is fixed text, and the cause's own message is not copied into message_.
        ex.message_ = "Exception while compiling pattern.";
        return ex;
    }

    /**
     * This returns the detail text a factory stored. Depending on the code, that may be a cause
     * message, a rule set id, an XML item description, or null. The ERROR_MESSAGE property is
     * resolved through this method.
     */
    public String getErrorMessage() {
        return message_;
    }


    @Override
    public String toString() {
        // The resource suffix is appended to the base text with a single separator. For example,
        // "Load failed" with resource "a.xml" becomes "Load failed. Resource: a.xml", while "Load
        // failed." becomes "Load failed. Resource: a.xml".
        String result = super.toString();
        if (resource != null) {
            if (result.endsWith(".")) {
                result = result + " Resource: " + resource;
            } else {
                result = result + ". Resource: " + resource;
            }
        }
        return result;
    }

    @Override
    protected IValueProvider getValueProvider() {
        // Each call returns a new provider that reads the fields at lookup time, so later changes
        // such as DefaulterValidationException.addMessage are visible. ERROR_MESSAGE goes through
        // getErrorMessage so subclass overrides apply. An unknown key yields null.
        return new IValueProvider() {
            @Override
            public Object getValue(Object propertyId) {
                if (FIELD_NAME.equals(propertyId)) {
                    return fieldName_;
                }
                if (FIELD_VALUE.equals(propertyId)) {
                    return fieldValue_;
                }
                if (FIELD_TYPE.equals(propertyId)) {
                    return fieldType_;
                }
                if (ACTION_TYPE.equals(propertyId)) {
                    return actionType_;
                }
                if (EXPRESSION.equals(propertyId)) {
                    return expression_;
                }
                if (CLASS_NAME.equals(propertyId)) {
                    return className_;
                }
                if (REQUIRED_CLASS_NAME.equals(propertyId)) {
                    return requiredClassName_;
                }
                if (ERROR_MESSAGE.equals(propertyId)) {
                    return getErrorMessage();
                }
                return null;
            }
        };
    }

    public void setResource(String resource) {
        // Passing null removes the suffix from toString.
        this.resource = resource;
    }
}
