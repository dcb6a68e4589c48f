package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.IFieldValueConfigurableProvider;
import com.zalrizo.util.defaulting.IFieldValueProvider;
import com.zalrizo.util.defaulting.pool.DefaulterFormatterPool;
import com.zalrizo.util.defaulting.pool.DefaulterMathExpressionPool;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.INumberConverter;
import com.zalrizo.util.expr.math.MathExpr;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.Map;

/**
 * 
 * The provider of value. Supports several types of value
 * providers: constant string value, field value, formatted value, password text,
 * value calculated by using of business expressions and value from a custom provider.
 * <BR>
 *
 */
public class DefaulterValueProvider {

    static public enum ProviderType {
        VALUE, FIELD_VALUE, VALUE_BY_EXPR, FORMATTED_VALUE, PASSWORD_TEXT, VALUE_BY_PROVIDER
    }
    
   /**
    * Shared by all expression providers: converts operands to double. Null yields NaN; for
    * instance "3.5" gives 3.5, while "abc" raises ExprException.
    */
   private static INumberConverter numberConverter = new INumberConverter() {

      public double convertToNumber(Object object) throws ExprException {
         double result = Double.NaN;
         if (object instanceof Number) {
            result = ((Number)object).doubleValue();
         } else if (object instanceof Value){
            // Values stored as strings are parsed as text; other Value types convert directly.
            if (!Value.isTypeRepresentedAsString(((Value)object).type())) {
               result = ((Value)object).doubleValue();
            } else {
               try {
                  result = Double.parseDouble(object.toString());
               } catch (NumberFormatException e) {
                  throw new ExprException("Value \""+object+"\" cannot be converted to number.");
               }
            }
         } else if (object != null){
            try {
               result = Double.parseDouble(object.toString());
            } catch (NumberFormatException e) {
               throw new ExprException("Value \""+object+"\" cannot be converted to number.");
            }
         }
         return result;
      }
      
   };

   /**
    * A type of the provider.
    */
   private ProviderType type;

   /**
    * A constant string which represents the value to set for the field.
    */
   private String value;
   /**
    * Identifier of the field to get its value.
    */
   private String fieldId;
   /**
    * A string format used to calculate a value for the field.
    */
   private String textFormat;
   /**
    * Expression used to calculate the value for the field.
    */
   private String expression;
   /**
    * Password string used to calculate a value for the field.
    */
   private String password;
   /**
    * Class name of field value provider implementation.
    */
   private String fieldValueProviderClassName;
   /**
    * Optional parameter for field value provider implementation.
    */
   private Object fieldValueProviderParam;
   /**
    * A formatter pool for the fieldValueProviderParam.
    */
   private DefaulterFormatterPool paramFormatterPool;
   /**
    * Advanced parameter for field value provider implementation.
    */
   private XMLData fieldValueProviderAdvancedParam;

   /**
    * The pool of math expressions which can be used in parallel threads.
    */
   private DefaulterMathExpressionPool expressionPool;
   /**
    * The pool of text formatters which can be used in parallel threads.
    */
   private DefaulterFormatterPool textFormatPool;

   /**
    * An exception raised during provider initialization. If set then reinitialization will not be attempted
    * and only this exception will be thrown during processing.
    */
   protected DefaulterException initializationException_;

   /**
    * Instance of custom field value provider.
    * Should be created on first request.
    * @see #getFieldValueProvider()
    */
   private IFieldValueProvider fieldValueProvider;
   /**
    * Instance of configurable custom field value provider.
    * Should be created on first request.
    * @see #getFieldValueProvider()
    */
   private IFieldValueConfigurableProvider configurableFieldValueProvider;


   /**
    * Constructs a new DefaulterValueProvider object.
    */
   private DefaulterValueProvider() {
   }
   
   public static DefaulterValueProvider createValueProvider(String valueToSet) throws DefaulterException {
       DefaulterValueProvider result = new DefaulterValueProvider();
       result.type = ProviderType.VALUE;
       result.value = valueToSet;
       return result;
   }

