/*
 * Holds the metadata for one field: identifier, numeric type code, size, sort settings, default
 * value, validation style and an insertion-ordered map from allowed values to their descriptions.
 * Values are either added directly or copied lazily: copyValues(String,String) only records a
 * source, and the value readers call resolvePendingValueCopy first, which finds the source field
 * through MetaDataRegistry and copies its values in. Adding the first value moves the validation
 * style from none to a list style. Generic string-based attribute access works by reflection over
 * public get/set methods, using per-class caches that all instances share.
 */
package com.zalrizo.util;

import com.zalrizo.report.fields.aon.RPTAoNConstants;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.value.Value;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of IEditableFieldMetaData interface.
 */

public class BaseFieldMetaData implements IEditableFieldMetaData, PublicCloneable {

  /**
   * Read by the field initializer of sortByValue, so changing it affects only instances
   * constructed afterwards.
   */
  public static boolean DEFAULT_SORT_BY_VALUE = false;

  /**
   * Positions in the ordered value map: the first added value is the lower bound and the second is
   * the upper bound, so a range field must add its bounds first.
   */
  public static final int LOWER_RANGE_INDEX     = 0;
  public static final int UPPER_RANGE_INDEX     = 1;
  public static final int FIRST_NON_RANGE_INDEX = 2;

  /**
   * Validation style codes tested by the no-argument isOpenNumericFieldWithValidValues; a field
   * qualifies when its style equals any one of them.
   */
  public static final int[] DFLT_OPEN_NUMERIC_VALIDATIONS = { 0, 5, 6, 2, 7, 9 };

  private Object identifier = null;
  private int    type       = 0;
  private int    typeSize   = 0;
  private String description;
  private String className  = null;

  private SortMode sortMode = SortMode.ASCENDING;
  private boolean sortByValue  = DEFAULT_SORT_BY_VALUE;

  /**
   * Keys are the allowed values in insertion order and map to their descriptions; it stays null
   * until addValueInfo first runs, and readers treat null as "no values".
   */
  private OrderedMap<Object, Object> valueMap;

  /**
   * A non-null name means a copy of valid values is still pending; resolvePendingValueCopy clears
   * both fields when it runs.
   */
  private String sourceMetaDataName = null;
  private String sourceFieldId      = null;

  protected int    validationStyle_ = 0;
  private Object   defaultValue;

  private String domainName = null;

  /**
   * When true, a pending copy is refused and logged if the source type is not comparable with this
   * field's type.
   */
  private boolean sourceMetadataTypeCheckingEnabled;

  /**
   * Built on the first qualifying call to getValidValuesArrayAccessInfo and returned unchanged
   * afterwards.
   */
  private IFieldValidValuesArrayAccessInfo validValuesArrayAccessInfo;

  public BaseFieldMetaData() {
  }

  public BaseFieldMetaData( Object identifier ) {
    setIdentifier( identifier );
  }

  /**
   * Goes through setType so that the multi-value string type also sets its default validation
   * style.
   */
  public BaseFieldMetaData( Object identifier, int type ) {
    this( identifier );
    setType( type );
  }

  public boolean isOpenNumericFieldWithValidValues() {
    return isOpenNumericFieldWithValidValues( DFLT_OPEN_NUMERIC_VALIDATIONS );
  }

  /**
   * True only when the field has values, its type is numeric and its validation style appears in
   * validationStyles; indexOfInArray gives a negative result when the style is absent.
   */
  public boolean isOpenNumericFieldWithValidValues( int[] validationStyles ) {
    return hasValues() && Value.isTypeNumeric( type ) &&
           UtilityFunctions.indexOfInArray( validationStyle_, validationStyles ) >= 0;
  }

  /**
   * Uses the identifier's toString, so a non-string identifier still yields a name; null when
   * there is no identifier.
   */
  public String getName() {
    return getIdentifier() != null ? getIdentifier().toString() : null;
  }

  public final Object getIdentifier() {
    return identifier;
  }

  public final int getType() {
    return type;
  }

  public String getDescription() {
    return description;
  }

  public final int getTypeSize() {
    return typeSize;
  }

  public final String getClassName() {
    return className;
  }

  /**
   * @see IFieldMetaData#getValueArray
   */
  public final Object[] getValueArray() {
    // Resolving first lets a pending copy fill the map before it is read; without a map the shared
    // empty array is returned.
    resolvePendingValueCopy();
    return null == valueMap ? EmptyArrays.OBJECT_ARRAY : valueMap.keyArray();
  }

