package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * General purpose action which sets new value for a field.
 *
 */
public class DefaulterSetValueAction extends AbstractDefaulterSetAction {


   /**
    * A type of this action.
    */
   public static final Object ACTION_TYPE = "Set";

   /**
    * A provider of the value which is used to set a field value.
    */
   private DefaulterValueProvider valueProvider;



   /**
    * Constructs a new DefaulterSetValueAction object for the given fieldName.
    * 
    * @param fieldName name of the field this action is intended for.
    * @param valueProvider a provider of the value.
    * @param ifUndefinedOnly if <CODE>true</CODE> only if field value is not defined currently.
    * @param comment - the comment for this action.
    *
    * @see #getFieldName()
    */
    public DefaulterSetValueAction(String fieldName, DefaulterValueProvider valueProvider, boolean ifUndefinedOnly, String comment) throws DefaulterException
    {
      super(fieldName, ifUndefinedOnly, comment);
      // A null provider is a configuration error found at build time, so performActionImpl and the
      // getters never need a null check on valueProvider.
      if (valueProvider == null)
         throw DefaulterException.createConfigurationError(null, "Value provider is required for "+ACTION_TYPE+" action.");
      this.valueProvider = valueProvider;
   }

   /**
    * Creates a new DefaulterSetValueAction object for the given fieldName with constant string value.
    * 
    * @param fieldName name of the field this action is intended for.
    * @param value a constant string which represents a value for the field.
    * @param ifUndefinedOnly if <CODE>true</CODE> only if field value is not defined currently.
    * @param comment - the comment for this action.
    *
    * @see #getFieldName()
    */
    public static DefaulterSetValueAction createSetValueAction(String fieldName, String value, boolean ifUndefinedOnly, String comment) throws DefaulterException {
      // Each factory below builds the matching provider kind; the provider's own checks run first,
      // so an empty expression or password fails before the action exists.
      return new DefaulterSetValueAction(fieldName, DefaulterValueProvider.createValueProvider(value), ifUndefinedOnly, comment);
   }

   /**
    * Creates a new DefaulterSetValueAction object for the given fieldName with formatted string value.
    * 
    * @param fieldName name of the field this action is intended for.
    * @param textFormat a string format used to calculate a value for the field.
    * @param ifUndefinedOnly if <CODE>true</CODE> only if field value is not defined currently.
    * @param comment - the comment for this action.
    *
    * @see #getFieldName()
    */
    public static DefaulterSetValueAction createSetFormattedValueAction(String fieldName, String textFormat, boolean ifUndefinedOnly, String comment) throws DefaulterException {
      return new DefaulterSetValueAction(fieldName, DefaulterValueProvider.createFormattedValueProvider(textFormat), ifUndefinedOnly, comment);
   }

   /**
    * Creates a new DefaulterSetValueAction which gets value using custom field value provider implementation.
    * 
    * @param fieldName name of the field this action is intended for.
    * @param fieldValueProviderClassName the class name of field value provider implementation.
    * @param fieldValueProviderParam optional parameter which can be used in provider implementation.
    * @param fieldValueProviderAdvancedParam advanced parameter for the field value provider.
    * @param ifUndefinedOnly if <CODE>true</CODE> only if field value is not defined currently.
    * @param comment - the comment for this action.
    *
    * @see #getFieldName()
    */
    public static DefaulterSetValueAction createSetValueByProviderAction(String fieldName, 
                 String fieldValueProviderClassName, Object fieldValueProviderParam, XMLData fieldValueProviderAdvancedParam, boolean ifUndefinedOnly, String comment) throws DefaulterException {
      return new DefaulterSetValueAction(fieldName, 
              DefaulterValueProvider.createExternalValueProvider(fieldValueProviderClassName, fieldValueProviderParam, fieldValueProviderAdvancedParam), ifUndefinedOnly, comment);
   }

   /**
    * Creates a new DefaulterSetValueAction object for the given fieldName with value calculated using given expression.
    * 
    * @param fieldName name of the field this action is intended for.
    * @param expression expression used to calculate the value for the field.
    * @param ifUndefinedOnly if <CODE>true</CODE> only if field value is not defined currently.
    * @param comment - the comment for this action.
    *
    * @see #getFieldName()
    */
    public static DefaulterSetValueAction createSetValueByExprAction(String fieldName, String expression, boolean ifUndefinedOnly, String comment) throws DefaulterException {
      return new DefaulterSetValueAction(fieldName, DefaulterValueProvider.createCalculatedValueProvider(expression), ifUndefinedOnly, comment);
   }

   /**
    * Creates a new DefaulterSetValueAction object for the given fieldName with password text.
    * 
    * @param fieldName name of the field this action is intended for.
    * @param password password used to calculate the value for the field.
    * @param ifUndefinedOnly if <CODE>true</CODE> only if field value is not defined currently.
    * @param comment - the comment for this action.
    *
    * @see #getFieldName()
    */
    public static DefaulterSetValueAction createSetPasswordTextAction(String fieldName, String password, boolean ifUndefinedOnly, String comment) throws DefaulterException {
      return new DefaulterSetValueAction(fieldName, DefaulterValueProvider.createPasswordTextProvider(password), ifUndefinedOnly, comment);
   }