   public static DefaulterValueProvider createFieldValueProvider(String fieldIdToSet) throws DefaulterException {
       DefaulterValueProvider result = new DefaulterValueProvider();
       result.type = ProviderType.FIELD_VALUE;
       // A field name of only blanks counts as empty and is rejected.
       if (fieldIdToSet == null || fieldIdToSet.trim().length() <= 0) 
           throw DefaulterException.createFieldNameIsEmptyError();
       result.fieldId = fieldIdToSet;
       return result;
   }

    public static DefaulterValueProvider createFormattedValueProvider(String textFormatToSet) throws DefaulterException {
       DefaulterValueProvider result = new DefaulterValueProvider();
       result.type = ProviderType.FORMATTED_VALUE;
       // Only null is rejected here, so an empty format string is allowed and yields an empty
       // formatted value.
       if (textFormatToSet == null) 
           throw DefaulterException.createTextFormatIsEmptyError();
       result.textFormat = textFormatToSet;
       result.textFormatPool = new DefaulterFormatterPool(textFormatToSet);
       return result;
   }

    public static DefaulterValueProvider createExternalValueProvider(String fieldValueProviderClassNameToSet, Object fieldValueProviderParamToSet, XMLData fieldValueProviderAdvancedParamToSet) throws DefaulterException {
        DefaulterValueProvider result = new DefaulterValueProvider();
        result.type = ProviderType.VALUE_BY_PROVIDER;
        if (fieldValueProviderClassNameToSet == null) 
            throw DefaulterException.createValueProviderIsNullError();
        result.fieldValueProviderClassName = fieldValueProviderClassNameToSet;
        result.fieldValueProviderParam = fieldValueProviderParamToSet;
        // Only a non-empty string parameter is treated as a format and filled from field data on
        // each call; other parameter objects are passed unchanged.
        if (fieldValueProviderParamToSet != null && fieldValueProviderParamToSet instanceof String && ((String)fieldValueProviderParamToSet).length() > 0) {
            result.paramFormatterPool = new DefaulterFormatterPool((String)fieldValueProviderParamToSet);
        }
        result.fieldValueProviderAdvancedParam = fieldValueProviderAdvancedParamToSet;
        return result;
    }

    public static DefaulterValueProvider createCalculatedValueProvider(String exprToSet) throws DefaulterException {
       DefaulterValueProvider result = new DefaulterValueProvider();
       result.type = ProviderType.VALUE_BY_EXPR;
       if (exprToSet == null || exprToSet.trim().length() <= 0) 
           throw DefaulterException.createExpressionIsEmptyError();
       result.expression = exprToSet;
       // The expression is compiled into a pool so it can be evaluated from several threads at
       // once.
       result.expressionPool = new DefaulterMathExpressionPool(exprToSet);
       return result;
   }

    public static DefaulterValueProvider createPasswordTextProvider(String passwordToSet) throws DefaulterException {
       DefaulterValueProvider result = new DefaulterValueProvider();
       result.type = ProviderType.PASSWORD_TEXT;
       if (passwordToSet == null || passwordToSet.trim().length() <= 0) 
           throw DefaulterException.createPasswordIsEmptyError();
       result.password = passwordToSet;
       return result;
   }

    /**
    * Returns a type of this provider. One of predefined type identifiers.
    *
    * @return a type of this provider.
    *
    * @see ProviderType
    */
   public ProviderType getType() {
      return type;
   }


   public String getValue() {
      return value;
   }

   public String getFieldId() {
      return fieldId;
   }

   public String getTextFormat() {
      return textFormat;
   }

   public String getExpression() {
      return expression;
   }

   public String getPassword() {
      return password;
   }

   public String getFieldValueProviderClassName() {
       return fieldValueProviderClassName;
   }

   public Object getFieldValueProviderParam() {
       return fieldValueProviderParam;
   }

   public XMLData getFieldValueProviderAdvancedParam() {
       return fieldValueProviderAdvancedParam;
   }