  public final Iterator<Object> getValues() {
    resolvePendingValueCopy();
    return null == valueMap ? EmptyIterator.getInstance() :
           valueMap.keySet().iterator();
  }

  public final Iterator<Object> getValueDescriptions() {
    resolvePendingValueCopy();
    return null == valueMap ? EmptyIterator.getInstance() :
           valueMap.values().iterator();
  }

  public Object getLowerRangeValue() {
    // Yields null when the map has no entries.
    return getValueAt( LOWER_RANGE_INDEX );
  }

  public Object getUpperRangeValue() {
    // With values "10", "20" and "30" added in that order, the upper range value is "20".
    return getValueAt( UPPER_RANGE_INDEX );
  }

  public boolean isOneOfValues( Object value ) {
    resolvePendingValueCopy();
    return null != valueMap && valueMap.containsKey( value );
  }

  public Object getValueDescription( Object value ) {
    resolvePendingValueCopy();
    return null == valueMap ? null : valueMap.get( value );
  }

  public String getDescriptionForValue( String value ) {
    Object ret = getValueDescription( (Object) value );
    return ret != null ? ret.toString() : null;

  }

  public final String getDescriptionForValue( char value ) {
    // The char is turned into a one-character string key, so 'A' looks up the value "A".
    Object ret = getValueDescription( (Object) String.valueOf( value ) );
    return ret != null ? ret.toString() : null;

  }

  /**
   * Reverse lookup by a linear scan in insertion order; when several values share the description,
   * the first added one wins.
   */
  public Object getValueForDescription( Object description ) {
    resolvePendingValueCopy();
    Iterator itr;
    if( null != valueMap ) {
      itr = valueMap.entrySet().iterator();
      while( itr.hasNext() ) {
        Map.Entry entry = (Map.Entry) itr.next();
        if( entry.getValue().equals( description ) ) {
          return entry.getKey();
        }
      }
    }
    return null;
  }

  /**
   * With descriptions "Yes", "Yes" and "No", a call with "Yes" returns 2 after scanning every
   * entry.
   */
  public int getValueCountForDescription( Object description ) {
    resolvePendingValueCopy();
    int resultCount = 0;
    Iterator itr;
    if( null != valueMap ) {
      itr = valueMap.entrySet().iterator();
      while( itr.hasNext() ) {
        Map.Entry entry = (Map.Entry) itr.next();
        if( entry.getValue().equals( description ) ) {
          resultCount++;
        }
      }
    }
    return resultCount;
  }

  public boolean hasValues() {
    // Calling this can trigger the registry lookup of a pending copy, so even a simple emptiness
    // check may log copy errors.
    resolvePendingValueCopy();
    return valueMap != null && !valueMap.isEmpty();
  }

  /**
   * Only the plain list style counts; a field using the multi-value string style returns false
   * even when it has values.
   */
  public boolean hasOnlyAllowedValues() {
    return hasValues() &&
           validationStyle_ == Value.validationValueList;
  }

  /**
   * @see IFieldMetaData#getDefaultValue
   */
  public Object getDefaultValue() {
    return defaultValue;
  }

  /**
   * @see IFieldMetaData#setDefaultValue
   */
  public void setDefaultValue( Object defaultValue ) {
    this.defaultValue = defaultValue;
  }

  /**
   * Set the sort mode.
   *
   * @param sortMode sort mode as SortMode object
   */
  public void setSortMode( SortMode sortMode ) {
    this.sortMode = sortMode;
  }

  /**
   * Set the sort mode.
   *
   * @param sortMode sort mode as string ("asc", "desc" or a SortMode constant name)
   */
  public void setSortMode( String sortMode ) {
    // Matching ignores case, so "DESC" gives DESCENDING; any other string is upper-cased and
    // passed to SortMode.valueOf, so "ascending" gives ASCENDING.
    if ("asc".equalsIgnoreCase(sortMode)){
      setSortMode(SortMode.ASCENDING);
    } else if ("desc".equalsIgnoreCase(sortMode)){
      setSortMode(SortMode.DESCENDING);
    } else {
      setSortMode(SortMode.valueOf(sortMode.toUpperCase()));
    }
  }

