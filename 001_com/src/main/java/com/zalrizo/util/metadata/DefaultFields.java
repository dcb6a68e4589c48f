package com.zalrizo.util.metadata;

import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Special metadata with defaults for all basic types. Doesn't allow any settings modification.
 */
public class DefaultFields {
  
  /**
   * Insertion order is kept, so getDefaultFieldNames() returns names in the order the static block
   * registers them, with DEFAULT_FIELD_NAME first.
   */
  private static Map<Object,IFieldMetaData> defaultsByIdentifier = new LinkedHashMap<Object,IFieldMetaData>();
  
  /** Designation of default metadata.
   */
  public static final String DEFAULT_FIELD_NAME          = "Defaults";  
  static final String DEFAULT_STRING_FIELD_NAME          = "Defaults for string type";
  static final String DEFAULT_CHAR_FIELD_NAME            = "Defaults for char type";
  static final String DEFAULT_INTEGER_FIELD_NAME         = "Defaults for integer type";
  static final String DEFAULT_LONG_FIELD_NAME            = "Defaults for long type";
  static final String DEFAULT_DOUBLE_FIELD_NAME          = "Defaults for double type";  
  static final String DEFAULT_AMOUNT_FIELD_NAME          = "Defaults for amount type";
  static final String DEFAULT_PRICE_FIELD_NAME           = "Defaults for price type";
  static final String DEFAULT_PERCENTAGE_FIELD_NAME      = "Defaults for percentage type";
  static final String DEFAULT_QTY_FIELD_NAME             = "Defaults for qty type";
  static final String DEFAULT_BOOLEAN_FIELD_NAME         = "Defaults for boolean type";
  static final String DEFAULT_DATE_FIELD_NAME            = "Defaults for date type";  
  static final String DEFAULT_TIME_FIELD_NAME            = "Defaults for time type";
  static final String DEFAULT_TIME_ONLY_FIELD_NAME       = "Defaults for time-only type";
  static final String DEFAULT_MONTH_YEAR_FIELD_NAME      = "Defaults for month-year type";
  
  /**
   * Each entry is keyed by getIdentifier() of its metadata object; a repeated identifier would
   * replace the earlier entry while keeping its original position.
   */
  static
  {
    // second argument is the numeric field type code
    for (IFieldMetaData fieldMeta : new IFieldMetaData[] {
        new BaseFieldMetaData(DEFAULT_FIELD_NAME, Value.typeNone),
        new BaseFieldMetaData(DEFAULT_STRING_FIELD_NAME, Value.typeAlphaNumeric),
        new BaseFieldMetaData(DEFAULT_CHAR_FIELD_NAME, Value.typeChar),
        new BaseFieldMetaData(DEFAULT_INTEGER_FIELD_NAME, Value.typeInteger),
        new BaseFieldMetaData(DEFAULT_LONG_FIELD_NAME, Value.typeLong),
        new BaseFieldMetaData(DEFAULT_DOUBLE_FIELD_NAME, Value.typeDouble),
        new BaseFieldMetaData(DEFAULT_AMOUNT_FIELD_NAME, Value.typeAmt),
        new BaseFieldMetaData(DEFAULT_PRICE_FIELD_NAME, Value.typePrice),
        new BaseFieldMetaData(DEFAULT_PERCENTAGE_FIELD_NAME, Value.typePercentage),
        new BaseFieldMetaData(DEFAULT_QTY_FIELD_NAME, Value.typeQty),
        new BaseFieldMetaData(DEFAULT_BOOLEAN_FIELD_NAME, Value.typeBoolean),
        new BaseFieldMetaData(DEFAULT_DATE_FIELD_NAME, Value.typeDate),
        new BaseFieldMetaData(DEFAULT_TIME_FIELD_NAME, Value.typeTime),
        new BaseFieldMetaData(DEFAULT_TIME_ONLY_FIELD_NAME, Value.typeUTCTimeOnly),
        new BaseFieldMetaData(DEFAULT_MONTH_YEAR_FIELD_NAME, Value.typeMonthYear)
    }) 
    {
      defaultsByIdentifier.put(fieldMeta.getIdentifier(), fieldMeta);  
    }
    
  }
  
  
  private DefaultFields()
  { 
  }  
  
  /** Gets a copy of default metadata by name.
   * @param name name of metadata object
   * @return copy of metadata object, or null if no default metadata has this name
   */
  public static IFieldMetaData getDefaultFieldMetadata(String name)
  {
    
    IFieldMetaData defaultMetadata = defaultsByIdentifier.get(name);
    
    // A clone is returned so callers can modify their copy without changing the shared default;
    // this cast assumes every stored entry is a BaseFieldMetaData, which holds for all entries
    // built in the static block.
    return defaultMetadata != null ? (BaseFieldMetaData)((BaseFieldMetaData) defaultMetadata).clone() : null;
  }
  
  /** Gets all names of default fields
   * @return array with names
   */
  public static String[] getDefaultFieldNames()  {
    
    // Keys are copied into a String array, which assumes every identifier registered in the static
    // block is a String.
    return defaultsByIdentifier.keySet().toArray(new String[defaultsByIdentifier.size()]);
    
  }
  
