/*
 * Reads scenario action parameters from a name-to-value map, either through typed getters or
 * through map, which fills an object's public fields. The getters fetch through getValueOrDefault,
 * which checks the stored value's class via castValue, and most numeric getters then parse text.
 * map consumes each parameter it assigns from the shared map and then rejects the first leftover
 * or copies all leftovers into the action values, so the map's contents change across calls.
 */
package com.zalrizo.util.test.scenario;

import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLAttributesMapper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ScenarioActionParameters implements IScenarioActionParameters
{
  Map<String, Object> parameters_;

  @SuppressWarnings("unchecked")
  public ScenarioActionParameters(Map<String, ?> parameters)
  {
    // The caller's map is kept, not copied, so the removals made by map show up in it, and an
    // unmodifiable map makes map throw UnsupportedOperationException once a field matches.
    parameters_ = (Map<String, Object>) parameters;
  }

  public Map<String, Object> getParameters()
  {
    return parameters_;
  }
  
  @Nullable
  private <T> T getValueOrDefault(@Nonnull String name, @Nonnull Class<T> expectedClass, @Nullable T defaultValue) throws InvalidActionParameterException
  {
    // An absent key and a key stored with null both yield defaultValue.
    Object value = parameters_.get(name);
    return value != null ? castValue( name, expectedClass, value ) : defaultValue;
  } 
  
  @Nonnull
  private <T> T getRequiredValue(@Nonnull String name, @Nonnull Class<T> expectedClass) throws InvalidActionParameterException
  {
    T result = getValueOrDefault( name, expectedClass, null );
    // A missing value raises the one-argument exception, e.g. "Parameter 'timeout' is not
    // defined".
    if (result == null)
      throw new InvalidActionParameterException( name );
    return result;
  }

  @Nonnull
  private static <T> T castValue(@Nonnull String name, @Nonnull Class<T> expectedClass, @Nonnull Object value) throws InvalidActionParameterException {
    // A value of another class is rejected rather than converted; a List where String is expected
    // reports java.lang.String against the list's class.
    if ( expectedClass.isInstance( value ) )
      return expectedClass.cast( value );
    else
      throw new InvalidActionParameterException( name, expectedClass.getName(), value.getClass().getName() );
  }
  
  @Override
  public String getStringValue(@Nonnull String name) throws InvalidActionParameterException
  {
    return getRequiredValue( name, String.class );
  }

  @Override
  public String getStringValue(@Nonnull String name, String defaultValue) throws InvalidActionParameterException
  {
    return getValueOrDefault( name, String.class, defaultValue );
  }

  @Override
  public String[] getStringArrayValue(@Nonnull String name) throws InvalidActionParameterException
  {
    String[] result = getStringArrayValue( name, null );
    if (result == null)
      throw new InvalidActionParameterException( name );
    return result;
  }
  
  @Override
  public String[] getStringArrayValue(@Nonnull String name, String[] defaultValue) throws InvalidActionParameterException
  {
    // Only String values are accepted here; a List stored under the name fails the class check.
    String result = getValueOrDefault( name, String.class, null );
    if ( result == null )
    {
      // Falls back to the other spelling: "hosts" also tries "host", and "host" also tries
      // "hosts"; host="a,b" gives {"a", "b"}.
      if ( name.endsWith( "s" ) )
        result = getValueOrDefault( name.substring( 0, name.length() - 1 ), String.class, null );
      else
        result = getValueOrDefault( name + "s", String.class, null );
    }
    
    return result == null ? defaultValue : result.split( "," );
  }
  
  @Override
  public int getIntegerValue(@Nonnull String name) throws InvalidActionParameterException
  {
    // Integers must be stored as text; "abc" makes Integer.parseInt throw NumberFormatException,
    // which is unchecked and not wrapped.
    return Integer.parseInt( getRequiredValue( name, String.class ) );
  }

  @Override
  public int getIntegerValue(@Nonnull String name, int defaultValue) throws InvalidActionParameterException
  {
    String result = getValueOrDefault( name, String.class, null );
    return result == null ? defaultValue : Integer.parseInt( result );
  }

  @Override
  public boolean getBooleanValue(@Nonnull String name, boolean defaultValue) throws InvalidActionParameterException
  {
    String result = getValueOrDefault( name, String.class, null );
    // Any text other than "true", ignoring case, yields false.
    return result == null ? defaultValue : Boolean.parseBoolean( result );
  }
  
  @Override
  public long getLongValue(@Nonnull String name) throws InvalidActionParameterException
  {
    return Long.parseLong( getRequiredValue( name, String.class ) );
  }

  @Override
  public long getLongValue(@Nonnull String name, long defaultValue) throws InvalidActionParameterException
  {
    String result = getValueOrDefault( name, String.class, null );
    return result == null ? defaultValue : Long.parseLong( result );
  }

  @Override
  public long[] getLongArrayValue(@Nonnull String name) throws InvalidActionParameterException
  {
    return UtilityFunctions.toLongArray( getStringArrayValue( name ) );
  }

  @Override
  public long getTimeValue(@Nonnull String name, long defaultValue) throws InvalidActionParameterException
  {
    String result = getStringValue( name, null );
    // The default is returned as given and does not pass through TimeUnitUtil the way a stored
    // value does.
    if ( result == null )
      return defaultValue;
    return TimeUnitUtil.valueWithDefaultUnit( result, TimeUnit.MILLISECONDS, TimeUnit.SECONDS );
  }

  @Override
  public long getTimeValue(@Nonnull String name) throws InvalidActionParameterException
  {
    return TimeUnitUtil.valueWithDefaultUnit( getStringValue( name ), TimeUnit.MILLISECONDS, TimeUnit.SECONDS );
  }

  @Override
  public Map getMapValue(@Nonnull String name) throws InvalidActionParameterException
  {
    return getRequiredValue( name, Map.class );
  }

  @Override
  public Map getMapValue(@Nonnull String name, Map defaultValue) throws InvalidActionParameterException
  {
    return getValueOrDefault( name, Map.class, defaultValue );
  }

  @Override
  public List getListValue(@Nonnull String name) throws InvalidActionParameterException
  {
    return getRequiredValue( name, List.class );
  }

  @Override
  public List getListValue(@Nonnull String name, List defaultValue) throws InvalidActionParameterException
  {
    return getValueOrDefault( name, List.class, defaultValue );
  }

  @Override
  public FieldsContainer getFieldsContainer(@Nonnull String name, IFieldsMetaData metaData, FieldsContainer defaultValue ) throws InvalidActionParameterException
  {
    // Parsing is attempted only when the named text value exists; otherwise defaultValue is
    // returned untouched.
    final String txtRepresentation = getStringValue( name, null );
    return txtRepresentation == null ? defaultValue : parseFieldsContainer( txtRepresentation, metaData );
  }

  @Override
  public <T> T map(T target) throws InvalidActionParameterException {
    return map(target, null);
  }

  @Override
  public <T> T map(T object, IScenarioActionValues scenarioActionValues) throws InvalidActionParameterException {

      Class<?> declaringClass = object.getClass();
      // getFields includes inherited public fields; static ones are skipped so only instance
      // fields are filled.
      for (Field field : declaringClass.getFields()) {
          if ((( field.getModifiers() & Modifier.PUBLIC ) == 0) || ( field.getModifiers() & Modifier.STATIC ) != 0)
              continue;

          String fieldName = field.getName();
          boolean isArray = field.getType().isArray();
          Object fieldValue = parameters_.get( fieldName );
          // array fields may also be given under the singular or plural form of their name
          if( fieldValue == null && isArray ) {
              // Only array fields get this fallback, e.g. field "hosts" also accepts parameter
              // "host", and that name is the one removed below.
              fieldName = fieldName.endsWith( "s" ) ? fieldName.substring( 0, fieldName.length() - 1 ) : fieldName + "s";
              fieldValue = parameters_.get( fieldName );
          }
          if( fieldValue != null ) {
              // Removing consumed parameters leaves only unrecognized ones for the leftover check,
              // so a second map call on the same instance sees fewer entries.
              parameters_.remove( fieldName );
              if (fieldValue instanceof String) {
                  XMLAttributesMapper.setFieldValue(object, field, (String)fieldValue);
              } else if(fieldValue instanceof List) {
                  if (isArray) {
                      setArrayField( object, field, (List)fieldValue );
                  } else {
                      // A List value for a non-array field fails here, and any other non-String
                      // value, such as a Map, fails in the next branch.
                      throw new InvalidActionParameterException( fieldName, "Has non-array type for list value"  );
                  }
              } else {
                  throw new InvalidActionParameterException(fieldName, "Unrecognized field type " + fieldValue.getClass().getName());
              }
          } else if(field.getAnnotation( XMLAttributesMapper.Required.class ) != null) {
              // A missing optional field keeps whatever value the target already had; only fields
              // marked Required fail.
              throw new InvalidActionParameterException( fieldName );
          }
      }
      //  Ensure there are no more unrecognized parameters not mapped to object fields
      if(!parameters_.isEmpty()) {
          // Without action values, only the first leftover in the map's iteration order is
          // reported; with them, all leftovers go into its fields_ map, which needs the concrete
          // ScenarioActionValues class or a ClassCastException follows.
          if(scenarioActionValues == null) {
            Map.Entry<String, Object> nextEntry = parameters_.entrySet().iterator().next();
            throw new InvalidActionParameterException(nextEntry.getKey(), nextEntry.getValue());
          } else {
            //  copy all remained parameters to action values
            ((ScenarioActionValues)scenarioActionValues).fields_.putAll((Map<? extends String, ? extends String>) (Map) parameters_);
          }
      }
      return object;
  }

  private static void setArrayField( Object object, Field field, List listField ) throws InvalidActionParameterException {
      try {
          // A public final field makes field.set throw IllegalAccessException, which is rethrown
          // unchecked.
          field.set( object, createArray( field.getType().getComponentType(), listField) );
      } catch (IllegalAccessException e) {
          throw new RuntimeException( e );
      }
  }

  private static Object createArray( Class dataType, List listValues ) throws InvalidActionParameterException {
      Object result = Array.newInstance( dataType, listValues.size() );
      for(int i = 0; i < listValues.size(); i++)
          Array.set(result, i, XMLAttributesMapper.toObject( dataType, String.valueOf( listValues.get( i ) ) ));
      return result;
  }

  @Override
  public String toString() {
      // After map this shows only the parameters that were not consumed.
      return parameters_.toString();
  }


  private static FieldsContainer parseFieldsContainer(String s, IFieldsMetaData metaData) {
    final String fieldNamesDelim = "|";
    final String nameValueDelim = "=";
    FieldsContainer fieldsContainer = new FieldsContainer();
    if (s != null && s.length() > 0) {
      final String[] items = UtilityFunctions.getTokensWithFullDelimeter(s, fieldNamesDelim, false, true);
      for (String item : items) {
        // Items without '=' are skipped, and only the first '=' splits, so "k=v=w" gives id "k"
        // and text "v=w".
        final int equalsSignPosition = item.indexOf(nameValueDelim);
        if (equalsSignPosition == -1)
          continue;

        String fieldId = item.substring(0, equalsSignPosition);

        // Fields unknown to the metadata, or every field when metaData is null, keep their raw
        // text and use the fallback type.
        IFieldMetaData md = metaData != null ? metaData.getFieldMetaDataById(fieldId) : null;

        String txtValue = item.substring( equalsSignPosition + nameValueDelim.length() );
        final Value parsedValue;
        // fields without metadata use value type 3
        final int fieldType = md != null ? md.getType() : 3;
        if(md != null)
          parsedValue = StringConvertUtilityFunctions.convertToValue( txtValue, md );
        else
          parsedValue = null;

        // String-typed fields are stored as text and all others as doubles via Value.doubleValue;
        // a Value is built from the raw text when no metadata parsed it.
        if(Value.isTypeRepresentedAsString( fieldType )) {
          String value;
          if(parsedValue != null)
            value = parsedValue.stringValue();
          else
            value = txtValue;

          fieldsContainer.setFieldValue( fieldId, value );
        }
        else {
          Value v;
          if (parsedValue != null)
            v = parsedValue;
          else
            v = new Value( txtValue, fieldType );
          fieldsContainer.setFieldValue( fieldId, v.doubleValue() );
        }
      }
    }
    return fieldsContainer;
  }
}