  /**
   * Get sort mode
   *
   * @return the sort mode.
   */
  public SortMode getSortMode() {
   return sortMode;
  }

  public void setSortByValue( String sortByValue ) {
    // Boolean.parseBoolean yields true only for "true" in any case; null or any other text gives
    // false.
    this.sortByValue = Boolean.parseBoolean( sortByValue );
  }

  public boolean getSortByValue() {
    return sortByValue;
  }

  public final int getValidation() {
    return validationStyle_;
  }

  /**
   * Builds "get" plus the capitalised name and scans every public method, inherited ones included;
   * unlike getAttributeNames it needs no matching setter and ignores parameter lists, and an empty
   * name fails at charAt(0).
   */
  public boolean isAttributeValid( String attributeName ) {
    Method[] methods = getClass().getMethods();
    String methodName = getterPrefix +
                        Character.toUpperCase( attributeName.charAt( 0 ) ) +
                        attributeName.substring( 1 );
    for( int i = 0; i < methods.length; i++ ) {
      if( methods[i].getName().equals( methodName ) ) {
        return true;
      }
    }
    return false;
  }

  public String[] getAttributeNames() {
    String[] ret;
    // The lock on the shared cache makes the check and the insert one step; each runtime class
    // gets its own entry, and every caller receives the same cached array.
    synchronized( attributeNamesCache ) {
      ret = attributeNamesCache.get( getClass() );
      if( ret == null ) {
        ret = createAttributeNames( getClass() );
        attributeNamesCache.put( getClass(), ret );
      }
    }
    return ret;
  }

  public final Object getAttribute( String attributeName ) {
    // Goes through the reflective getter cache; the "type" attribute comes back as a type name
    // rather than an int.
    return getAttributeValue( this, attributeName );
  }

  /**
   * Empty hook that subclasses may override.
   */
  public void initialize() throws Exception {}

  public void setIdentifier( String identifier ) {
    setIdentifier((Object) identifier);
  }

  public void setName( String name ) {
      setIdentifier( name );
  }

  /**
   * @see IFieldMetaData#setIdentifier
   */
  public void setIdentifier(Object identifier) {
    this.identifier = identifier;
  }

  /**
   * @see IFieldMetaData#getType
   */
  public void setType( int type ) {
    this.type = type;
    // a field of type 23 without a validation style defaults to validation style 8
    if (this.type == Value.typeMultipleValueString && this.validationStyle_ == Value.validationNone){
        setValidation(Value.validationMultipleValueString);
    }
  }

  /**
   * String overloads such as this one are what setAttribute reaches, because it only looks up
   * setters taking a single String; an unknown type name is rejected by parseType.
   */
  public void setType( String typeName ) {
    setType( parseType( typeName ) );
  }


  /**
   * Set the flag to indicate whether type checking is enabled for source fields in other metadata.
   *
   * @param enabled - true if source metadata type checking is enabled, otherwise it is not.
   */
  public void setSourceMetadataTypeCheckingEnabled(boolean enabled) {
    this.sourceMetadataTypeCheckingEnabled = enabled;
  }

  public final void setTypeSize( int typeSize ) {
    this.typeSize = typeSize;
  }

  public final void setTypeSize( String typeSize ) {
    // Text that is not an integer raises NumberFormatException from Integer.parseInt.
    setTypeSize( Integer.parseInt( typeSize ) );
  }

  /**
   * @see IFieldMetaData#getDescription
   */
  public void setDescription(String description) {
    this.description = description;
  }

  public final void setClassName( String className ) {
    this.className = className;
  }

  public final void setValidation( int validationStyle ) {
    validationStyle_ = validationStyle;
  }

  public final void setValidation( String validation ) {
    // Value.convertValidationStyle maps the text to the int code stored in validationStyle_.
    setValidation( Value.convertValidationStyle( validation ) );
  }

  public void setDomainName( String domainName ) {
    this.domainName = domainName;
  }

  public String getDomainName() {
    return this.domainName;
  }

  public void removeAllValueInfos() {
    // Resolving before clearing stops a pending copy from adding the source values back on a later
    // read.
    resolvePendingValueCopy();
    if( null != valueMap ) {
      valueMap.clear();
    }
    // Only the two value-list styles are reset, so a field with no values is never left with a
    // list validation; other styles are kept.
    if( validationStyle_ == Value.validationValueList ||
        validationStyle_ == Value.validationMultipleValueString ) {
      validationStyle_ = Value.validationNone;
    }
  }