    @Override
   public boolean equals(Object o) {
      if(o == this)
           return true;
      if(o instanceof DefaulterValueProvider) {
         DefaulterValueProvider that = (DefaulterValueProvider)o;
         // Every property is compared; those the kind does not use are null on both sides, so they
         // compare equal.
         return   type.equals(that.type) &&
                  UtilityFunctions.propertiesEqual(value, that.value) &&
                  UtilityFunctions.propertiesEqual(fieldId, that.fieldId) &&
                  UtilityFunctions.propertiesEqual(textFormat, that.textFormat) &&
                  UtilityFunctions.propertiesEqual(expression, that.expression) &&
                  UtilityFunctions.propertiesEqual(password, that.password) &&
                  UtilityFunctions.propertiesEqual(fieldValueProviderClassName, that.fieldValueProviderClassName) &&
                  UtilityFunctions.propertiesEqual(fieldValueProviderParam, that.fieldValueProviderParam) &&
                  UtilityFunctions.propertiesEqual(fieldValueProviderAdvancedParam, that.fieldValueProviderAdvancedParam);
      }
      return false;
   }

    
    /**
     * Returns a readable description of this provider.
     */
    public String toString(IFieldMetaData fieldMetaData, IDefaulterDataProvider dataProvider) {
        String result = null;
        if (ProviderType.VALUE == type) {
            result = "'" + getDescriptionOrValue(fieldMetaData, getValue()) + "'";
        } else if (ProviderType.FIELD_VALUE == type) {
            result = "'" + getFieldId() + "' field value";
        } else if (ProviderType.FORMATTED_VALUE == type) {
            result = "formatted value '" + getTextFormat() + "'";
        } else if (ProviderType.PASSWORD_TEXT == type) {
            // Each character is masked so the password never shows in descriptions; the length is
            // still visible, e.g. "abc" shows as "***".
            result = "password \"" + getPassword().replaceAll(".", "*") + "\"";
         } else if (ProviderType.VALUE_BY_EXPR ==  type) {
            String exprString = getExpression();
            if (dataProvider != null) {
                try {
                    // With field data the expression is rendered with current values; a failure is
                    // logged and the raw expression text is shown instead.
                    MathExpr mathExpr = expressionPool.getReusable(dataProvider);
                    if (mathExpr != null) {
                        exprString = ExprUtils.toString(mathExpr, dataProvider);
                    }
                } catch (DefaulterException e) {
                    GlobalSystem.getLogFacility().error().write(e);
                }
            }
            result = "result of expression '" + exprString + "'";
        } else if (ProviderType.VALUE_BY_PROVIDER ==  type) {
            result = "result provided by '" + getFieldValueProviderClassName() + "'";
        }
        return result;
    }

    public Object getFieldValue(String fieldName, IDefaulterDataProvider dataProvider) throws Exception {
       Object value = null;
       if (type == ProviderType.VALUE) {
          value = this.value;
       } else if (type == ProviderType.FIELD_VALUE) {
          value = dataProvider.getValue(this.fieldId);
       } else if (type == ProviderType.FORMATTED_VALUE) {
          // A formatter is taken from the pool per call so parallel threads each format with their
          // own instance.
          value = textFormatPool.getReusable(dataProvider).format(dataProvider);
       } else if (type == ProviderType.PASSWORD_TEXT) {
          value = password;
       } else if (type == ProviderType.VALUE_BY_PROVIDER) {
          Object fieldValueProvider = getFieldValueProvider();
          if (fieldValueProvider instanceof IFieldValueProvider) {
              Object param = fieldValueProviderParam;
              if (paramFormatterPool != null) {
                 param = paramFormatterPool.getReusable(dataProvider).format(dataProvider);
              }
              // Plain providers receive the parameter on each call; configurable ones got it once
              // at initialization.
              value = ((IFieldValueProvider)fieldValueProvider).getValue(fieldName, dataProvider, param);
          } else {
              value = ((IFieldValueConfigurableProvider)fieldValueProvider).getValue(fieldName, dataProvider);
          }
       } else if (type == ProviderType.VALUE_BY_EXPR) {
          // numeric value type
          value = new Value(Value.typeDouble);
          ((Value)value).setValue(expressionPool.getReusable(dataProvider).evaluate(dataProvider, numberConverter));
       }
       // An unknown kind falls through and yields null.
       return value;
    }
    