   /**
    * Returns a type of this action. One of predefined type identifiers.
    *
    * @return a type of this action.
    *
    * @see #ACTION_TYPE
    */
   public Object getActionType() {
      return ACTION_TYPE;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.zalrizo.util.defaulting.actions.IDefaulterAction#getPerformerType()
    */
   public String getPerformerType() {
       // The performer type is the provider kind's enum name, for example "VALUE_BY_EXPR".
       return getValueProvider().getType().toString();
   }

   public DefaulterValueProvider getValueProvider() {
      return valueProvider;
   }

   public String getValue() {
      // These getters return null unless the provider was built with the matching kind; for
      // example getExpression is only set for an expression provider.
      return valueProvider.getValue();
   }

   public String getTextFormat() {
      return valueProvider.getTextFormat();
   }

   public String getExpression() {
      return valueProvider.getExpression();
   }

   public String getPassword() {
      return valueProvider.getPassword();
   }

   public String getFieldValueProviderClassName() {
       return valueProvider.getFieldValueProviderClassName();
   }

   public Object getFieldValueProviderParam() {
       return valueProvider.getFieldValueProviderParam();
   }

   public XMLData getFieldValueProviderAdvancedParam() {
       return valueProvider.getFieldValueProviderAdvancedParam();
   }

   @Override
   public boolean equals(Object o) {
      if(o == this)
           return true;
      if(o instanceof DefaulterSetValueAction) {
         DefaulterSetValueAction that = (DefaulterSetValueAction)o;
         // Two set actions are equal only if the inherited field settings match and their
         // providers compare equal property by property.
         return super.equals(o) && UtilityFunctions.propertiesEqual(valueProvider, that.valueProvider);
      }
      return false;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public String toString(IFieldsMetaData fieldsMetaData, IDefaulterHelper dataManager) {
      // Metadata is optional; without it the value is shown raw rather than by its description.
      IFieldMetaData fieldMetaData = (fieldsMetaData != null) ? fieldsMetaData.getFieldMetaDataById(getFieldName()) : null;
      StringBuffer result = new StringBuffer(getNamePrefix());
      if (dataManager != null) {
          // With a data manager the current field value is shown in brackets, e.g. "...[10] to
          // '20'".
          result.append("[").append(dataManager.getValue(getFieldName())).append("]");
      }
      result.append(" to ").append(valueProvider.toString(fieldMetaData, dataManager));
      if (getIfUndefinedOnly()) {
          result.append(" only if it's empty");
      }
      return result.toString();
   }

   /**
    * Performs an action using current data from data provider.
    * @param dataProvider provider of data.
    * @throws Exception if fails.
    */
   @Override
   protected void performActionImpl(IDefaulterHelper dataProvider) throws Exception {
       // Declared outside the try so the error can report the value computed when it is setValue
       // itself that fails; it stays null if computing it failed.
       Object value = null;
       try {
           value = valueProvider.getFieldValue(getFieldName().toString(), dataProvider);
           dataProvider.setValue(getFieldName(), value);
       } catch (Exception e) {
           IFieldsMetaData fieldsMetaData = dataProvider.getFieldsMetaData();
           String fieldType = null;
           if (fieldsMetaData != null) {
               IFieldMetaData fieldMetaData = fieldsMetaData.getFieldMetaDataById(getFieldName());
               if (fieldMetaData != null) {
                   fieldType = Value.convertTypeToString(fieldMetaData.getType());
               }
           }
           // Both computing and storing the value are wrapped into one set-value error carrying
           // the field name, the value and the field type, or "<unknown>" when metadata is
           // missing.
           throw DefaulterException.createSetValueError(e, getFieldName(), value, fieldType != null ? fieldType : "<unknown>");
       }
   }
   
   @Override
   public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider manager) {
      // Only a constant provider can name the value it will set; any other kind maps the target
      // field to null, meaning unknown.
      Map mapResult = new HashMap();
      mapResult.put(getFieldName(), DefaulterValueProvider.ProviderType.VALUE == valueProvider.getType() ? new Object[]{valueProvider.getValue()} : null);
      // Fields read by the provider are added as keys with null values, so the target and its
      // inputs appear together.
      valueProvider.collectFieldsAndValues(mapResult);
      return mapResult;
   }   


   /**
    * Runs a dry run of the action using current data from data provider.
    * @param dataProvider provider of data.
    * @throws DefaulterException if fails.
    */
   @Override
   protected void runDryImpl(IDefaulterHelper dataProvider) throws DefaulterException {
       // The inherited dry-run checks run first; then the provider, which may instantiate a custom
       // provider class.
       super.runDryImpl(dataProvider);
       valueProvider.runDry(dataProvider);
    }   

}