  /** Gets names of default fields for <code>types</code>
   * @param types array of types
   * @return array with names
   */
  public static String[] getDefaultFieldNames(int[] types)
  {
    // The result always starts with DEFAULT_FIELD_NAME and then holds each type's name once, in
    // order of first appearance; for example, types {1, 4, 3} give "Defaults", "Defaults for
    // integer type", "Defaults for string type".
    List<String> names = new ArrayList<String>();
    
    names.add(DEFAULT_FIELD_NAME);
    
    for (int type : types) 
    {
      String defaultFieldName = getDefaultFieldNameByType(type);
      
      // Several codes share one name (1, 4 and 9 all give the integer name), so duplicates are
      // skipped here.
      if (!names.contains(defaultFieldName)) 
        names.add(defaultFieldName);
    }
    
    return names.toArray(new String[names.size()]);
    
  }
  
  /** Tests if specified <code>name</code> is one of default fields' names
   * @param name name to test
   * @return true if default fields name, false in other case
   */
  public static boolean isDefaultField(String name)
  {
    
    return defaultsByIdentifier.containsKey(name);
    
  }
  
  /** Tests if specified <code>name</code> is most common default field name
   * @param name name to test
   * @return true if most common default field name
   */
  public static boolean isHeadDefaultField(String name)
  {
    
    // The comparison is made on the constant, so a null name returns false instead of throwing.
    return DEFAULT_FIELD_NAME.equals(name);
    
  }

  /** Returns supported type for given, if unsupported string will be returned.
   * @param type type number
   * @return supported type number 
   */
  public static int getSupportedType(int type)
  {
    // Any code not listed below falls back to 3, the string type code, as it does in
    // getDefaultFieldNameByType.
    int defaultType = Value.typeAlphaNumeric;    
    switch (type) {
      // Codes without defaults of their own are folded into a related supported code; this mapping
      // must agree with getDefaultFieldNameByType, where 15 also gives price, 4 and 9 give
      // integer, 19 gives time, and 21 and 22 give date.
      case Value.typePriceOffset:
        defaultType = Value.typePrice;
        break;
      case Value.typeRawDataLen:
      case Value.typeDayOfMonth:
        defaultType = Value.typeInteger;
        break;
      case Value.typeUTCTimestamp:
        defaultType = Value.typeTime;
        break;  
      case Value.typeLocalMktDate:
      case Value.typeUTCDate:
        defaultType = Value.typeDate;
        break;    
      // These are exactly the type codes registered in the static block except 0, so they map to
      // themselves.
      case Value.typeInteger:
      case Value.typeDouble:
      case Value.typeAlphaNumeric:
      case Value.typeDate:
      case Value.typeTime:
      case Value.typeMonthYear:
      case Value.typeLong:
      case Value.typeBoolean:
      case Value.typeQty:
      case Value.typePrice:
      case Value.typeAmt:
      case Value.typeUTCTimeOnly:
      case Value.typeChar:
      case Value.typePercentage:
        defaultType = type;
        break;      
      default: 
    }
    
    return defaultType;
  }
  
  /** Returns default fields names for given type.
   * @param type type number
   * @return appropriate default fields name
   */
  public static String getDefaultFieldNameByType(int type)
  {
    // Unknown codes, and code 3 itself, give the string defaults name, so this never returns null.
    String defaultFieldName = DEFAULT_STRING_FIELD_NAME;    
    switch (type) {      
      case Value.typeInteger:
      case Value.typeRawDataLen:
      case Value.typeDayOfMonth:
        defaultFieldName = DEFAULT_INTEGER_FIELD_NAME;
        break;
      case Value.typeDouble:
        defaultFieldName = DEFAULT_DOUBLE_FIELD_NAME;
        break;     
      case Value.typeAmt:
        defaultFieldName = DEFAULT_AMOUNT_FIELD_NAME;
        break;
      case Value.typePrice:
      case Value.typePriceOffset:
        defaultFieldName = DEFAULT_PRICE_FIELD_NAME;
        break;
      case Value.typeQty:
        defaultFieldName = DEFAULT_QTY_FIELD_NAME;
        break;
      case Value.typeBoolean:
        defaultFieldName = DEFAULT_BOOLEAN_FIELD_NAME;
        break;
      case Value.typeDate:
      case Value.typeLocalMktDate:
      case Value.typeUTCDate:
        defaultFieldName = DEFAULT_DATE_FIELD_NAME;
        break;
      case Value.typeTime:
      case Value.typeUTCTimestamp:
        defaultFieldName = DEFAULT_TIME_FIELD_NAME;
        break;  
      case Value.typeMonthYear:
        defaultFieldName = DEFAULT_MONTH_YEAR_FIELD_NAME;
        break; 
      case Value.typeLong:
        defaultFieldName = DEFAULT_LONG_FIELD_NAME;
        break; 
      case Value.typeChar:
        defaultFieldName = DEFAULT_CHAR_FIELD_NAME;
        break; 
      case Value.typePercentage:
        defaultFieldName = DEFAULT_PERCENTAGE_FIELD_NAME;
        break;   
      case Value.typeUTCTimeOnly:
        defaultFieldName = DEFAULT_TIME_ONLY_FIELD_NAME;
        break;       
      case Value.typeAlphaNumeric:
      default:
    }
    
    return defaultFieldName;
  }
  
  
  
  
}