  public final void removeValueInfo( Object value ) {
    // Resolved first for the same reason as removeAllValueInfos: a later copy would otherwise
    // bring the removed value back.
    resolvePendingValueCopy();
    if( null != valueMap ) {
      valueMap.remove( value );
    }
  }

  /**
   * @param value
   * @param description
   *
   * @see IFieldMetaData#getValueDescription
   */
  public void addValueInfo( Object value, Object description ) {
    // The map is created with an initial capacity of 5 on the first value.
    if( null == valueMap ) {
      valueMap = new OrderedMap<Object, Object>( 5 );
    }
    valueMap.put( value, description );
    // The style is promoted only while it is still none. If values are added before setType(23),
    // the list style is chosen and setType no longer switches to the multi-value style, because
    // the style is then no longer none.
    if( validationStyle_ == Value.validationNone ) {
      validationStyle_ = type == Value.typeMultipleValueString ?
          Value.validationMultipleValueString :
          Value.validationValueList;
    }
  }

  /**
   * Reads through the source's public methods, which resolve the source's own pending copy;
   * existing values here are kept and each copied key is put into the map.
   */
  public final void copyValues( IFieldMetaData source ) {
    if( source.hasValues() ) {
      Object[] valueArray = source.getValueArray();
      for( int i = 0; i < valueArray.length; i++ ) {
        addValueInfo( valueArray[i],
                      source.getValueDescription( valueArray[i] ) );
      }
    }
  }

  public void copyValues( String metaDataName, String fieldId ) {
    // Nothing is looked up yet; the source is found on the first value read, so it can be
    // registered later. A null fieldId means the source field has this field's identifier.
    sourceMetaDataName = metaDataName;
    sourceFieldId = fieldId;
  }

  public final void setAttribute( String attributeName, Object value ){
    setAttributeValue( this, attributeName, value );
  }

  public IFieldValidValuesArrayAccessInfo getValidValuesArrayAccessInfo() {
    // Built only for fields limited to allowed values or of the boolean type; otherwise null is
    // returned.
    if( validValuesArrayAccessInfo == null &&
        (hasOnlyAllowedValues() || type == Value.typeBoolean) ) {
      validValuesArrayAccessInfo = createValidValuesArrayAccessInfo();
    }
    return validValuesArrayAccessInfo;
  }

  private IFieldValidValuesArrayAccessInfo createValidValuesArrayAccessInfo(){
    IFieldValidValuesArrayAccessInfo ret;
    int t = getType();
    if( Value.isTypeRepresentedAsInt( t ) ||
        Value.isTypeRepresentedAsChar( t ) ) {
      // Type code 11 gets the boolean access info without reading the value map.
      if( t == 11 ){
          return new FieldValidValuesArrayAccessInfos.BooleanValidValuesArrayAccessInfo();
      }
      // Int-represented keys are parsed with Integer.parseInt; char-represented keys use the code
      // of their first character, so keys "A" and "C" give 65 and 67.
      double[] vals = new double[valueMap.size()];
      int min = Integer.MAX_VALUE;
      int max = Integer.MIN_VALUE;
      for( int i = 0; i < valueMap.size(); i++ ) {
        String val = valueMap.getKey(i).toString();
        int intVal = Value.isTypeRepresentedAsInt( t ) ?
                     Integer.parseInt( val ) :
                     val.charAt( 0 );
        vals[i] = intVal;

        if(intVal < min){
          min = intVal;
        }
        if(intVal > max){
          max = intVal;
        }
      }

      // With keys 3, 5 and 9 the span is 9 - 3 + 1 = 7; if the threshold is at least 7 the min-max
      // range form is used, otherwise the explicit array of values.
      if(max - min + 1 <= RPTAoNConstants.getArrayCounterThreshold()){
        ret = new FieldValidValuesArrayAccessInfos.IntRangeValidValuesArrayAccessInfo( min, max );
      } else{
        ret = new FieldValidValuesArrayAccessInfos.IntValidValuesArrayAccessInfo( vals );
      }
    } else if(Value.isTypeRepresentedAsString( t )){
      // String types pass the keys together with the marker from getMultiValue, which subclasses
      // can override.
      ret = new FieldValidValuesArrayAccessInfos.StringValidValuesArrayAccessInfo( getValueArray(),
                                                                                   getMultiValue() );
    } else if( Value.isTypeRepresentedAsLong( t ) ||
               Value.isCalendarRepresentation( t )) {
      // Long and calendar keys are parsed with Long.parseLong and stored in a double array.
      double[] vals = new double[valueMap.size()];
      for( int i = 0; i < valueMap.size(); i++ ) {
        String val = valueMap.getKey(i).toString();
        vals[i] = Long.parseLong( val );
      }
      ret = new FieldValidValuesArrayAccessInfos.LongValidValuesArrayAccessInfo( vals );
    }  else {
      // Any other type parses its keys as doubles; a key that is not numeric raises
      // NumberFormatException.
      double[] vals = new double[valueMap.size()];
      for( int i = 0; i < valueMap.size(); i++ ) {
        String val = valueMap.getKey(i).toString();
        vals[i] = Double.parseDouble( val );
      }
      ret = new FieldValidValuesArrayAccessInfos.DoubleValidValuesArrayAccessInfo( vals );
    }
    return ret;
  }

