package com.zalrizo.util.value;

import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectDualHashMap;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.map.ObjectToIntHashMap;
import com.zalrizo.util.mutabletypes.MutableBoolean;
import com.zalrizo.util.mutabletypes.MutableCharacter;
import com.zalrizo.util.mutabletypes.MutableDouble;
import com.zalrizo.util.mutabletypes.MutableFloat;
import com.zalrizo.util.mutabletypes.MutableInteger;
import com.zalrizo.util.mutabletypes.MutableLong;
import com.zalrizo.util.xml.XMLData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class <code>Value</code> encapsulates different types of values in 
 * their native form.
 */
public class Value0
        implements Externalizable, Cloneable, Comparable<Object> {
    /**
     * Determines if the class should favor speed over memory in the bufferring of its contents.
     * Defaults to <code>false</code>.
     * It is initialized from the <code>"optimizeForSpeed"</code> system property.
     * Set the property to "true" to achieve higher speed at the expense of greater memory usage.
     */
    public static boolean OptimizeForSpeed_ = "true".equals(System.getProperties().getProperty("optimizeForSpeed", "false"));

    public static final boolean WRITE_MILLIS = true;

    // value types
    public static final int typeNone = 0;
    public static final int typeInteger = 1;
    public static final int typeDouble = 2;
    public static final int typeAlphaNumeric = 3;
    public static final int typeRawDataLen = 4;
    public static final int typeRawData = 5;
    public static final int typeDate = 6;
    public static final int typeTime = 7;
    public static final int typeMonthYear = 8;
    public static final int typeDayOfMonth = 9;
    public static final int typeLong = 10;
    public static final int typeBoolean = 11;
    public static final int typeXMLData = 12;
    public static final int typeQty = 13;
    public static final int typePrice = 14;
    public static final int typePriceOffset = 15;
    public static final int typeAmt = 16;
    public static final int typeCurrency = 17;
    public static final int typeExchange = 18;
    public static final int typeUTCTimestamp = 19;
    public static final int typeUTCTimeOnly = 20;
    public static final int typeLocalMktDate = 21;
    public static final int typeUTCDate = 22;
    public static final int typeMultipleValueString = 23;
    public static final int typeChar = 24;
    public static final int typeCharTimestamp = 25;
    public static final int typeBigChar = 26;
    public static final int typeLength = 27;
    public static final int typeNumInGroup = 28;
    public static final int typeSeqNum = 29;
    public static final int typeTagNum = 30;
    public static final int typePercentage = 31;
    public static final int typeCountry = 32;

    /** The type of Configurator. */
    public static final int typeConfigurator = 33;

    private static final int TYPE_REPR_STRING = 0;
    private static final int TYPE_REPR_INT = 1;
    private static final int TYPE_REPR_DOUBLE = 2;
    private static final int TYPE_REPR_LONG = 3;
    private static final int TYPE_REPR_DATE_TIME = 4;
    private static final int TYPE_REPR_DATE = 5;
    private static final int TYPE_REPR_CHAR = 6;
    private static final int TYPE_REPR_MONTH_YEAR = 7;
    private static final int TYPE_REPR_TIME_ONLY = 8;

    private static int TYPE_REPRESENTATIONS[] = new int[typeConfigurator + 1];
    static {
        // Initialize TYPE_REPRESENTATIONS.
        
        TYPE_REPRESENTATIONS[typeInteger] = TYPE_REPR_INT;
        TYPE_REPRESENTATIONS[typeDouble] = TYPE_REPR_DOUBLE;
        TYPE_REPRESENTATIONS[typeAlphaNumeric] = TYPE_REPR_STRING;
        TYPE_REPRESENTATIONS[typeBigChar] = TYPE_REPR_STRING;
        TYPE_REPRESENTATIONS[typeDate] = TYPE_REPR_DATE;
        TYPE_REPRESENTATIONS[typeTime] = TYPE_REPR_DATE_TIME;
        TYPE_REPRESENTATIONS[typeMonthYear] = TYPE_REPR_MONTH_YEAR;
        TYPE_REPRESENTATIONS[typeDayOfMonth] = TYPE_REPR_INT;
        TYPE_REPRESENTATIONS[typeLong] = TYPE_REPR_LONG;
        TYPE_REPRESENTATIONS[typeBoolean] = TYPE_REPR_CHAR;
        TYPE_REPRESENTATIONS[typeRawData] = TYPE_REPR_STRING;
        TYPE_REPRESENTATIONS[typeRawDataLen] = TYPE_REPR_INT;
        TYPE_REPRESENTATIONS[typeXMLData] = TYPE_REPR_STRING;
        TYPE_REPRESENTATIONS[typeQty] = TYPE_REPR_DOUBLE;
        TYPE_REPRESENTATIONS[typePrice] = TYPE_REPR_DOUBLE;
        TYPE_REPRESENTATIONS[typePriceOffset] = TYPE_REPR_DOUBLE;
        TYPE_REPRESENTATIONS[typeAmt] = TYPE_REPR_DOUBLE;
        TYPE_REPRESENTATIONS[typeCurrency] = TYPE_REPR_STRING;
        TYPE_REPRESENTATIONS[typeExchange] = TYPE_REPR_STRING;
        TYPE_REPRESENTATIONS[typeUTCTimestamp] = TYPE_REPR_DATE_TIME;
        TYPE_REPRESENTATIONS[typeUTCTimeOnly] = TYPE_REPR_TIME_ONLY;
        TYPE_REPRESENTATIONS[typeLocalMktDate] = TYPE_REPR_DATE;
        TYPE_REPRESENTATIONS[typeUTCDate] = TYPE_REPR_DATE;
        TYPE_REPRESENTATIONS[typeMultipleValueString] = TYPE_REPR_STRING;
        TYPE_REPRESENTATIONS[typeChar] = TYPE_REPR_CHAR;
        TYPE_REPRESENTATIONS[typeLength] = TYPE_REPR_INT;
        TYPE_REPRESENTATIONS[typeNumInGroup] = TYPE_REPR_INT;
        TYPE_REPRESENTATIONS[typeSeqNum] = TYPE_REPR_INT;
        TYPE_REPRESENTATIONS[typeTagNum] = TYPE_REPR_INT;
        TYPE_REPRESENTATIONS[typePercentage] = TYPE_REPR_DOUBLE;
        TYPE_REPRESENTATIONS[typeCountry] = TYPE_REPR_STRING;
        TYPE_REPRESENTATIONS[typeConfigurator] = TYPE_REPR_STRING;
    }

    // validation styles

    /** The list of valid values is not used for validation. */
    public static final int validationNone = 0;
    /** The valid values list must simply contain the field value. */
    public static final int validationValueList = 1;
    /** The valid values list must have the form "|lo_range_bound|hi_range_bound|". */
    public static final int validationRange = 2;
    /** The field value must be greater than zero. */
    public static final int validationDateTime = 3;
    /** The field value must have the form "yyyyMM" and be within valid range. */
    public static final int validationMonthYear = 4;
    /** The field value must be a positive number. */
    public static final int validationPositive = 5;
    /** The field value must be a non-negative number. */
    public static final int validationNonNegative = 6;
    /** The valid values list must have the form "|lo_range_bound|hi_range_bound|valid_value|...|". */
    public static final int validationRangeAndValueList = 7;
    /** The field value must consist only of values from the provided list. */
    public static final int validationMultipleValueString = 8;
    /**
     * Any field value is accepted.
     */
    public static final int validationOpenValueList = 9;

    protected static final int LIST_VALIDATION_STYLES[] = { validationValueList, validationRangeAndValueList, validationOpenValueList };

    /*
     * Character values used for the boolean type.
     */
    public static char NO = 'N', YES = 'Y';
    public static String VALID_STRING_VALUES_FOR_BOOLEAN_TYPE[] = { "Y", "N"};

    public static final String SEPARATOR_MULTIPLE_STRING_VALUE = " ";

    public static String TIME_FORMAT_PATTERN = "yyyyMMdd'-'HH:mm:ss.SSS";
    public static String DATEONLY_FORMAT_PATTERN = "yyyyMMdd";
    public static String TIMEONLY_FORMAT_PATTERN = "HH:mm:ss.SSS";
    public static String MONTHYEAR_FORMAT_PATTERN = "yyyyMM";

    private static final String EMPTY_STRING = "";
    private static final int EMPTY_STRING_HASH = EMPTY_STRING.hashCode();

    private static final int[][] COMPARABLE_TYPE_GROUPS = {
        new int[] { typeInteger, typeLength, typeNumInGroup, typeSeqNum, typeTagNum, typePercentage, typeDouble, typeLong, typeAmt, typeDayOfMonth, typePriceOffset, typePrice, typeQty, typeRawDataLen },
        new int[] { typeDate, typeTime, typeUTCTimestamp, typeUTCTimeOnly, typeLocalMktDate, typeUTCDate, typeMonthYear },
        new int[] { typeAlphaNumeric, typeCountry, typeCurrency, typeExchange, typeConfigurator, typeXMLData, typeRawData, typeBigChar } };

    private static IntToObjectHashMap<Set<Integer>> COMPARABLE_TYPES_BY_TYPE = null;
    private static ObjectToIntHashMap<String> TYPE_CODES_BY_NAME = null;
    private static IntToObjectHashMap<String> TYPE_NAMES_BY_CODE = null;
    private static IntToObjectDualHashMap<String> VALIDATION_STYLES_BY_CODE = null;

    private static final long serialVersionUID = -4221825321619828322L;
    public static double VALUE_COMPARISON_TOLERANCE;

    static {
        String tolerance = System.getProperties().getProperty("valueComparisonTolerance");
        if (tolerance != null) {
            VALUE_COMPARISON_TOLERANCE = Double.valueOf(tolerance).doubleValue();
        }
        else {
            VALUE_COMPARISON_TOLERANCE = 1.0E-10D;
        }
    }

    transient String stringValue_;
    transient double numericValue_ = Double.NaN;
    transient byte type_;

    /**
     * Constructs a null Value object of type <code>typeNone</code>.
     */
    public Value0() {
        this(typeNone);
    }

    /**
     * Constructs a null Value object for the specified type.
     * @param type indicates the type of the value
     */
    public Value0(int type) {
        type_ = (byte) type;
    }

    /**
     * Constructs a Value object for the specified type and initializes
     * it from the given string. It assumes that the specified string contains
     * a value in the special String data type.
     * @param value represents a string in the special data type
     * @param type indicates the type of the value
     * @see #setValue
     */
    public Value0(String value, int type) {
        type_ = (byte) type;
        setValue(value);
    }

    /** Clones this Value0 object.
      * @param value the original Value0 object. */
    public Value0(Value0 value) {
        type_ = value.type_;
        stringValue_ = value.stringValue_;
        numericValue_ = value.numericValue_;
    }

    /**
     * Overloads <code>Object.clone()</code>.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Should never happen.
            throw new InternalError();
        }
    }

    /**
     * Changes the type of the value and clears it.
     * @param type - the new type
     */
    public void setType(int type) {
        type_ = (byte) type;
        clear();
    }

    /**
     * Initializes the specified value from the given value object.
     * @param value the value to be used as a source of information for this object
     */
    public final void setValue(Value0 value) {
        if(value.isNull()) {
            clear();
            return;
        }
        // The source value's representation, not this value's type, decides which setter runs. The
        // value is therefore converted into this object's type. For example, an int source stored
        // into a string type becomes its decimal text.
        switch(TYPE_REPRESENTATIONS[value.type_]) {
        case TYPE_REPR_STRING:
            setValue(value.stringValue());
            break;
        case TYPE_REPR_INT:
            setValue(value.intValue());
            break;
        case TYPE_REPR_DOUBLE:
            setValue(value.doubleValue());
            break;
        case TYPE_REPR_LONG:
        case TYPE_REPR_DATE_TIME:
        case TYPE_REPR_DATE:
        case TYPE_REPR_TIME_ONLY:
        case TYPE_REPR_MONTH_YEAR:
            setValue(value.longValue());
            break;
        case TYPE_REPR_CHAR:
            setValue(value.charValue());
            break;
        default:
            // This branch only runs for representation codes outside the known set. It copies the
            // text as is and zeroes the numeric part.
            stringValue_ = value.stringValue_;
            numericValue_ = 0D;
        }
    }

    /**
     * Initializes the specified value from the given string.
     * The method should be preferred to the constructors whenever a new value object of the same type is needed.
     * @param value - a string representation of the value in String (special) format
     * <ul>
     * <li>For character types a string of arbitrary length is expected with only the first character stored.
     * <li>For numeric types the string is parsed as a number.
     * <li>For boolean types if none of 'Y' or 'N' is specified then 'N' is used.
     * </ul>
     * @exception IllegalArgumentException on failure
     */
    public final void setValue(String value) {
        setValue(value, null);
    }

    /**
     * Initializes the specified value from the given string.
     * The method should be preferred to the constructors whenever a new value object of the same type is needed.
     * @param value - a string representation of the value in String (special) format
     * <ul>
     * <li>For character types a string of arbitrary length is expected with only the first character stored.
     * <li>For numeric types the string is parsed as a number.
     * <li>For boolean types if none of 'Y' or 'N' is specified then 'N' is used.
     * </ul>
     * @param calendar a Calendar object normally used when value is a date or date-time
     * @exception IllegalArgumentException
     */
    public final void setValue(String value, Calendar calendar) {
        int type_repr = TYPE_REPRESENTATIONS[type_];

        // Empty input clears the value for every type except char types. For char types an empty
        // string is kept and stored as the null character.
        if(value == null || (type_repr != TYPE_REPR_CHAR && value.isEmpty())) {
            clear();
        }
        else if(type_repr == TYPE_REPR_STRING) {
            stringValue_ = value;
            numericValue_ = 0D;
        }
        else {
            // The empty-string instance marks "set, with the value held in numericValue_".
            // Reference comparisons against EMPTY_STRING elsewhere depend on it being this exact
            // instance.
            stringValue_ = EMPTY_STRING;

            try {
                numericValue_ = convertStringValueToNumeric(value, type_, calendar);

                // A NaN result means no conversion branch matched this representation, so the
                // value is left null.
                if (Double.isNaN(numericValue_)) {
                    clear();
                }
            }
            catch (IllegalArgumentException e) {
                // After a failed parse, calendar types keep -1 as the numeric value. stringValue_
                // has already been set to EMPTY_STRING, so the value reads as non-null, holding
                // -1.
                if (hasCalendarRepresentation(type_repr)) {
                    numericValue_ = -1;
                }

                throw e;
            }
        }
    }

    public static double convertStringValueToNumeric(String value, int type, Calendar calendar) {
        double numericValue = Double.NaN;
        int type_repr = TYPE_REPRESENTATIONS[type];

         if (type_repr == TYPE_REPR_DOUBLE) {
            try {
                numericValue = StringConvertUtilityFunctions.stringToDouble(value);
            }
            catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Could not set numeric value from provided string: " + value);
            }
        }
        else if (type_repr == TYPE_REPR_INT) {
            numericValue = Integer.parseInt(value);
        }
        else if (type_repr == TYPE_REPR_LONG) {
            numericValue = Long.parseLong(value);
        }
        else if (type_repr == TYPE_REPR_DATE_TIME) {
            try {
                // Parsing is tried in this order: a formatted date-time, then a raw millisecond
                // count, then a time of day alone.
                if(calendar == null) {
                    calendar = Calendar.getInstance();
                }
                try {
                    numericValue = StringConvertUtilityFunctions.stringToDateTime(value, calendar).getTimeInMillis();
                }
                catch(ParseException pe) {
                    //
                    // Fall back to parsing the value as milliseconds.
                    //
                    try {
                        numericValue = Long.parseLong(value);
                    }
                    catch(NumberFormatException nfe) {
                        //
                        // Accept A TIME VALUE AS SPECIFYING A DATE-TIME VALUE
                        //
                        Calendar calendar1 = StringConvertUtilityFunctions.stringToTime(value, calendar);
                        //
                        // STORE THE TIME PART ON THE MARKER DATE 1970-12-28
                        //
                        calendar1.set(Calendar.YEAR, 1970);
                        calendar1.set(Calendar.MONTH, Calendar.DECEMBER);
                        calendar1.set(Calendar.DATE, 28);
                        numericValue = calendar1.getTimeInMillis();
                    }
                }
            }
            catch(ParseException pe) {
                double numericValue0 = -1;
                throw new IllegalArgumentException("Could not set date-time value from provided string: " + value);
            }
        }
        else if (type_repr == TYPE_REPR_DATE) {
            if(calendar == null) {
                calendar = Calendar.getInstance();
            }

            try {
                // With special dates enabled, tenor strings such as "ON" or "3M" map to reserved
                // numbers. Only DATE_NOT_FOUND falls through to normal date parsing.
                numericValue = SpecialDateValues.stringToDate(value);
                if(numericValue == SpecialDateValues.DATE_NOT_FOUND) {
                    numericValue = StringConvertUtilityFunctions.stringToDate(value, calendar).getTimeInMillis();
                }
            }
            catch(ParseException pe) {
                double numericValue0 = -1;
                throw new IllegalArgumentException("Could not set date value from provided string: " + value);
            }
        }
        else if (type_repr == TYPE_REPR_CHAR) {
            numericValue = (value.length() > 0) ? value.charAt(0) : 0D;
            // For boolean types, anything other than exactly one "Y" or "N" character is stored as
            // NO.
            if( (typeBoolean == type) &&
                    (value.length() != 1 || (numericValue != YES && numericValue != NO)) ) {
                numericValue = NO;
            }
        }
        else if (type_repr == TYPE_REPR_TIME_ONLY) {
            if(calendar == null) {
                calendar = Calendar.getInstance();
            }

            try {
                numericValue = StringConvertUtilityFunctions.stringToTime(value, calendar).getTimeInMillis();
            }
            catch(ParseException pe) {
                double numericValue0 = -1;
                throw new IllegalArgumentException("Could not set time-only value from provided string: " + value);
            }
        }
        else if (type_repr == TYPE_REPR_MONTH_YEAR) {
            if(calendar == null) {
                calendar = Calendar.getInstance();
            }

            try {
                numericValue = StringConvertUtilityFunctions.stringToMonthYear(value, calendar).getTimeInMillis();
            }
            catch(ParseException pe) {
                double numericValue0 = -1;
                throw new IllegalArgumentException("Could not set year and month value from provided string: " + value);
            }
        }

        return numericValue;
    }

    /**
     * Initializes the specified value from the given value object.<br/>
     * @param value - a boolean value
     * <ul>
     * <li>For character types Value.YES is used if value is true and Value.NO if value is false.<br/>
     * The latters are by default equal to 'Y' and 'N' respectively.
     * <li>For boolean types the value is used as is: true means YES and false means NO.
     * </ul>
     */
    public final void setValue(boolean value) {
        setValue(value ? YES : NO);
    }

    /**
     * Initializes the specified value from the given value object.
     * @param value a <code>char</code>; for numeric types it must be a digit
     */
    public void setValue(char value) {
        int type_repr = TYPE_REPRESENTATIONS[type_];

        if (type_repr == TYPE_REPR_CHAR) {
            if ( (typeBoolean == type_) &&
                    (value != YES && value != NO)){
                value = NO;
            }

            numericValue_ = value;
            stringValue_ = EMPTY_STRING;
        }
        else if (type_repr == TYPE_REPR_STRING) {
            // numericValue_ is left unchanged here; string types do not read it.
            stringValue_ = String.valueOf(value);
        }
        else {
            // For numeric types the char must be a decimal digit; anything else throws
            // NumberFormatException from parseInt. '7' stores 7.
            numericValue_ = Integer.parseInt(String.valueOf(value));
            stringValue_ = EMPTY_STRING;
        }
    }

    /**
     * Initializes the specified value from the given value object.
     * @param value an <code>int</code>; for string types its decimal representation is stored.
     */
    public void setValue(int value) {
        if (TYPE_REPRESENTATIONS[type_] == TYPE_REPR_STRING) {
            stringValue_ = Integer.toString(value);
        }
        else {
            numericValue_ = value;
            stringValue_ = EMPTY_STRING;
        }
    }

    /**
     * Initializes the specified value from the given long value.
     * This method cannot be applied to values of integer types (<code>setValue(int)</code> should be used for that).
     * @see #setValue(int)
     */
    public void setValue(long value) {
        int type_repr = TYPE_REPRESENTATIONS[type_];

        if (type_repr == TYPE_REPR_STRING) {
            stringValue_ = Long.toString(value);
        }
        else {
            // Int representations reject long input, so a long can never be silently truncated
            // into an int field.
            if(type_repr == TYPE_REPR_INT) {
                throw new IllegalFieldUsageException("Use setValue(long) method only on Value objects of non integer types");
            }

            numericValue_ = value;
            stringValue_ = EMPTY_STRING;
        }
    }

    /**
     * Initializes the specified value from the given double value.
     * For string types the string form of the double is stored; a NaN clears a non-string value.
     */
    public void setValue(double value) {
        if (TYPE_REPRESENTATIONS[type_] == TYPE_REPR_STRING) {
            stringValue_ = Double.toString(value);
        }
        else if(Double.isNaN(value)) {
            clear();
        }
        else {
            numericValue_ = value;
            stringValue_ = EMPTY_STRING;
        }
    }

    /**
     * Initializes the specified value from the given date.
     * This method can be applied only to values of date, time, or month/year types.
     */
    public final void setValue(Date d) {
        if (!isCalendarRepresentation(type_)) {
            throw new IllegalFieldUsageException("Use setValue(Date) method only on Value objects of date, time, or month/year types. Type: " + convertTypeToString(type_));
        }
        // A null Date throws NullPointerException rather than clearing the value.
        numericValue_ = d.getTime();
        stringValue_ = EMPTY_STRING;
    }

    /**
     * Initializes the specified value from the given <code>XMLData</code> object.
     * This method can be applied only to values of type <code>typeXMLData</code>.
     */
    public final void setValue(XMLData value) {
        if (type_ != typeXMLData) {
            throw new IllegalFieldUsageException("Use setValue(XMLData) method only on Value of XMLData type. Type: " + convertTypeToString(type_));
        }

        // numericValue_ is not reset here. Serialization and readers of string types do not use
        // it.
        stringValue_ = value.toString();
    }

    /**
     * Initializes the specified value from the given <code>Configurator</code> object.
     * This method can be applied only to values of type <code>typeConfigurator</code>.
     */
    public final void setValue(Configurator value) {
        if (type_ != typeConfigurator) {
            throw new IllegalFieldUsageException("Use setValue(Configurator) method only on Value of Configurator type. Type: " + convertTypeToString(type_));
        }

        stringValue_ = value.stringValue();
    }

    /**
     * Initializes the specified value from the given value object.
     * @param value - an object that represents the value; <code>null</code> clears this value.
     * Supported are <code>Value0</code>, <code>String</code>, the numeric wrapper and mutable types,
     * <code>Date</code>, <code>Character</code>, <code>Boolean</code>, their mutable counterparts,
     * and <code>XMLData</code> (stored by its string value).
     */
    public final void setValue(Object value) {
        if(value == null) {
            clear();
        }
        else if (value instanceof Value0) {
            setValue((Value0) value);
        }
        else if (value instanceof String) {
            setValue((String) value);
        }
        else if (value instanceof Integer) {
            setValue(((Integer) value).intValue());
        }
        else if (value instanceof MutableInteger) {
            setValue(((MutableInteger) value).getValue());
        }
        else if (value instanceof Double) {
            setValue(((Double) value).doubleValue());
        }
        else if (value instanceof MutableDouble) {
            setValue(((MutableDouble) value).getValue());
        }
        else if (value instanceof Long) {
            setValue(((Long) value).longValue());
        }
        else if (value instanceof MutableLong) {
            setValue(((MutableLong) value).getValue());
        }
        else if (value instanceof Float) {
            // A float widens to double, so 0.1f is stored as roughly 0.10000000149.
            setValue(((Float) value).floatValue());
        }
        else if (value instanceof MutableFloat) {
            setValue(((MutableFloat) value).getValue());
        }
        else if (value instanceof Number) {
            setValue(((Number) value).doubleValue());
        }
        else if (value instanceof Date) {
            setValue((Date) value);
        }
        else if (value instanceof Character) {
            setValue(((Character) value).charValue());
        }
        else if (value instanceof MutableCharacter) {
            setValue(((MutableCharacter) value).getValue());
        }
        else if (value instanceof Boolean) {
            setValue(((Boolean) value).booleanValue());
        }
        else if (value instanceof MutableBoolean) {
            setValue(((MutableBoolean) value).getValue());
        }
        else if (value instanceof XMLData) {
            // XMLData goes through the string setter, so any type accepts its text. Only
            // setValue(XMLData) enforces typeXMLData.
            setValue(((XMLData) value).stringValue());
        }
        else {
            throw new IllegalFieldUsageException("Unsupported type: " + value.getClass());
        }
    }

    /**
     * Makes this value have the same content as the passed value.
     * Both values must be of the same type.
     * @param value - the source value
     */
    public void copyContentFrom(Value0 value) {
        // Raw fields are copied without conversion, which is only sound when both types share one
        // representation. Equal types guarantee that.
        if (type_ != value.type_) {
            throw new IllegalFieldUsageException("Use copyContentFrom(Value) method only with Value objects of the same type. Type: " + convertTypeToString(type_));
        }

        stringValue_ = value.stringValue_;
        numericValue_ = value.numericValue_;
    }

    /**
     * Removes the value stored in this object. Actually sets the object to <code>null</code>.
     */
    public final void clear() {
        // stringValue_ == null is the single null marker that isNull() checks. The NaN keeps
        // numeric comparisons and hashing consistent for nulls.
        stringValue_ = null;
        numericValue_ = Double.NaN;
    }

    /**
     * Returns an <code>Iterator</code> over the names of supported data types,
     * e.g., "integer", "float", "String", "data", etc.
     * @see #convertType(String)
     * @return an <code>Iterator</code> over the names of supported types
     */
    public static Iterator<String> getSupportedTypes() {
        if(TYPE_NAMES_BY_CODE == null) {
            initTypeNames();
        }

        // Several type codes may share a name, so duplicates are skipped.
        List<String> typeNames = new ArrayList<String>(TYPE_NAMES_BY_CODE.values().size());
        for(String typeName: TYPE_NAMES_BY_CODE.values()) {
            if(!typeNames.contains(typeName)) {
                typeNames.add(typeName);
            }
        }

        return typeNames.iterator();
    }

    /**
     * Returns an <code>Iterator</code> over the names of supported validation styles (e.g., "none", "list", "range", "multiple value string", etc.).
     * @see #convertValidationStyle(String)
     * @return an <code>Iterator</code> over the names of supported validation styles
     */
    public static Iterator<String> getSupportedValidationStyles() {
        if(VALIDATION_STYLES_BY_CODE == null) {
            initValidationStyles();
        }

        return VALIDATION_STYLES_BY_CODE.getValueIterator();
    }

    /**
     * Returns the type of the value, one of the type constants of this class.
     */
    public final int type() {
        return type_;
    }

    /**
     * Returns the field value as requested by the field data type.
     * @return a representation of the value of this object as a string
     * @see #setValue(String)
     * @see #setValue(String, Calendar)
     */
    public final String stringValue() {
        return stringValue(null, true, true);
    }

    /**
     * Returns the field value as requested by the field data type.
     * @param cal - the calendar object to use in extracting the string representation of the value
     * @param millisIncluded - if <code>true</code> - the output will contain the milliseconds part of time,
     * if present in this value, if <code>false</code> the milliseconds will be omitted
     * @return a representation of the value of this object as a string represented by <code>cal</code>
     */
    public final String stringValue(Calendar cal, boolean millisIncluded) {
        return stringValue(cal, millisIncluded, false);
    }

    /**
     * Returns the field value as requested by the field data type.
     * @param cal - the calendar object to use in extracting the string representation of the value
     * @param millisIncluded - if <code>true</code> - the output will contain the milliseconds part of time,
     * if present in this value, if <code>false</code> the milliseconds will be omitted
     * @param local - if <code>true</code> - time-only values are rendered in the local time zone
     * @return a representation of the value of this object as a string represented by <code>cal</code>
     */
    public final String stringValue(Calendar cal, boolean millisIncluded, boolean local) {

        // A cached string other than EMPTY_STRING is returned as is. This holds for string types,
        // and for numeric ones once OptimizeForSpeed_ has cached the text.
        if(stringValue_ == null) {
            return EMPTY_STRING;
        }
        else if(stringValue_ != EMPTY_STRING) {
            return stringValue_;
        }
        else {
            int type_repr = TYPE_REPRESENTATIONS[type_];

            if(type_repr == TYPE_REPR_STRING) {
                return stringValue_;
            }

            String value = convertNumericValueToString(numericValue_, type_, cal, millisIncluded, local);

            // Calendar types are never cached because their text depends on the Calendar, time
            // zone and millisecond flag passed in.
            if ( OptimizeForSpeed_ && !hasCalendarRepresentation(type_repr)) {
                stringValue_ = value;
            }

            return value;
        }
    }

    public static String convertNumericValueToString(double numericValue, int type, Calendar cal, boolean millisIncluded, boolean local) {
        String string_value = null;
        int type_repr = TYPE_REPRESENTATIONS[type];

        if (type_repr == TYPE_REPR_DOUBLE) {
            string_value = StringConvertUtilityFunctions.doubleToString(numericValue);
        }
        else if (type_repr == TYPE_REPR_INT) {
            string_value = Integer.toString((int) numericValue);
        }
        else if (type_repr == TYPE_REPR_LONG) {
            string_value = Long.toString((long) numericValue);
        }
        else if (type_repr == TYPE_REPR_DATE_TIME) {
            if(cal == null) {
                cal = Calendar.getInstance();
            }

            // The caller's Calendar is modified when one is supplied.
            cal.setTimeInMillis((long) numericValue);

            //
            // A VALUE ON THE MARKER DATE 1970-12-28 IS A TIME-ONLY VALUE
            //
            if(cal.get(Calendar.YEAR) == 1970
                    && cal.get(Calendar.MONTH) == Calendar.DECEMBER
                    && cal.get(Calendar.DATE) == 28) {
                string_value = StringConvertUtilityFunctions.timeToString(cal, millisIncluded);
            }
            else {
                string_value = StringConvertUtilityFunctions.dateTimeToString(cal, millisIncluded);
            }
        }
        else if (type_repr == TYPE_REPR_DATE) {
            long millis = (long) numericValue;
            // The two-argument overload always formats tenors as number then name. append uses the
            // one-argument overload, which writes IMM tenors name first, so the two outputs can
            // differ.
            string_value = SpecialDateValues.dateToString(millis, false);
            if(string_value == null) {
                if(cal == null) {
                    cal = Calendar.getInstance();
                }
                cal.setTimeInMillis(millis);

                string_value = StringConvertUtilityFunctions.dateToString(cal);
            }
        }
        else if (type_repr == TYPE_REPR_CHAR) {
            // The null character is written as an empty string, the opposite of how parsing an
            // empty string stores 0.
            string_value = (numericValue != 0D) ? String.valueOf((char) numericValue) : EMPTY_STRING;
        }
        else if (type_repr == TYPE_REPR_TIME_ONLY) {
            if(cal == null) {
                // Only time-only values honour the local flag, and only when no Calendar is
                // supplied.
                cal = local ? Calendar.getInstance(GlobalSystem.getLocalTimeZone()) : Calendar.getInstance();
            }

            cal.setTimeInMillis((long) numericValue);
            string_value = StringConvertUtilityFunctions.timeToString(cal, millisIncluded, local);
        }
        else if (type_repr == TYPE_REPR_MONTH_YEAR) {
            if(cal == null) {
                cal = Calendar.getInstance();
            }

            cal.setTimeInMillis((long) numericValue);
            string_value = StringConvertUtilityFunctions.monthYearToString(cal);
        }
        return string_value;
    }

    /**
     * Returns the value as a <CODE>char</CODE>.
     * This method can be applied only to values of char or string types.
     * If the represented string is null or empty, then the null character is returned.
     * If the represented string has more than one character, then only the first character is returned.
     */
    public final char charValue() {
        int type_repr = TYPE_REPRESENTATIONS[type_];

        if (type_repr == TYPE_REPR_CHAR) {
            return (char) numericValue_;
        }

        if(type_repr == TYPE_REPR_STRING) {
            // isNull() is checked first because stringValue_ is null for null values.
            return ( isNull() || stringValue_.length() == 0 ) ? 0 : stringValue_.charAt(0);
        }

        throw new IllegalFieldUsageException("Use charValue() method only on Value objects of char or string types");
    }

    /**
     * Returns the value as a <CODE>Boolean</CODE>.
     * This method can be applied only to values originally of type <code>typeBoolean</code>.
     */
    public final boolean booleanValue() {
        if(type_ != typeBoolean) {
            throw new IllegalFieldUsageException("Use booleanValue() method only on Value objects of boolean type. Type: " + convertTypeToString(type_));
        }
        return (charValue() == YES);
    }

    /**
     * Returns the value as a <code>int</code>.
     * This method can be applied only to values of numeric or char types.
     */
    public final int integerValue() {
        // Only int, double and long representations plus typeChar are allowed; doubles are
        // truncated toward zero. typeBoolean is rejected even though it shares the char
        // representation.
        if (!isTypeNumeric(type_) && type_ != typeChar) {
            throw new IllegalFieldUsageException("Use integerValue() method only on Value objects of numeric or char types");
        }
        return (int) numericValue_;
    }

    /**
     * Same as <code>integerValue</code>.
     */
    public final int intValue() {
        return integerValue();
    }

    /**
     * Returns the value as a <code>long</code>.
     * This method cannot be applied to values of string or boolean types.
     */
    public final long longValue() {
        // Calendar and char types are allowed and return the stored number truncated. For a null
        // value the NaN cast gives 0.
        if (TYPE_REPRESENTATIONS[type_] == TYPE_REPR_STRING
                || type_ == typeBoolean) {
            throw new IllegalFieldUsageException("Do not use longValue() method on Value objects of string or boolean types");
        }
        return (long) numericValue_;
    }

    /**
     * Returns the value as a <code>double</code>.
     * This method can be applied only to values of types with a numeric representation.
     * For data-time values, this method returns time in milliseconds since January 1, 1970 GMT.
     */
    public final double doubleValue() {
        // Every representation code above STRING counts as numeric, so chars and calendar types
        // pass and return raw millis or char codes.
        if (!hasNumericRepresentation(type_)) {
            throw new IllegalFieldUsageException("Do not use doubleValue() method on Value objects of string types");
        }
        return numericValue_;
    }

    /**
     * Returns the value as a <CODE>long</CODE>.
     * This method can be applied only to values of date, time, or month/year types.
     */
    public final long timeValue() {
        if (!isCalendarRepresentation(type_)) {
            throw new IllegalFieldUsageException("Use timeValue() method only on Value objects of date, time, or month/year types");
        }
        return (long) numericValue_;
    }

    public long getNanosSinceEpoch() {
        if (!isCalendarRepresentation(type_)) {
            throw new IllegalFieldUsageException("Use getNanosSinceEpoch() method only on Value objects of date, time, or month/year types");
        }

        // Long.MIN_VALUE stands for null. Milliseconds times 10^6 overflows a long beyond about
        // the year 2262.
        return Double.isNaN(numericValue_) ? Long.MIN_VALUE : (long) (numericValue_ * 1000000);
    }

    public void setNanosSinceEpoch(long nanosSinceEpoch) {
        if (!isCalendarRepresentation(type_)) {
            throw new IllegalFieldUsageException("Use getNanosSinceEpoch() method only on Value objects of date, time, or month/year types");
        }

        if(nanosSinceEpoch == Long.MIN_VALUE) {
            numericValue_ = Double.NaN;
            stringValue_ = null;
        }
        else {
            // Integer division drops sub-millisecond precision: 1,500,999 ns stores 1 ms.
            numericValue_ = nanosSinceEpoch / 1000000;
            // The literal "" is used here rather than EMPTY_STRING. stringValue and append compare
            // that marker by reference, so this relies on string literals being interned to the
            // same instance.
            stringValue_ = "";
        }
    }

    /**
     * Returns the value as a <code>XMLData</code> object.
     * This method can be applied only to values of type <code>typeXMLData</code>.
     */
    public final XMLData xmlDataValue() {
        if (type_ != typeXMLData) {
            throw new IllegalFieldUsageException("Use xmlDataValue() method only on Value of XMLData type. Type: " + convertTypeToString(type_));
        }
        return XMLData.valueOf(stringValue_);
    }

    /**
     * Returns the value as a <code>Configurator</code> object.
     * This method can be applied only to values of type <code>typeConfigurator</code>.
     */
    public final Configurator configuratorValue() {
        if (type_ != typeConfigurator) {
            throw new IllegalFieldUsageException("Use configuratorValue() method only on Value of Configurator type. Type: " + convertTypeToString(type_));
        }
        return Configurator.valueOf(stringValue_);
    }

    /**
     * Tests if the value has been assigned a value.
     * @return true if the value of the object has not been set
     */
    public final boolean isNull() {
        return stringValue_ == null;
    }

    /**
     * Tests if the value is valid according to the passed validation style and list of valid values.<br/>
     * For example, if <code>validationValueList</code> is passed, then the validation succeeds if
     * <code>validValues</code> contains the value represented by this value object. For
     * <code>validationMultipleValueString</code> each space-separated item of this value must be
     * contained in <code>validValues</code>.<br/>
     * Any exception during validation makes the value invalid.
     * @param validValues - the list of valid values that can appear in this type of value
     * @param validationStyle - determines the structure of the <code>validValues</code> list
     * @return true if the value is valid for this validation style and validValues list
     */
    public boolean isValid(String validValues, int validationStyle) {
        // Any exception, including NullPointerException on a null list or value, makes the value
        // invalid rather than propagating.
        try {
            switch (validationStyle) {
            case validationNone:
                return true;

            case validationValueList:
                return isValidAsList(validValues);

            case validationRange:
                return isValidAsRange(validValues);

            case validationDateTime:
                // A null value is NaN, so it fails every greater-than or greater-or-equal check
                // below.
                return numericValue_ > 0D;

            case validationMonthYear:
                boolean result = false;
                String monthYear = stringValue();
                // Only six-character text of the form yyyyMM passes. Years 0 to 9999 and months 1
                // to 12 are accepted.
                if(monthYear.length() == 6) {
                    int year = Integer.parseInt(monthYear.substring(0, 4));
                    int month = Integer.parseInt(monthYear.substring(4, 6));
                    if(year >= 0 && year <= 9999 && month >= 1 && month <= 12)
                        result = true;
                }
                return result;

            case validationPositive:
                return numericValue_ > 0D;

            case validationNonNegative:
                return numericValue_ >= 0D;

            case validationRangeAndValueList:
                // This finds the third pipe, ending the two range bounds. "|1|5|7|" gives
                // rangeList "|1|5|" and validList "7|".
                int pipeIdx = validValues.indexOf("|", validValues.indexOf("|", 1) + 1);
                return (pipeIdx > 0) ? isValidAsRangeList( validValues.substring(0, pipeIdx + 1),
                        validValues.substring(pipeIdx + 1)): false;

            case validationMultipleValueString:
                String[] values = UtilityFunctions.getTokens(stringValue(), SEPARATOR_MULTIPLE_STRING_VALUE);
                result = true;
                StringBuffer sb = new StringBuffer();
                for(int i = 0, n = values.length; result && i < n; i++) {
                    // Each item must appear in the list delimited by pipes.
                    sb.setLength(0);
                    // Each item must appear between pipes, so the list needs leading and trailing
                    // pipes: "|A|B|" matches "A" but "A|B" does not.
                    sb.append("|").append(values[i]).append("|");
                    result = (validValues.indexOf(sb.toString()) >= 0);
                }
                return result;

            case validationOpenValueList:
                return true;

            default:
                return true; // validationNone
            }
        }

        catch (Exception e) {
            return false;
        }
    }

    protected boolean isValidAsList(String validValues) {
        boolean result = false;

        String thisValue = stringValue();

        if (validValues!=null && validValues.length()>0 && thisValue!=null) {
            result =  containsDelimitedToken (stringValue(), validValues);
        }
        return result;
    }

    /**
     * Tests if <code>str</code> occurs in <code>strList</code> delimited by pipes or the list ends.
     */
    private static final boolean containsDelimitedToken(String str, String strList) {
        boolean result = false;
        int idx = -1;
        int tokLen = str.length();
        int lastPos = strList.length() - 1;

        do {
            // This scans each occurrence; a match needs a pipe or the start of the list before it,
            // and a pipe or the list end after it.
            idx = strList.indexOf(str, idx + 1);
            int endIdx = idx + tokLen;
            if (idx >= 0) {
                if (idx <= 0 || strList.charAt(idx - 1) == '|') {
                    // The endIdx >= lastPos test also accepts a match that ends one character
                    // short of the list end, so "AB" in "ABC" matches.
                    if (endIdx >= lastPos || strList.charAt(endIdx) == '|') {
                        result = true;
                    }
                }
            }
        } while (idx >= 0 && idx < strList.length() && !result);

        return result;
    }

    protected boolean isValidAsRange(String validValues) {
        double[] range = new double[2];
        boolean result;

        if (getRangeBounds(validValues, range, type())) {
            double lobound = range[0];
            double hibound = range[1];
            int type_repr = TYPE_REPRESENTATIONS[type_];
            if (hasNumericRepresentation(type_)) {
                result = (numericValue_ >= lobound && numericValue_ <= hibound);
            }
            else if (type_repr == TYPE_REPR_STRING){
                // String types are checked by length against the range, so "|2|4|" accepts two- to
                // four-character strings.
                int len = stringValue().length();
                result = (len >= lobound && len <= hibound);
            }
            else {
                result = false;
            }
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * @invariant rangeList is at least 1 pipe separated range id which delimits a range of numbers
     * @invariant validList is a valid token list string
     */
    protected boolean isValidAsRangeList (String rangeList, String validList) {
        double[] range = new double[2];
        boolean result;

        if (getRangeBounds(rangeList, range, type())) {
            result = false;
            double lobound = range[0];
            double hibound = range[1];
            int type_repr = TYPE_REPRESENTATIONS[type_];
            if (hasNumericRepresentation(type_)) {
                result = (numericValue_ >= lobound && numericValue_ <= hibound);
            }
            else if (type_repr == TYPE_REPR_STRING){
                try {
                    // A string that is not numeric fails the range and falls back to the list
                    // lookup.
                    double value = StringConvertUtilityFunctions.stringToDouble(stringValue());
                    result = (value >= lobound && value <= hibound);
                }
                catch (NumberFormatException nfe) {
                }
            }
            // now check for token in list:
            if (!result) {
                result = isValidAsList(validList);
            }
        }
        else {
            result = false;
        }
        return result;
    }

    protected static final boolean getRangeBounds(String range, double[] bounds, int type) {
        boolean result = false;
        // The search starts at index 1 to skip an optional leading pipe. "|1|5|" gives bounds "1"
        // and "5"; "1|5" gives the same.
        int sepIdx = range.indexOf('|', 1);
        String LoBound;
        String HiBound;
        double lobound;
        double hibound;
        int type_repr = TYPE_REPRESENTATIONS[type];

        if (sepIdx >= 0) {
            LoBound = null;
            if (range.indexOf('|')==0) {
                LoBound = range.substring(1, sepIdx);
            }
            else {
                LoBound = range.substring(0, sepIdx);
            }
            HiBound = null;
            if (range.lastIndexOf('|')==(range.length()-1)) {
                HiBound = range.substring(sepIdx+1, range.length()-1);
            }
            else {
                HiBound = range.substring(sepIdx+1, range.length());
            }
            if (type == typeChar) {
                // Char bounds are compared by their first character's code; an empty bound throws,
                // which isValid reports as invalid.
                lobound = (int)LoBound.charAt(0);
                hibound = (int)HiBound.charAt(0);
            }
            else if (type_repr != TYPE_REPR_DATE_TIME && type_repr != TYPE_REPR_DATE && type_repr != TYPE_REPR_MONTH_YEAR && type_repr != TYPE_REPR_TIME_ONLY) {
                lobound = StringConvertUtilityFunctions.stringToDouble(LoBound);
                hibound = StringConvertUtilityFunctions.stringToDouble(HiBound);
            }
            else {
                // Calendar bounds are parsed by a value of the same type.
                Value0 dtValue = new Value0(type);
                dtValue.setValue(LoBound);
                lobound = dtValue.doubleValue();
                dtValue.setValue(HiBound);
                hibound = dtValue.doubleValue();
            }
            bounds[0] = lobound;
            bounds[1] = hibound;
            result = true;
        }
        // else result is false => the range is not specified
        return result;
    }

    @Override
    public String toString() {
        return stringValue();
    }

    /**
     * Returns true if given value contains same string or has same content
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }

        if(o == null) {
            return false;
        }

        if(o instanceof Value0) {
            Value0 ov = (Value0) o;

            // A null value equals only another null value, whatever the types of the two values.
            if(stringValue_ == null) {
                return ov.stringValue_ == null;
            }
            else if(ov.stringValue_ == null) {
                return false;
            }

            if(TYPE_REPRESENTATIONS[type_] == TYPE_REPR_STRING) {
                if(TYPE_REPRESENTATIONS[ov.type_] == TYPE_REPR_STRING) {
                    return stringValue_.equals(ov.stringValue_);
                }
                return stringValue_.equals(ov.stringValue());
            }
            else {
                if(TYPE_REPRESENTATIONS[ov.type_] == TYPE_REPR_STRING) {
                    return stringValue().equals(ov.stringValue_);
                }
                // Zero and negative zero are treated as equal here. Every other value is compared
                // by its bit pattern, so two NaN values (two nulls) are equal to each other.
                return (numericValue_ == 0D && ov.numericValue_ == 0D)
                        || Double.doubleToLongBits(numericValue_) == Double.doubleToLongBits(ov.numericValue_);
            }
        }

        // Non-Value0 objects are compared through their toString text. This is not symmetric with
        // the other object's equals.
        return stringValue_ != null && stringValue().equals(o.toString());
    }

    @Override
    public int hashCode() {
        // Null values of string types hash like the empty string. Null values of other types hash
        // the NaN bits, so all nulls of non-string types share one hash.
        if(TYPE_REPRESENTATIONS[type_] == TYPE_REPR_STRING) {
            return (stringValue_ != null) ? stringValue_.hashCode() : EMPTY_STRING_HASH;
        }
        else {
            long v = Double.doubleToLongBits(numericValue_);
            return (int)(v ^ (v >>> 32));
        }
    }

    /**
     * Returns below types according to comparison result
     * < 0	If value < field, value before field
     * 0	If value = field, same fields
     * > 0	If value > field, value after field
     */
    @Override
    public final int compareTo(Object o) {
        if(o == null) {
            return 1;
        }
        if(this == o) {
            return 0;
        }
        if(o instanceof Value0) {
            Value0 ov = (Value0) o;

            // A null string-type value is greater than a non-null value of any representation, but
            // less than a null other value only when both are null. This is opposite to the
            // numeric branch, where null sorts first.
            if(TYPE_REPRESENTATIONS[type_] == TYPE_REPR_STRING) {
                if(ov.stringValue_ == null) {
                    return (stringValue_ == null) ? 0 : 1;
                }

                String ostr =
                        (TYPE_REPRESENTATIONS[ov.type_] == TYPE_REPR_STRING) ?
                                ov.stringValue_ :
                                ov.stringValue();
                int result = UtilityFunctions.compareTo(stringValue_, ostr);
                return (result > 0) ? 1 : ((result < 0) ? -1 : 0);
            }
            else {
                if(TYPE_REPRESENTATIONS[ov.type_] == TYPE_REPR_STRING) {
                    if(stringValue_ == null) {
                        return (ov.stringValue_ == null) ? 0 : -1;
                    }

                    final int result = UtilityFunctions.compareTo(stringValue(), ov.stringValue_);
                    return (result > 0) ? 1 : ((result < 0) ? -1 : 0);
                }
                else {
                    // A null (NaN) numeric value sorts before any non-null value. The raw
                    // Integer.MIN_VALUE/MAX_VALUE results are returned instead of -1/1, so callers
                    // that negate the result can overflow on MIN_VALUE.
                    if(Double.isNaN(numericValue_)) {
                        return Double.isNaN(ov.numericValue_) ? 0 : Integer.MIN_VALUE;
                    }
                    else if(Double.isNaN(ov.numericValue_)) {
                        return Integer.MAX_VALUE;
                    }

                    // Numeric values closer than VALUE_COMPARISON_TOLERANCE compare as equal, so
                    // compareTo can return 0 where equals returns false. For example 1.0 and 1.0 +
                    // 1e-11 compare as 0 but are not equal.
                    if(Math.abs(numericValue_ - ov.numericValue_) < VALUE_COMPARISON_TOLERANCE) {
                        return 0;
                    }
                    else if(numericValue_ < ov.numericValue_) {
                        return -1;
                    }
                    else if(numericValue_ > ov.numericValue_) {
                        return 1;
                    }
                    else {
                        final long v = Double.doubleToLongBits(numericValue_);
                        final long ov2 = Double.doubleToLongBits(ov.numericValue_);
                        return (v == ov2 || (numericValue_ == 0D && ov.numericValue_ == 0D)) ? 0
                                : (v < ov2) ? -1 : 1;
                    }
                }
            }
        }
        else if(stringValue_ == null) {
            return -1;
        }
        else {
            // Non-Value0 objects are compared by text.
            int result = UtilityFunctions.compareTo(stringValue(), o.toString());
            return (result > 0) ? 1 : ((result < 0) ? -1 : 0);
        }
    }

    public static final int getTypeRepresentation(int type) {
        return TYPE_REPRESENTATIONS[type];
    }

    public static final boolean isTypeNumeric(int type) {
        int type_repr = TYPE_REPRESENTATIONS[type];
        // Only the int, double and long representation codes (1 to 3) count as numeric. Calendar
        // and char types, coded above these, do not.
        return (type_repr >= TYPE_REPR_INT && type_repr <= TYPE_REPR_LONG);
    }

    public static final boolean canHaveNumericRepresentation(int type) {
        int type_repr = TYPE_REPRESENTATIONS[type];
        return (type_repr >= TYPE_REPR_INT);
    }

    public static boolean isTypeSupported(String typeName) {
        if (TYPE_CODES_BY_NAME == null) {
            initTypeNames();
        }
        // The map returns Integer.MIN_VALUE for missing keys, so that value means "unknown name".
        return TYPE_CODES_BY_NAME.get(typeName) != Integer.MIN_VALUE;
    }

    public static final boolean isTypeRepresentedAsString(int type) {
        return TYPE_REPRESENTATIONS[type] == TYPE_REPR_STRING;
    }

    public static final boolean isTypeRepresentedAsChar(int type) {
        return TYPE_REPRESENTATIONS[type] == TYPE_REPR_CHAR;
    }

    public static final boolean isTypeRepresentedAsDouble(int type) {
        return TYPE_REPRESENTATIONS[type] == TYPE_REPR_DOUBLE;
    }

    public static final boolean isTypeRepresentedAsInt(int type) {
        return TYPE_REPRESENTATIONS[type] == TYPE_REPR_INT;
    }

    public static final boolean isTypeRepresentedAsLong(int type) {
        return TYPE_REPRESENTATIONS[type] == TYPE_REPR_LONG;
    }

    public static final boolean isTypeRepresentedAsTimeOnly(int type) {
        return TYPE_REPRESENTATIONS[type] == TYPE_REPR_TIME_ONLY;
    }

    public static final boolean isTypeRepresentedAsTime(int type) {
        return TYPE_REPRESENTATIONS[type] == TYPE_REPR_DATE_TIME;
    }

    public static final boolean isTypeRepresentedAsDate(int type) {
        return TYPE_REPRESENTATIONS[type] == TYPE_REPR_DATE;
    }

    public static final boolean isTypeRepresentedAsMonthYear(int type) {
        return TYPE_REPRESENTATIONS[type] == TYPE_REPR_MONTH_YEAR;
    }

    public static boolean isTypesRepresentationEqual(int type1, int type2) {
        return TYPE_REPRESENTATIONS[type1] == TYPE_REPRESENTATIONS[type2];
    }

    public static boolean isTypesRepresentationEqual(String t1, String t2) {
        if (isTypeSupported(t1) && isTypeSupported(t2)) {
            return isTypesRepresentationEqual(convertType(t1), convertType(t2));
        }
        else {
            return false;
        }
    }

    private static final boolean hasNumericRepresentation(int type) {
        return TYPE_REPRESENTATIONS[type] >= TYPE_REPR_INT;
    }

    public static final boolean isCalendarRepresentation(int type) {
        return hasCalendarRepresentation(TYPE_REPRESENTATIONS[type]);
    }

    private static final boolean hasCalendarRepresentation(int type_repr) {
        return type_repr == TYPE_REPR_DATE || type_repr == TYPE_REPR_DATE_TIME || type_repr == TYPE_REPR_MONTH_YEAR || type_repr == TYPE_REPR_TIME_ONLY;
    }

    /**
     * Creates a value object of the most appropriate type for the specified object.
     * @param o an object to become a source of information for the created value
     * @return a <code>Value</code> object, containing on entry of <code>o</code>, or <code>null</code> if <code>o</code> is <code>null</code>
     * @exception IllegalArgumentException if <code>o</code> is of an inappropriate type
     */
    public static Value0 valueOf(Object o) {
        if (null == o) return null;
        Value0 v;
        if(o instanceof Value0) {
            v = new Value0((Value0) o);
        }
        else if (o instanceof String) {
            v = new Value0(typeAlphaNumeric);
            v.setValue((String)o);
        }
        else if (o instanceof Integer) {
            v = new Value0(typeInteger);
            v.setValue(((Integer)o).intValue());
        }
        else if (o instanceof MutableInteger) {
            v = new Value0(typeInteger);
            v.setValue(((MutableInteger)o).getValue());
        }
        else if (o instanceof Double) {
            v = new Value0(typeDouble);
            v.setValue(((Double)o).doubleValue());
        }
        else if (o instanceof MutableDouble) {
            v = new Value0(typeDouble);
            v.setValue(((MutableDouble)o).getValue());
        }
        else if (o instanceof Long) {
            v = new Value0(typeLong);
            v.setValue(((Long)o).longValue());
        }
        else if (o instanceof MutableLong) {
            v = new Value0(typeLong);
            v.setValue(((MutableLong)o).getValue());
        }
        else if (o instanceof Date) {
            v = new Value0(typeTime);
            v.setValue(((Date)o).getTime());
        }
        else if (o instanceof Character) {
            v = new Value0(typeChar);
            v.setValue(((Character)o).charValue());
        }
        else if (o instanceof MutableCharacter) {
            v = new Value0(typeChar);
            v.setValue(((MutableCharacter)o).getValue());
        }
        else if (o instanceof Boolean) {
            v = new Value0(typeBoolean);
            v.setValue(((Boolean)o).booleanValue());
        }
        else if (o instanceof MutableBoolean) {
            v = new Value0(typeBoolean);
            v.setValue(((MutableBoolean)o).getValue());
        }
        else if (o instanceof XMLData) {
            v = new Value0(typeXMLData);
            v.setValue(o);
        }
        else if (o instanceof Configurator) {
            v = new Value0(typeConfigurator);
            v.setValue((Configurator) o);
        }
        else {
            throw new IllegalArgumentException("Cannot create Value from value of type " + o.getClass());
        }
        return v;
    }

    /**
     * Creates a value object of the specified type for the given object.
     * Any data from the given object required for construction the value object
     * is copied during the construction.
     * @param o an object to become a source of information for the created value
     * @param type indicates the type of the value
     * @return a <code>Value</code> object, containing on entry of <code>o</code>
     */
    public static Value0 valueOf(Object o, int type) {
        Value0 v = new Value0(type);
        v.setValue(o);
        return v;
    }

    /**
     * Creates a value object with the specified integer as the value and the integer field type.
     */
    public static Value0 valueOf(int d) {
        Value0 v = new Value0(typeInteger);
        v.setValue(d);
        return v;
    }

    /**
     * Creates a value object with the specified long integer as the value and the default long integer type.
     */
    public static Value0 valueOf(long l) {
        Value0 v = new Value0(typeLong);
        v.setValue(l);
        return v;
    }

    /**
     * Creates a value object with the specified double value as the value and the default double type.
     */
    public static Value0 valueOf(double d) {
        Value0 v = new Value0(typeDouble);
        v.setValue(d);
        return v;
    }

    /**
     * Creates a value object with the specified character value as the value and the default alphanumeric type.
     */
    public static Value0 valueOf(char c) {
        Value0 v = new Value0(typeAlphaNumeric);
        v.setValue(c);
        return v;
    }

    /**
     * Creates a value object with the specified string value as the value and the default alphanumeric type.
     */
    public static Value0 valueOf(String s) {
        if (null == s) return null;
        Value0 v = new Value0(typeAlphaNumeric);
        v.setValue(s);
        return v;
    }

    /**
     * Creates a value object with the specified boolean value and the default boolean type.
     */
    public static Value0 valueOf(boolean b) {
        Value0 v = new Value0(typeBoolean);
        v.setValue(b);
        return v;
    }

    /**
     * Returns a string representation of a validation style.
     * Currently the following styles are supported:<br/>
     * <ul>
     * <li>none
     * <li>list
     * <li>range
     * <li>datetime
     * <li>month-year
     * <li>positive
     * <li>non negative
     * <li>range-list
     * <li>multiple value string
     * <li>open list
     * </ul>
     * In case that the requested style is invalid, "none" is returned.
     * @param validationStyle - the style of validation, one of the validation constants
     * @return the name of the validation style
     */
    public static String convertValidationStyleToString(int validationStyle) {
        if(VALIDATION_STYLES_BY_CODE == null) {
            initValidationStyles();
        }

        String style = VALIDATION_STYLES_BY_CODE.getValue(validationStyle);
        return (style != null) ? style : "none";
    }

    /**
     * Converts a textual identifier of a validation style to its type code.
     * In case of incorrect style string <code>validationNone</code> is returned.
     * @see #convertValidationStyleToString(int)
     * @param name - the name of validation style
     * @return the code of the validation style
     */
    public static int convertValidationStyle(String name) {
        if(VALIDATION_STYLES_BY_CODE == null) {
            initValidationStyles();
        }

        int style = VALIDATION_STYLES_BY_CODE.getKey(name);
        return (style != Integer.MIN_VALUE) ? style : Value0.validationNone;
    }

    /**
     * Returns <code>true</code> if given validation style is used in conjunction with field's list of valid values.
     * The following styles use this mechanism:<ul>
     * <li>validationValueList
     * <li>validationRangeAndValueList
     * <li>validationOpenValueList
     * </ul>
     * @param validationStyle - the validation style being checked
     * @return <code>true</code> if the given style is used in field validation, <code>false</code> if not
     */
    public static boolean isListValidationStyleUsed(int validationStyle) {
        return (UtilityFunctions.indexOfInArray(validationStyle, Value0.LIST_VALIDATION_STYLES) >= 0);
    }

    /**
     * Synchronized, with a null check inside, so concurrent callers build the map once. The
     * unsynchronized null checks in callers may still see the map before it is filled.
     */
    private static synchronized void initValidationStyles() {
        if(VALIDATION_STYLES_BY_CODE != null) {
            return;
        }

        VALIDATION_STYLES_BY_CODE = new IntToObjectDualHashMap<String>();
        addValidationStyle("none", Value0.validationNone);
        addValidationStyle("list", Value0.validationValueList);
        addValidationStyle("range", Value0.validationRange);
        addValidationStyle("datetime", Value0.validationDateTime);
        addValidationStyle("month-year", Value0.validationMonthYear);
        addValidationStyle("positive", Value0.validationPositive);
        addValidationStyle("non negative", Value0.validationNonNegative);
        addValidationStyle("range-list", Value0.validationRangeAndValueList);
        addValidationStyle("multiple value string", Value0.validationMultipleValueString);
        addValidationStyle("open list", Value0.validationOpenValueList);
    }

    private static synchronized void initTypeNames() {
        if(TYPE_CODES_BY_NAME != null) {
            return;
        }

        // TYPE_CODES_BY_NAME is assigned before TYPE_NAMES_BY_CODE. A caller testing only the
        // second could see it still null and re-enter, which the guard tolerates.
        TYPE_CODES_BY_NAME = new ObjectToIntHashMap<String>(Value0.TYPE_REPRESENTATIONS.length);
        TYPE_NAMES_BY_CODE = new IntToObjectHashMap<String>(Value0.TYPE_REPRESENTATIONS.length);

        addTypeName("none", Value0.typeNone);
        addTypeName("integer", Value0.typeInteger);
        addTypeName("int", Value0.typeInteger);
        addTypeName("float", Value0.typeDouble);
        addTypeName("double", Value0.typeDouble);
        addTypeName("String", Value0.typeAlphaNumeric);
        addTypeName("alphaNumeric", Value0.typeAlphaNumeric);
        addTypeName("data", Value0.typeRawData);
        addTypeName("rawData", Value0.typeRawData);
        addTypeName("Length", Value0.typeLength);
        // "Length" is already mapped to typeLength, so this line only gives typeRawDataLen a name.
        // convertType("Length") returns typeLength.
        addTypeName("Length", Value0.typeRawDataLen);
        addTypeName("rawDataLen", Value0.typeRawDataLen);
        addTypeName("date", Value0.typeDate);
        addTypeName("time", Value0.typeTime);
        addTypeName("monthYear", Value0.typeMonthYear);
        addTypeName("month-year", Value0.typeMonthYear);
        addTypeName("dayOfMonth", Value0.typeDayOfMonth);
        addTypeName("day-of-month", Value0.typeDayOfMonth);
        addTypeName("long", Value0.typeLong);
        addTypeName("Boolean", Value0.typeBoolean);
        addTypeName("boolean", Value0.typeBoolean);
        addTypeName("char", Value0.typeChar);
        addTypeName("XMLData", Value0.typeXMLData);
        addTypeName("Qty", Value0.typeQty);
        addTypeName("Price", Value0.typePrice);
        addTypeName("PriceOffset", Value0.typePriceOffset);
        addTypeName("Amt", Value0.typeAmt);
        addTypeName("Currency", Value0.typeCurrency);
        addTypeName("Exchange", Value0.typeExchange);
        addTypeName("UTCTimestamp", Value0.typeUTCTimestamp);
        addTypeName("UTCTimeOnly", Value0.typeUTCTimeOnly);
        addTypeName("LocalMktDate", Value0.typeLocalMktDate);
        addTypeName("UTCDateOnly", Value0.typeUTCDate);
        addTypeName("UTCDate", Value0.typeUTCDate);
        addTypeName("MultipleValueString", Value0.typeMultipleValueString);
        addTypeName("NumInGroup", Value0.typeNumInGroup);
        addTypeName("SeqNum", Value0.typeSeqNum);
        addTypeName("TagNum", Value0.typeTagNum);
        addTypeName("Percentage", Value0.typePercentage);
        addTypeName("Country", Value0.typeCountry);
        addTypeName("Configurator", Value0.typeConfigurator);

        addTypeName("BigChar", Value0.typeBigChar);
    }

    private static void addTypeName(String typeName, int typeCode) {
        // The first registration wins in both directions. Earlier names are the canonical names
        // for their codes, and repeated names keep their first code.
        if(!TYPE_CODES_BY_NAME.containsKey(typeName)) {
            TYPE_CODES_BY_NAME.put(typeName, typeCode);
        }

        if(!TYPE_NAMES_BY_CODE.containsKey(typeCode)) {
            TYPE_NAMES_BY_CODE.put(typeCode, typeName);
        }
    }

    private static void addValidationStyle(String style, int code) {
        VALIDATION_STYLES_BY_CODE.put(code, style);
    }

    /** Converts a type name (e.g. "integer", "float", "String", "UTCTimestamp") to its type code.
     *  For an unknown name typeNone is returned.
     */
    public static int convertType(String type) {
        if (TYPE_CODES_BY_NAME == null) {
            initTypeNames();
        }

        int typeCode = TYPE_CODES_BY_NAME.get(type);
        return (typeCode != Integer.MIN_VALUE) ? typeCode : Value0.typeNone;
    }

    /** Converts a type code to its name; "typeNone" is returned for an unknown code. */
    public static String convertTypeToString(int type) {
        if(TYPE_NAMES_BY_CODE == null) {
            initTypeNames();
        }

        final String typeName = TYPE_NAMES_BY_CODE.get(type);
        return (typeName != null) ? typeName : "typeNone";
    }

    /** Returns true if the two types are comparable, i.e. they can be compared <code>iff typeFirst.compareTo(typeSecond) </code>*/
    public static boolean isTypesComparable(int typeFirst, int typeSecond) {
        if(typeFirst == typeSecond) {
            return true;
        }

        if(COMPARABLE_TYPES_BY_TYPE == null) {
            initComparableTypes();
        }

        final Set<Integer> set = COMPARABLE_TYPES_BY_TYPE.get(typeFirst);
        return (set != null) ? set.contains(typeSecond) : false;
    }

    /** Returns true if the two types are comparable, i.e. they can be compared <code>iff typeFirst.compareTo(typeSecond) </code>*/
    public static boolean isTypesComparable(String typeFirst, String typeSecond) {
        if(isTypeSupported(typeFirst) && isTypeSupported(typeSecond)) {
            return isTypesComparable(convertType(typeFirst), convertType(typeSecond));
        }
        return false;
    }

    private static synchronized void initComparableTypes() {
        if(COMPARABLE_TYPES_BY_TYPE != null) {
            return;
        }
        COMPARABLE_TYPES_BY_TYPE = new IntToObjectHashMap<Set<Integer>>(PrimeNumbers.getNearestGreaterPrime(COMPARABLE_TYPE_GROUPS.length));
        for(int i = 0; i < COMPARABLE_TYPE_GROUPS.length; i++) {
            final int[] group = COMPARABLE_TYPE_GROUPS[i];
            final Set<Integer> set = new HashSet<Integer>(group.length);
            // All members of a group share one Set instance; it must not be modified per type.
            for(int j = 0; j < group.length; j++) {
                set.add(group[j]);
            }
            for(int j = 0; j < group.length; j++) {
                COMPARABLE_TYPES_BY_TYPE.put(group[j], set);
            }
        }
    }

    public static final void setOptimizeForSpeed(boolean flag) {
        OptimizeForSpeed_ = flag;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeByte(type_);
        if(hasNumericRepresentation(type_)) {
            // Numeric types write a null flag plus the double. String types write the string
            // object, so the two layouts differ by type.
            out.writeBoolean(stringValue_ == null);
            out.writeDouble(numericValue_);
        }
        else {
            out.writeObject(stringValue_);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        type_ = in.readByte();

        if(hasNumericRepresentation(type_)) {
            boolean isNull = in.readBoolean();
            numericValue_ = in.readDouble();
            stringValue_ = isNull ? null : EMPTY_STRING;
        }
        else {
            stringValue_ = (String) in.readObject();
            numericValue_ = 0D;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(type_);

        if(hasNumericRepresentation(type_)) {
            out.writeBoolean(stringValue_ == null);
            out.writeDouble(numericValue_);
        }
        else {
            if(stringValue_ == null) {
                // -1 marks null and 1 marks present. writeUTF limits the string to 65535 encoded
                // bytes.
                out.writeByte(-1);
            }
            else {
                out.writeByte(1);
                out.writeUTF(stringValue_);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        type_ = in.readByte();

        if(hasNumericRepresentation(type_)) {
            final boolean isNull = in.readBoolean();
            numericValue_ = in.readDouble();
            // The null flag restores the EMPTY_STRING marker, which reference checks in
            // stringValue and append rely on.
            stringValue_ = isNull ? null : EMPTY_STRING;
        }
        else {
            stringValue_ = (in.readByte() == -1) ? null : in.readUTF();
            numericValue_ = 0D;
        }
    }

    public void append(Appendable a, Calendar cal, boolean millisIncluded) throws IOException {
        if(stringValue_ == null) {
            a.append(EMPTY_STRING);
            return;
        }
        else if(stringValue_ != EMPTY_STRING) {
            a.append(stringValue_);
            return;
        }
        int type_repr = TYPE_REPRESENTATIONS[type_];

        if(type_repr == TYPE_REPR_STRING) {
            a.append(stringValue_);
            return;
        }
        if (type_repr == TYPE_REPR_DOUBLE) {
            StringConvertUtilityFunctions.appendDouble(a, numericValue_);
        }
        else if (type_repr == TYPE_REPR_INT) {
            StringConvertUtilityFunctions.appendInt(a, (int) numericValue_);
        }
        else if (type_repr == TYPE_REPR_LONG) {
            a.append(Long.toString((long) numericValue_));
        }
        else if (type_repr == TYPE_REPR_DATE_TIME) {
            if(cal == null) {
                cal = Calendar.getInstance();
            }
            cal.setTimeInMillis((long) numericValue_);

            if(cal.get(Calendar.YEAR) == 1970
                    && cal.get(Calendar.MONTH) == Calendar.DECEMBER
                    && cal.get(Calendar.DATE) == 28) {
                StringConvertUtilityFunctions.appendTime(a, cal, millisIncluded);
            }
            else {
                StringConvertUtilityFunctions.appendDateTime(a, cal, millisIncluded);
            }
        }
        else if (type_repr == TYPE_REPR_DATE) {
            long millis = (long) numericValue_;
            // The one-argument overload formats IMM tenors name first, unlike
            // convertNumericValueToString.
            String string_value = SpecialDateValues.dateToString(millis);
            if(string_value != null) {
                a.append(string_value);
            }
            else {
                if(cal == null) {
                    cal = Calendar.getInstance();
                }
                cal.setTimeInMillis(millis);
                StringConvertUtilityFunctions.appendDate(a, cal);
            }
        }
        else if (type_repr == TYPE_REPR_CHAR) {
            if(numericValue_ != 0D) {
                a.append(String.valueOf((char) numericValue_));
            }
        }
        else if (type_repr == TYPE_REPR_TIME_ONLY) {
            if(cal == null) {
                cal = Calendar.getInstance();
            }

            cal.setTimeInMillis((long) numericValue_);
            StringConvertUtilityFunctions.appendTime(a, cal, millisIncluded);
        }
        else if (type_repr == TYPE_REPR_MONTH_YEAR) {
            if(cal == null) {
                cal = Calendar.getInstance();
            }
            cal.setTimeInMillis((long) numericValue_);
            StringConvertUtilityFunctions.appendMonthYear(a, cal);
        }
    }

    public static void main(String args[]) {
        Value0 values[] = {
                new Value0(Value0.typeUTCTimeOnly), new Value0(Value0.typeUTCDate),
                new Value0(Value0.typeMonthYear), new Value0(Value0.typeUTCTimestamp) };
        Calendar c = Calendar.getInstance();
        c.set(2005, Calendar.MAY, 9, 14, 34, 28);
        c.set(Calendar.MILLISECOND, 345);

        for (int i=0; i<values.length; i++) {
            try {
                values[i].setValue(c.getTime());
                System.out.println("Value string ["+i+"] = "+values[i].toString());
            }
            catch (Exception e) {
                System.out.println("Value string ["+i+"]: error: "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private static final void testIsValidTimeRanges() {
        String timeRangesList = "07:00:00.000|16:00:00.000|19:15:00.000|19:17:00.000";
        Value0[] values = {
                new Value0("06:55:00", Value0.typeUTCTimeOnly),
                new Value0("07:00:00", Value0.typeUTCTimeOnly),
                new Value0("07:30:00", Value0.typeTime),
                new Value0("16:00:00", Value0.typeTime),
                new Value0("16:05:00", Value0.typeTime),
                new Value0("19:14:00", Value0.typeTime),
                new Value0("19:15:00", Value0.typeTime),
                new Value0("19:16:00", Value0.typeTime),
                new Value0("19:17:00", Value0.typeTime),
                new Value0("19:18:00", Value0.typeTime),
        };
        for (int i=0, n=values.length; i<n; i++) {
            System.out.println(values[i]+" "+values[i].isValid(timeRangesList, Value0.validationRangeAndValueList));
        }

    }

    private static final class SpecialFixedDateInfo implements Comparable<SpecialFixedDateInfo> {
        public long longValue_;
        public String stringValue_;

        public SpecialFixedDateInfo(long longValue, String stringValue) {
            longValue_ = longValue;
            stringValue_ = stringValue;
        }

        @Override
        public int compareTo(SpecialFixedDateInfo info) {
            // The difference is cast to int. The special values lie within a few hundred thousand
            // of each other, so this never overflows here.
            return (int)(longValue_ - info.longValue_);
        }
    }

    private static final class SpecialFloatingDateInfo implements Comparable<SpecialFloatingDateInfo> {
        public long longValue_;
        public long maxValuesCount_;
        public String stringValue_;

        public SpecialFloatingDateInfo(long longValue, long maxValuesCount, String stringValue) {
            longValue_ = longValue;
            maxValuesCount_ = maxValuesCount;
            stringValue_ = stringValue;
        }

        public boolean isInRange(long longValue) {
            // The range excludes the base and includes base+max: TENOR_MONTHS_DATE + 3 is "3M",
            // and the base itself is no tenor.
            return longValue > longValue_ && longValue <= longValue_ + maxValuesCount_;
        }

        @Override
        public int compareTo(SpecialFloatingDateInfo info) {
            return (int)(longValue_ - info.longValue_);
        }
    }

    /**
     * Special date values (tenors) encoded as reserved numeric values.
     */
    public static class SpecialDateValues {
        public static final boolean HandleSpecialDateValues_ =
                "true".equalsIgnoreCase(System.getProperties().getProperty("handleSpecialDateValues", "false"));

        // If true, tenors are formatted as name followed by number (e.g. "Y3"),
        // otherwise as number followed by name (e.g. "3Y").
        public static final boolean TENOR_NAME_BEFORE_NUMBER = false;

        public static final boolean TENOR_IMM_IS_SPECIAL = true;

        public static final long MAX_TENOR_YEARS = 80;
        public static final long MAX_TENOR_BUSINESS_DAYS = 20857;
        public static final long MAX_TENOR_WEEKS = 4160L;
        public static final long MAX_TENOR_MONTHS = MAX_TENOR_YEARS * 12;
        public static final long MAX_TENOR_IMMS = 4;

        /**
         * The special values sit in a reserved band of small millisecond numbers, a few days after
         * the epoch. A real date there is read as a tenor when special handling is on.
         */
        public static final long DATE_NOT_FOUND = 254024000L;
        public static final long ON_DATE = DATE_NOT_FOUND + 1L;
        public static final long TN_DATE = DATE_NOT_FOUND + 2L;
        public static final long SP_DATE = DATE_NOT_FOUND + 3L;
        public static final long SN_DATE = DATE_NOT_FOUND + 4L;
        public static final long SPOT_DATE = DATE_NOT_FOUND + 5L;
        public static final long TENOR_TODAY_DATE = DATE_NOT_FOUND + 6L;
        public static final long TENOR_TOMORROW_DATE = DATE_NOT_FOUND + 7L;
        public static final long TENOR_SPOT_NEXT_DATE = DATE_NOT_FOUND + 8L;

        public static final long TENOR_BUSINESS_DATE = 254026000L;
        public static final long TENOR_WEEKS_DATE = 254056000L;
        public static final long TENOR_MONTHS_DATE = 254061000L;
        public static final long TENOR_YEARS_DATE = 254062000L;
        public static final long TENOR_IMM_DATE = 254063000L;

        public static final String ON_STRING = "ON";
        public static final String TN_STRING = "TN";
        public static final String SP_STRING = "SP";
        public static final String SN_STRING = "SN";
        public static final String SPOT_STRING = "SPOT";
        public static final String TENOR_TODAY = "O";
        public static final String TENOR_TOMORROW = "T";
        public static final String TENOR_SPOT_NEXT = SN_STRING;
        public static final String TENOR_BUSINESS_DAYS = "B";
        public static final String TENOR_WEEKS = "W";
        public static final String TENOR_MONTHS = "M";
        public static final String TENOR_YEARS = "Y";
        public static final String TENOR_IMM = "IMM";

        private static SpecialFixedDateInfo[] FIXED_DATE_INFOS = null;
        private static SpecialFloatingDateInfo[] FLOATING_DATE_INFOS = null;

        static {
            ArrayList<SpecialFixedDateInfo> list = new ArrayList<SpecialFixedDateInfo>(20);
            // Fixed-date values
            list.add(new SpecialFixedDateInfo(ON_DATE, ON_STRING));
            list.add(new SpecialFixedDateInfo(TN_DATE, TN_STRING));
            list.add(new SpecialFixedDateInfo(SP_DATE, SP_STRING));
            list.add(new SpecialFixedDateInfo(SN_DATE, SN_STRING));
            list.add(new SpecialFixedDateInfo(SPOT_DATE, SPOT_STRING));
            list.add(new SpecialFixedDateInfo(TENOR_TODAY_DATE, TENOR_TODAY));
            list.add(new SpecialFixedDateInfo(TENOR_TOMORROW_DATE, TENOR_TOMORROW));
            // "SN" is registered both as SN_STRING and as TENOR_SPOT_NEXT
            list.add(new SpecialFixedDateInfo(TENOR_SPOT_NEXT_DATE, TENOR_SPOT_NEXT));
            FIXED_DATE_INFOS = list.toArray(new SpecialFixedDateInfo[list.size()]);

            // Add floating-date values, make sure they don't overlap
            ArrayList<SpecialFloatingDateInfo> floatingList = new ArrayList<SpecialFloatingDateInfo>(20);
            floatingList.add(new SpecialFloatingDateInfo(TENOR_BUSINESS_DATE, MAX_TENOR_BUSINESS_DAYS, TENOR_BUSINESS_DAYS));
            floatingList.add(new SpecialFloatingDateInfo(TENOR_WEEKS_DATE, MAX_TENOR_WEEKS, TENOR_WEEKS));
            floatingList.add(new SpecialFloatingDateInfo(TENOR_MONTHS_DATE, MAX_TENOR_MONTHS, TENOR_MONTHS));
            floatingList.add(new SpecialFloatingDateInfo(TENOR_YEARS_DATE, MAX_TENOR_YEARS, TENOR_YEARS));
            if(TENOR_IMM_IS_SPECIAL) {
                floatingList.add(new SpecialFloatingDateInfo(TENOR_IMM_DATE, MAX_TENOR_IMMS, TENOR_IMM));
            }
            FLOATING_DATE_INFOS = floatingList.toArray(new SpecialFloatingDateInfo[floatingList.size()]);

            // Sort the floating tenors and shrink any range that overlaps the next one.
            Arrays.sort(FLOATING_DATE_INFOS);
            for (int i = 0; i < FLOATING_DATE_INFOS.length - 1; i++) {
                // The floating ranges must not overlap. When one does, it is shrunk to end just
                // before the next base and a warning is printed. Business days (base 254026000
                // plus 20857) end at 254046857, below the weeks base 254056000, so no range
                // overlaps with these constants.
                if (FLOATING_DATE_INFOS[i].longValue_ + FLOATING_DATE_INFOS[i].maxValuesCount_ >= FLOATING_DATE_INFOS[i + 1].longValue_) {
                    long max = FLOATING_DATE_INFOS[i + 1].longValue_ - FLOATING_DATE_INFOS[i].longValue_ - 1L;
                    System.err.println("*** error: Special date values for " + FLOATING_DATE_INFOS[i].stringValue_ + " overlap with values for "
                            + FLOATING_DATE_INFOS[i + 1].stringValue_ + ". Decreasing range to " + max);
                    FLOATING_DATE_INFOS[i].maxValuesCount_ = max;
                }
            }
        }

        public static String dateToString(long date) {
            boolean timeToMaturityOnly = false;

            // IMM tenors are formatted with the name first
            if(TENOR_IMM_IS_SPECIAL && TENOR_IMM_DATE < date && date <= TENOR_IMM_DATE + MAX_TENOR_IMMS) {
                timeToMaturityOnly = true;
            }

            return dateToString(date, timeToMaturityOnly);
        }

        public static String dateToString(long date, boolean timeToMaturityOnly) {
            // Without the system property, no value is treated as special and null is returned.
            if (HandleSpecialDateValues_) {
                for(int i = 0; i < FIXED_DATE_INFOS.length; i++) {
                    if(FIXED_DATE_INFOS[i].longValue_ == date) {
                        return FIXED_DATE_INFOS[i].stringValue_;
                    }
                }

                for(int i = 0; i < FLOATING_DATE_INFOS.length; i++) {
                    if(FLOATING_DATE_INFOS[i].isInRange(date)) {
                        StringBuilder builder = new StringBuilder(12);
                        if(timeToMaturityOnly){
                            builder.append(FLOATING_DATE_INFOS[i].stringValue_).append(date - FLOATING_DATE_INFOS[i].longValue_);
                        }
                        else{
                            builder.append(date - FLOATING_DATE_INFOS[i].longValue_).append(FLOATING_DATE_INFOS[i].stringValue_);
                        }
                        return builder.toString();
                    }
                }
            }
            return null;
        }

        public static final class CompositeTenor {
            private String name_;
            private long duration_;
            private long baseValue_;

            private CompositeTenor(String name, long duration, long baseValue) {
                name_ = name;
                duration_ = duration;
                baseValue_ = baseValue;
            }

            public String getName() {
                return name_;
            }

            public long getDuration() {
                return duration_;
            }

            public long getSpecialLongValue() {
                return baseValue_ + duration_;
            }

            public String getStringValue(boolean timeToMaturityOnly) {
                StringBuilder builder = new StringBuilder(12);

                if(timeToMaturityOnly) {
                    builder.append(name_).append(duration_);
                }
                else {
                    builder.append(duration_).append(name_);
                }
                return builder.toString();
            }
        }

        /**
         * Parses the count of a tenor written as name and number in either order; returns -1 if it cannot be parsed.
         */
        private static long parseTenorCount(String dateString, String tenorType) {
            long duration = -1;
            // Tenors may be written either way: "M3" and "3M" both give 3. A tenor name that is
            // neither prefix nor suffix yields -1.
            if(dateString.startsWith(tenorType)) {
                try {
                    duration = Long.parseLong(dateString.substring(tenorType.length()));
                }
                catch(NumberFormatException nfe) {
                }

            }
            else if(dateString.endsWith(tenorType)) {
                try {
                    duration = Long.parseLong(dateString.substring(0, dateString.length() - tenorType.length()));
                }
                catch(NumberFormatException nfe) {
                }
            }
            return duration;
        }

        public static CompositeTenor getCompositeTenor(String dateString) {
            // Ranges are tried in sorted base order, so the first tenor whose name fits the string
            // wins.
            for(int i = 0; i < FLOATING_DATE_INFOS.length; i++) {
                long duration = parseTenorCount(dateString, FLOATING_DATE_INFOS[i].stringValue_);
                // Zero and counts above the range maximum are rejected, so "0M" and "81Y" are not
                // tenors.
                if(duration > 0L && duration <= FLOATING_DATE_INFOS[i].maxValuesCount_) {
                    return new CompositeTenor(FLOATING_DATE_INFOS[i].stringValue_, duration, FLOATING_DATE_INFOS[i].longValue_);
                }
            }
            return null;
        }

        public static long stringToDate(String dateString) {
            if (HandleSpecialDateValues_ && dateString != null) {

                // "SN" matches SN_DATE first, so TENOR_SPOT_NEXT_DATE is never produced by
                // parsing, though it still formats as "SN".
                for(int i = 0; i < FIXED_DATE_INFOS.length; i++) {
                    if(FIXED_DATE_INFOS[i].stringValue_.equals(dateString)) {
                        return FIXED_DATE_INFOS[i].longValue_;
                    }
                }

                CompositeTenor compositeDate = getCompositeTenor(dateString);
                if(compositeDate != null) {
                    return compositeDate.getSpecialLongValue();
                }
            }
            return DATE_NOT_FOUND;
        }
    }
}