    /**
     * Getter of instance of custom field value provider.
     * Creates the field value provider on first request.
     * 
     * @return instance of custom field value provider.
     */
    protected synchronized Object getFieldValueProvider() throws DefaulterException {
       // A failed initialization is remembered, so every later call fails the same way without
       // loading the class again.
       if (initializationException_ != null) {
           throw initializationException_;
       }
       // The provider is created lazily once; the method is synchronized so two threads cannot
       // build or initialize it twice.
       if (fieldValueProvider == null && configurableFieldValueProvider == null) {
          Object provider = UtilityFunctions.instantiateObject(fieldValueProviderClassName);
            if (provider instanceof IFieldValueProvider) {
                fieldValueProvider = (IFieldValueProvider)provider;
            } else if (provider instanceof IFieldValueConfigurableProvider) {
                IFieldValueConfigurableProvider configurable = (IFieldValueConfigurableProvider)provider;
                // Configurable providers get both parameters once, right after creation, and never
                // per call.
                configurable.initialize(fieldValueProviderParam, fieldValueProviderAdvancedParam);
                configurableFieldValueProvider = configurable;
            } else {
                // A class that implements neither interface is a permanent error and is cached for
                // all later calls.
                initializationException_ = DefaulterException.createInvalidValueProviderImplClassError(fieldValueProviderClassName);
                throw initializationException_;
            }
       }
       return fieldValueProvider != null ? (Object)fieldValueProvider : (Object)configurableFieldValueProvider;
    }

   protected void collectFieldsAndValues(Map<Object, Object[]> mapResult) {
       if (ProviderType.VALUE_BY_EXPR ==  type) {
          try {
             // Passing null borrows an expression without field data, used only to read the field
             // names it refers to.
             MathExpr mathExpr = expressionPool.getReusable(null);
             if (mathExpr != null) {
                 String allNestedFields[] = ExprUtils.getFieldNames(mathExpr);
                 if (allNestedFields != null) {
                     for (String nestedFieldId : allNestedFields)
                         mapResult.put(nestedFieldId, null);
                 }
             }
          } catch (DefaulterException e) {
             // Failure to read expression fields is only logged as a warning, so the caller gets a
             // partial map rather than an error.
             GlobalSystem.getLogFacility().warning().write("Failed to get expression fields: "+e);
          }
      }
      if (ProviderType.FIELD_VALUE == type) {
           mapResult.put(fieldId, null);
      }
   }

    /**
     * Runs a dry run of the action using current data from data provider.
     * @param dataProvider provider of data.
     * @throws DefaulterException if fails.
     */
    protected void runDry(IDefaulterHelper dataProvider) throws DefaulterException {
        if (ProviderType.VALUE_BY_PROVIDER == type) {
            // Dry run only proves the custom class can be loaded and initialized; no value is
            // requested.
            getFieldValueProvider();
        }
    }

   /**
    * Gets a description of the given value.
    * The IFieldMetaData.getValueDescription method will be used if available.
    * In other words, result will be the description if one is given
    *   otherwise it will be just "value.toString".
    * @param fieldMetaData meta data of the field, may be null.
    * @param value the value to get its description.
    * @return description of the value. 
    */
   public static String getDescriptionOrValue(IFieldMetaData fieldMetaData, Object value) {
      Object description = (fieldMetaData == null) ? null : fieldMetaData.getValueDescription(value);
      // An empty description is ignored, so the raw value is shown; a null value with no
      // description yields null.
      return (description != null && description.toString().length() != 0) ? description.toString() : (value != null ? value.toString() : null);
   }
}