  /**
   * It is a cached set of attribute names for specific class.
   */
  private static Map<Class<?>,String[]> attributeNamesCache = new HashMap<Class<?>,String[]>();

  /**
   * This method returns a list of attribute names for the specified class.
   * The list of attributes is evaluated on the base of metadata class methods.
   * From all the getter/setter methods defined by an object's class we choose
   * only those which names start with "get"/"set" and have no parameters for getter
   * and one parameter of the type <code>String</code> for setter. Attribute names are
   * calculated by cutting 3 characters ("get"/"set") from the method's name and by making
   * the first letter lower case if possible.
   * All attribute names then are compared for the both getter and setter sets and final result
   * is build with only common elements.
   *
   * @param clazz - class for which set of attribute names has to be generated.
   * @return String array with attribute names.
   */
  protected static String[] createAttributeNames( Class<?> clazz ){
    List<String> setters = new ArrayList<String>();
    List<String> getters = new ArrayList<String>();
    Method[] methods = clazz.getMethods();
    for( int i = 0; i < methods.length; i++ ){
      String name = methods[i].getName();
      Class<?>[] parameters = methods[i].getParameterTypes();
      // A setter qualifies only with exactly one String parameter and a getter only with none; the
      // length checks leave out the bare names "set" and "get".
      if( name.startsWith( setterPrefix ) &&
          name.length() > setterPrefix.length() &&
          Arrays.equals( stringParameterTypes, parameters ) ){
        setters.add( name.substring( setterPrefix.length() ) );
      } else if( name.startsWith( getterPrefix ) &&
                 name.length() > getterPrefix.length() &&
                 Arrays.equals( noParameterTypes, parameters ) ){
        getters.add( name.substring( getterPrefix.length() ) );
      }
    }

    // Only names with both accessors survive: getType() and setType(String) give "Type", while
    // getValueArray has no setter and is dropped.
    Object[] temp = UtilityFunctions.findIntersectionOfArrays( setters.toArray(), getters.toArray() );
    String[] ret = new String[temp.length];
    for( int i = 0; i < ret.length; i++ ){
      String name = temp[i].toString();
      // Only the first letter is lowered, so "ClassName" becomes "className" and "TypeSize"
      // becomes "typeSize".
      char   lowerCaseFirstLetter = Character.toLowerCase( name.charAt( 0 ) );
      String lowerCaseName = lowerCaseFirstLetter +
                             (name.length() > 1 ? name.substring( 1 ) : "");
      ret[i] = lowerCaseName;
    }
    return ret;
  }

  private static int parseType( String typeName ) {
    // Unknown names are rejected before conversion, so convertType only sees supported names.
    if( !Value.isTypeSupported( typeName ) ) {
      throw new IllegalArgumentException( "Type \"" + typeName + "\" is unknown" );
    }
    return Value.convertType( typeName );
  }

  /**
   * Capitalises the first letter, so ("get", "typeSize") gives "getTypeSize"; null or empty names
   * are rejected.
   */
  private static String buildAccessorName( String prefix, String property ) {
    if( property == null || property.length() == 0 ) {
      throw new IllegalArgumentException( "Attribute name cannot be null or empty" );
    }
    return prefix + Character.toUpperCase( property.charAt( 0 ) ) +
           (property.length() > 1 ? property.substring( 1 ) : "");
  }

  private static final Class<?>[] noParameterTypes = new Class[0];
  private static final Class<?>[] stringParameterTypes = new Class[]{ String.class };
  private static final String setterPrefix = "set";
  private static final String getterPrefix = "get";
  /**
   * Keyed by runtime class, then by attribute name, holding the resolved getter or setter Method.
   */
  private static Map<Class<?>,Map<String,Method>> getMethodCache = new HashMap<Class<?>,Map<String,Method>>();
  private static Map<Class<?>,Map<String,Method>> setMethodCache = new HashMap<Class<?>,Map<String,Method>>();

  private static Object getAttributeValue( IFieldMetaData metaData,
                                           String attributeName ) {
    Object     ret = null;
    Map<String,Method> perAttributeCache;
    // The outer lock covers only finding or creating the per-class map; lookups then lock that
    // inner map, so classes don't contend with each other.
    synchronized( getMethodCache ) {
      perAttributeCache = getMethodCache.get( metaData.getClass() );
      if( perAttributeCache == null ) {
        perAttributeCache = new HashMap<String,Method>();
        getMethodCache.put( metaData.getClass(), perAttributeCache );
      }
    }
    Method getMethod;
    synchronized( perAttributeCache ) {
      getMethod         = perAttributeCache.get( attributeName );
      if( getMethod == null ) {
        try{
          // Class.getMethod finds public methods only, inherited ones included; a missing getter
          // becomes an IllegalArgumentException that names the attribute and class.
          getMethod = metaData.getClass().getMethod( buildAccessorName( getterPrefix, attributeName ), noParameterTypes );
          perAttributeCache.put( attributeName, getMethod );
        }catch( NoSuchMethodException e ) {
          throw new IllegalArgumentException( "Attribute " + attributeName + " is not found in field metadata " + metaData.getClass().getName() );
        }
      }
    }
    if( getMethod != null ) {
      try{
        ret = getMethod.invoke( metaData );
        // The int type code is turned into its name, so the value can go back through setAttribute
        // into setType(String).
        if( "type".equals( attributeName ) && ret instanceof Integer ) {
          ret = Value.convertTypeToString((Integer) ret);
        }
      }catch( Exception e ) {
        // An exception thrown by the invocation is logged and the method returns null instead of
        // throwing.
        GlobalSystem.getLogFacility().error().write( e );
      }
    }
    return ret;
  }

  private static void setAttributeValue( IFieldMetaData metaData,
                                         String attributeName,
                                         Object value ) {
    Map<String,Method> perAttributeCache;
    synchronized( setMethodCache ) {
      perAttributeCache = setMethodCache.get( metaData.getClass() );
      if( perAttributeCache == null ) {
        perAttributeCache = new HashMap<String,Method>();
        setMethodCache.put( metaData.getClass(), perAttributeCache );
      }
    }
    Method setMethod;
    synchronized( perAttributeCache ) {
      setMethod         = perAttributeCache.get( attributeName );
      if( setMethod == null ) {
        try{
          // Only setters taking one String are found, so an attribute whose setter takes another
          // type is reported as not found.
          setMethod = metaData.getClass().getMethod( buildAccessorName( setterPrefix, attributeName ), stringParameterTypes );
          perAttributeCache.put( attributeName, setMethod );
        }catch( NoSuchMethodException e ) {
          throw new IllegalArgumentException( "Attribute " + attributeName + " is not found in field metadata " + metaData.getClass().getName() );
        }
      }
    }
    if( setMethod != null ) {
      try{
        // The value is passed as its toString, so an Integer 12 for "typeSize" arrives as "12" and
        // is parsed by setTypeSize(String); null is passed unchanged.
        setMethod.invoke( metaData, value != null ? value.toString() : null  );
      }catch( Exception e ) {
        GlobalSystem.getLogFacility().error().write( e );
      }
    }
  }

  private Object getValueAt( int index ) {
    resolvePendingValueCopy();
    // An index at or beyond the number of values yields null, as does a missing map.
    return null != valueMap && valueMap.size() > index ?
      valueMap.getKey( index ) :
      null;
  }

  /**
   * Performs at most one lazy copy of valid values from a field in another registered metadata;
   * each failure is logged and the field keeps whatever values it already had.
   */
  private void resolvePendingValueCopy() {
    if( sourceMetaDataName != null ) {
      String metaDataName = sourceMetaDataName;
      // Without an explicit field id the source is the field with this field's own identifier.
      Object sourceId = sourceFieldId != null ?
        sourceFieldId : getIdentifier();
      // Both fields are cleared before the lookup, so a failed lookup is not retried, and a read
      // of this field during the copy, such as when the source is this same field, finds no
      // pending work and doesn't recurse.
      sourceFieldId = null;
      sourceMetaDataName = null;
      IMetaData metaData = MetaDataRegistry.getInstance().getMetaData( metaDataName );
      if( metaData != null ) {
        IFieldsMetaData fieldsMetaData = metaData.getFieldsMetaData();
        if( fieldsMetaData != null ) {
          IFieldMetaData sourceMetaData = fieldsMetaData.getFieldMetaDataById( sourceId );
          if( sourceMetaData != null ) {
            // The type check runs only when enabled; otherwise the values are copied whatever the
            // two types are.
            if( sourceMetadataTypeCheckingEnabled &&
                !Value.isTypesComparable( sourceMetaData.getType(), getType() ) ) {
              GlobalSystem.getLogFacility().error().write( "Unable to copy valid values for field \"" +
                                                     getIdentifier() + "\", source field \"" +
                                                     sourceMetaData.getIdentifier() +
                                                     "\" in metadata with name \"" + metaDataName +
                                                     "\" has incomparable type." );
            } else{
              copyValues( sourceMetaData );
            }
          } else {
            GlobalSystem.getLogFacility().error().write( "Unable to copy valid values for field \"" +
                                                   getIdentifier() + "\", " +
                                                   "source field \"" + sourceId +
                                                   "\" is not found in metadata " +
                                                   "with name \"" + metaDataName +
                                                   "\"." );
          }
        } else {
          GlobalSystem.getLogFacility().error().write( "Unable to copy valid values for field \"" +
                                                 getIdentifier() + "\", " +
                                                 "fields metadata is not found in source " +
                                                 "metadata with name \"" + metaDataName +
                                                 "\"." );
        }
      } else {
        GlobalSystem.getLogFacility().error().write( "Unable to copy valid values for field \"" +
                                               getIdentifier() + "\", " +
                                               "source fields metadata with name \"" +
                                               metaDataName +"\" is not found." );
      }
    }
  }

  /**
   * Marker handed to the string access info; subclasses may supply another.
   */
  protected String getMultiValue() {
    return RPTAoNConstants.getMultiStringValue();
  }

  public boolean equals( Object o ) {
    if( this == o ) {
      return true;
    } else if( !getClass().isInstance( o ) ) {
      return false;
    }

    BaseFieldMetaData state = (BaseFieldMetaData) o;

    // domainName, the type-checking flag and the cached access info are not compared, and a
    // pending copy is compared by its source name and field id rather than by copied values.
    return   UtilityFunctions.propertiesEqual( className, state.className ) &&
             UtilityFunctions.propertiesEqual( identifier, state.identifier ) &&
             type == state.type &&
             validationStyle_ == state.validationStyle_ &&
             UtilityFunctions.propertiesEqual( valueMap, state.valueMap ) &&
             UtilityFunctions.propertiesEqual( defaultValue, state.defaultValue ) &&
             UtilityFunctions.propertiesEqual( sourceMetaDataName,state.sourceMetaDataName ) &&
             UtilityFunctions.propertiesEqual( sourceFieldId, state.sourceFieldId ) &&
             typeSize == state.typeSize &&
             sortMode == state.sortMode &&
             sortByValue == state.sortByValue &&
             UtilityFunctions.propertiesEqual( description, state.description );
  }

  public Object clone() {
    BaseFieldMetaData cloneObj = null;
    try{
      // Object.clone copies the fields shallowly, so all references except the value map remain
      // shared with the original.
      cloneObj = (BaseFieldMetaData)super.clone();
    }catch( CloneNotSupportedException e ) {
      // The checked exception is rethrown as an InternalError that keeps the original exception as
      // its cause.
      throw (InternalError)
          new InternalError( e.getMessage() ).initCause( e );
    }
    //clone field value collections
    if(this.valueMap != null){
        // The map is cloned so that adding or removing values on the copy leaves the original's
        // values unchanged.
        cloneObj.valueMap = (OrderedMap<Object, Object>) this.valueMap.clone();
    }
    return cloneObj;
  }
}
