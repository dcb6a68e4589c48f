package com.zalrizo.util.value;

import com.zalrizo.util.CharUtils;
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
import com.zalrizo.util.time.ITimeService;
import com.zalrizo.util.time.NanoUtil;
import com.zalrizo.util.time.SystemTime;
import com.zalrizo.util.value.datetime.NanoTimestampFormat;
import com.zalrizo.util.value.datetime.SubSecondPrecision;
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
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Value class provides support for different types of values: integers, doubles, strings, and others.
 * 
 * If a Value is created with the type of typeNone, then any value can be set in it later.
 * When data type is explicitly specified, its value can be set using the method setValue.
 * It is an error to set value of one type to a Value of a different type. An exception
 * will be thrown if a value is set to a Value of an incompatible type.
 * A special value (the state when the Field has no value) is supported, which can be accessed
 * using isNull method. 
 * 
 * The Value class is NOT thread-safe.
 * 
 */
public class Value implements Externalizable, Cloneable, Comparable<Object>  {
     
	/** Read from the optimizeForSpeed system property */
	public static boolean OptimizeForSpeed_ = "true".equals(System.getProperties().getProperty("optimizeForSpeed", "false"));
	
	public static final boolean WRITE_MILLIS = true;
	
	public static final int DEFAULT_SUBSECOND_PRECISION = 3;
	
	// Value types and syntaxes
	
	public static final int typeNone 		= 0;
	public static final int typeInteger 	= 1;
	public static final int typeDouble 		= 2;
	public static final int typeAlphaNumeric 	= 3;
	public static final int typeRawDataLen 	= 4;
	public static final int typeRawData 		= 5;
	public static final int typeDate 		= 6;
	public static final int typeTime 		= 7;
	public static final int typeMonthYear 	= 8;
	public static final int typeDayOfMonth 	= 9;
	public static final int typeLong 		= 10;
	public static final int typeBoolean 	= 11;
	public static final int typeXMLData 	= 12;
	public static final int typeQty 			= 13;
	public static final int typePrice 		= 14;
	public static final int typePriceOffset 	= 15;
	public static final int typeAmt 			= 16;
	public static final int typeCurrency 	= 17;
	public static final int typeExchange 	= 18;
	public static final int typeUTCTimestamp = 19;
	public static final int typeUTCTimeOnly 	= 20;
	public static final int typeLocalMktDate = 21;
	public static final int typeUTCDate 		= 22;
	public static final int typeMultipleValueString = 23;
	public static final int typeChar 		= 24;
	public static final int typeCharTimestamp = 25;
	public static final int typeBigChar		= 26;
	public static final int typeLength 		= 27;
	public static final int typeNumInGroup 	= 28;
	public static final int typeSeqNum 		= 29;
	public static final int typeTagNum 		= 30;
	public static final int typePercentage 	= 31;
	public static final int typeCountry 		= 32;
	public static final int typeConfigurator 	= 33;
	
	// Internal representations of the value types
	private static final int REPR_STRING    = 0;
	private static final int REPR_INT       = 1;
	private static final int REPR_DOUBLE    = 2;
	private static final int REPR_LONG      = 3;
	private static final int REPR_DATETIME  = 4;
	private static final int REPR_DATE      = 5;
	private static final int REPR_CHAR      = 6;
	private static final int REPR_MONTH_YEAR= 7;
	private static final int REPR_TIME_ONLY	= 8;
	
	// translate type for different types to the index, for faster access
	// If this array is modified then registerTypeName() should be updated.
	private static int[] typeRepresentation = new int[typeConfigurator + 1];
	static {
	   typeRepresentation[typeInteger]			= REPR_INT;
	   typeRepresentation[typeDouble]			= REPR_DOUBLE;
	   typeRepresentation[typeLong]				= REPR_LONG;
	   typeRepresentation[typeDate]				= REPR_DATE;
	   typeRepresentation[typeTime]				= REPR_DATETIME;
	   typeRepresentation[typeMonthYear]		= REPR_MONTH_YEAR;
	   typeRepresentation[typeBigChar]			= REPR_STRING;
	   typeRepresentation[typeChar]				= REPR_CHAR;
	   typeRepresentation[typeDayOfMonth]		= REPR_INT;
	   typeRepresentation[typeAlphaNumeric]		= REPR_STRING;
	   typeRepresentation[typeBoolean]			= REPR_CHAR;
	   typeRepresentation[typeRawData]			= REPR_STRING;
	   typeRepresentation[typeRawDataLen]		= REPR_INT;
	   typeRepresentation[typeXMLData]			= REPR_STRING;
	   typeRepresentation[typeQty]				= REPR_DOUBLE;
	   typeRepresentation[typePrice]			= REPR_DOUBLE;
	   typeRepresentation[typePriceOffset]		= REPR_DOUBLE;
	   typeRepresentation[typeAmt]				= REPR_DOUBLE;
	   typeRepresentation[typeCurrency]			= REPR_STRING;
	   typeRepresentation[typeExchange]			= REPR_STRING;
	   typeRepresentation[typeUTCTimestamp]		= REPR_DATETIME;
	   typeRepresentation[typeUTCTimeOnly]		= REPR_TIME_ONLY;
	   typeRepresentation[typeLocalMktDate]		= REPR_DATE;
	   typeRepresentation[typeUTCDate]			= REPR_DATE;
	   typeRepresentation[typeMultipleValueString] = REPR_STRING;
	   typeRepresentation[typeLength]			= REPR_INT;
	   typeRepresentation[typeNumInGroup]		= REPR_INT;
	   typeRepresentation[typeSeqNum]			= REPR_INT;
	   typeRepresentation[typeTagNum]			= REPR_INT;
	   typeRepresentation[typePercentage]		= REPR_DOUBLE;
	   typeRepresentation[typeCountry]			= REPR_STRING;
	   typeRepresentation[typeConfigurator]		= REPR_STRING;
	}

	/**
	 * Groups of types that are mutually FIX-compatible; see isTypesFIXCompatible.
	 */
	private static final int[][] representationGroups = new int[][] {
			  {  typeInteger,
				  typeLength,
				  typeNumInGroup,
				  typeSeqNum,
				  typeTagNum,
				  typePercentage,
				  typeDouble,
				  typeLong,
				  typeAmt,
				  typeDayOfMonth,
				  typePriceOffset,
				  typePrice,
				  typeQty,
				  typeRawDataLen 
			    } 
			  ,	{ typeDate,
				  typeTime,
				  typeUTCTimestamp,
				  typeUTCTimeOnly,
				  typeLocalMktDate,
				  typeUTCDate,
				  typeMonthYear
			    }
			  ,	{ typeAlphaNumeric,
				  typeCountry,
				  typeCurrency,
				  typeExchange,
				  typeConfigurator,
				  typeXMLData,
				  typeRawData,
				  typeBigChar
			    }
			};
    
	public static final int validationNone			= 0;
	public static final int validationValueList		= 1;
	public static final int validationRange			= 2;
	public static final int validationDateTime		= 3;
	public static final int validationMonthYear		= 4;
	public static final int validationPositive		= 5;
	public static final int validationNonNegative	= 6;
	public static final int validationRangeAndValueList	= 7;
	public static final int validationMultipleValueString	= 8;
	public static final int validationOpenValueList = 9;
	
	protected static final int LIST_VALIDATION_STYLES[] = {validationValueList, validationRangeAndValueList, validationOpenValueList};
	
	public static final String NO_STR = "N";
	public static final String YES_STR = "Y";
	public static final char NO = NO_STR.charAt(0);
	public static final char YES = YES_STR.charAt(0);
	public static final String[] VALID_STRING_VALUES_FOR_BOOLEAN_TYPE = {YES_STR, NO_STR};

	public static final String SEPARATOR_MULTIPLE_STRING_VALUE = " ";
	
	/* Returned by compareTo when only the first, or only the second, numeric value is null (NaN). */
	public static final int COMPARE_FIRST_IS_NULL 	= Integer.MIN_VALUE + 2;
    public static final int COMPARE_SECOND_IS_NULL	= Integer.MAX_VALUE - 2;
	
	/**
	 * Defines time-string format pattern.
	 */
   public static String TIME_FORMAT_PATTERN= "yyyyMMdd'-'HH:mm:ss.SSS";
	public static String DATEONLY_FORMAT_PATTERN= "yyyyMMdd";
   public static String TIMEONLY_FORMAT_PATTERN= "HH:mm:ss.SSS";
   public static String MONTHYEAR_FORMAT_PATTERN= "yyyyMM";
   
   private static final String EMPTY_STRING = "";
   
   private static final int EMPTY_STRING_HASH = "".hashCode();

	// offset added to time-only values that are stored in date-time types
	private static final long TIME_ONLY_OFFSET_MILLIS = 31190400000L;
	/**
	 * The same offset in nanoseconds: 31190400000 ms times 1,000,000. Keep the two constants
	 * consistent.
	 */
	private static final long TIME_ONLY_OFFSET_NANOS = 31190400000000000L;
	private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
	private static final long NANOS_PER_DAY = 24 * 60 * 60 * 1000000000L;
	
	private static final NanoTimestampFormat nanoTimestampFormat = new NanoTimestampFormat();
	
    private static final long serialVersionUID = -4221825321619828322L;

    /**
     * Null means the Value is null. The identical EMPTY_STRING instance means "no cached text,
     * derive it from longBitsValue_". Any other string is either the value itself (string types)
     * or a cached rendering. Several checks compare by reference, so only the EMPTY_STRING
     * constant may be stored as the marker.
     */
    transient String stringValue_;
    /**
     * Holds either the raw bits of a double or, for date-time and time-only types, a signed count
     * of nanoseconds since the epoch; which one depends on isNanosRepresentation(type_), so the
     * type must be set before any numeric write.
     */
    transient long longBitsValue_;
    transient byte type_;

	/**
     * No argument constructor 
     */
    public Value() {
        // typeNone
        this(typeNone);
    }

    /**
     * Constructor 
     *
     * @param type   input parameter used to set the Value type 
     */
    public Value(int type) {
        type_   = (byte)type;
        // Clearing here makes a new Value start as null, with the numeric part matching its type.
        clear();
    }   

    /**
     * Constructor 
     *
     * @param value  input parameter used to set the Value's value 
     * @param type   input parameter used to set the Value type 
     */
    public Value(String value, int type) {
        type_   = (byte)type;
        setValue(value);
    }  

    /**
     * Copy constructor 
     *
     * @param value  the value to copy
     */
    public Value(Value value) {
        // The shallow copy also carries any cached string, which stays valid because the numeric
        // bits are copied with it.
        type_   	= value.type_;
        stringValue_    = value.stringValue_;
        longBitsValue_  = value.longBitsValue_;
    }  

    
    /**
     * Creates new calendar with time pattern like 1 Jan. 1970 UTC midnight
     * @return Calendar
     */
    public static Calendar getPureCalendar() {
        return getPureCalendar(null);
    }
    
    /**
     * Creates or reuses the specified calendar with time pattern like 1 Jan. 1970 UTC midnight
     * @param calendarToUse
     * @return Calendar
     */
    public static Calendar getPureCalendar(Calendar calendarToUse) {
        return getPureCalendar(calendarToUse, 0L);
    }

    /**
     * Creates or reuses the specified calendar in UTC, set to the given time
     * @param calendarToUse
     * @param timeInMillis time milliseconds after 1 Jan. 1970
     * @return Calendar
     */
    public static Calendar getPureCalendar(Calendar calendarToUse, long timeInMillis) {
        return getPureCalendarWithTimeZone(calendarToUse, TimeZone.getTimeZone("UTC"), timeInMillis);
    }
    
    /**
     * Creates or reuses the specified calendar in the local time zone, set to the given time
     * @param calendarToUse
     * @param timeInMillis time milliseconds after 1 Jan. 1970
     * @return Calendar
     */
    public static Calendar getLocalPureCalendar(Calendar calendarToUse, long timeInMillis) {
    	return getPureCalendarWithTimeZone(calendarToUse, GlobalSystem.getLocalTimeZone(), timeInMillis);
    }
    
    /**
     * Creates or reuses the specified calendar; a new one is created in the given time zone
     * @param calendarToUse
     * @param timeZone time zone of a newly created calendar
     * @param timeInMillis time milliseconds after 1 Jan. 1970
     * @return Calendar
     */
    public static Calendar getPureCalendarWithTimeZone(Calendar calendarToUse, TimeZone timeZone, long timeInMillis) {
        Calendar result;
        result = (calendarToUse == null) ? new GregorianCalendar(timeZone, Locale.US) : calendarToUse;
        result.clear();
        result.setTimeInMillis(timeInMillis); 
        return result;
    }
    
    /**
     * Makes and returns clone of this Value by shallow copy
     * 
     * @return cloned object
     */
    @Override
    public Object clone() {

        Object result;
        try {
            result = super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new InternalError();
        }  
        return result;
    }

    
    // private implementation
    
    private String getRawString() {
        return stringValue_;
    }

    private void setRawString(String stringValue) {
        this.stringValue_ = stringValue;
    }
    
    private double getNumeric() {
        if (isNanosRepresentation(type_)) {
            return getNanosAsMillis();
        }
        else { 
            return getDoubleFromBits();
        }
    }

    private double getNanosAsMillis() {
        assert isNanosRepresentation(type_) : type_ + " " + longBitsValue_;

        long nanosSinceEpoch = longBitsValue_;
        // Maps the nanosecond null marker back to NaN, so callers can test nanosecond types and
        // double types the same way.
        return (nanosSinceEpoch == Long.MIN_VALUE) ? Double.NaN : NanoUtil.convertNanosToMillis(nanosSinceEpoch);
    }
    
    private double getDoubleFromBits() {
        assert ! isNanosRepresentation(type_) : type_ + " " + longBitsValue_;
        return Double.longBitsToDouble(longBitsValue_);
    }
    
    private void setNumeric(double numeric) {
        if (isNanosRepresentation(type_)) {
            setNanosFromMillis(numeric);
        }
        else {
            setDoubleBits(numeric);
        }
    }

    private void setNanosFromMillis(double millis) {
        assert isNanosRepresentation(type_) : type_ + " " + longBitsValue_;

        if (Double.isNaN(millis)) {
            // Long.MIN_VALUE is the null marker for nanosecond types; NaN cannot be stored in a
            // long.
            longBitsValue_ = Long.MIN_VALUE;
        }
        else {
          // Fractional milliseconds are truncated before conversion, so sub-millisecond precision
          // is lost on this path.
          long nanos = NanoUtil.convertMillisToNanos((long) millis);
          longBitsValue_ = clampNanos(nanos);
        }
    }

    private static long clampNanos(long nanos) {
        // Keeps the nanosecond count away from Long.MIN_VALUE, which marks null. The upper bound
        // is one nanosecond less than the negated lower bound, so both limits fall at a whole-day
        // boundary.
        if (nanos > 9223286399999999999L) {
            nanos = 9223286399999999999L;
        } 
        else if (nanos < -9223286400000000000L) {
            nanos = -9223286400000000000L;
        }
        return nanos;
    }

    private void setDoubleBits(double numeric) {
        assert ! isNanosRepresentation(type_) : type_ + " " + longBitsValue_;
        // Raw bits keep NaN payloads and the sign of zero exactly; equals relies on comparing
        // these bits.
        longBitsValue_ = Double.doubleToRawLongBits(numeric);
    }
    
    // public implementation

    /**
     * Sets the type of the Value and clears the value
     * 
     * @param type to set 
     */
    public void setType(int type) {
        type_   = (byte)type;
        clear();
    }

     /**
     * Sets the value from another Value.
     * It is an error to set the value of one type to a Value of a different type. 
     * An exception will be thrown if a value is set to a Value of an incompatible type.
     * 
     * @param value to set the value
     * If the value is value.isNull() then the the value of the Value object is cleared
     */
    public final void setValue(Value value) {
        if (value.isNull()) {
            clear();
        } else {
            // The switch follows the source's representation, not this one's, so a string source
            // fed into a numeric target is parsed by setValue(String) and can throw.
            switch(typeRepresentation[value.type_]) {
                case REPR_STRING:
                    setValue(value.stringValue());
                    break;
                case REPR_INT:
                    setValue(value.intValue());
                    break;
                case REPR_DOUBLE:
                    setValue(value.doubleValue());
                    break;
                case REPR_LONG:
                case REPR_DATE:
                case REPR_MONTH_YEAR:
                    setValue(value.longValue());
                    break;
                case REPR_DATETIME:
                case REPR_TIME_ONLY:
                    // Copies nanoseconds directly rather than going through millis, so
                    // sub-millisecond precision survives. The target must also be a nanosecond
                    // type, or an exception is thrown.
                    setNanosSinceEpoch(value.getNanosSinceEpoch());
                    break;
                case REPR_CHAR:
                    setValue(value.charValue());
                    break;
                default:
                    setRawString(value.getRawString());
                    setNumeric(0);                    
            }
        }
    }

    /**
     * Sets the value of the Value.
     * It is an error to set the value of one type to a Value of a different type. 
     * An exception will be thrown if a value is set to a Value of an incompatible type.
     * 
     * @param value to set the value 
     */
    public final void setValue(String value) {
        setValue(value, null);
    }

    /**
     * Same as setValue(String value, Calendar thisYearCalendar); the last argument is ignored.
     */
    public final void setValue(String value, Calendar thisYearCalendar, boolean retainPreciseTimestamp) {
    
        setValue(value, thisYearCalendar);
    }
    
    /**
     * Sets the value of the Value using the provided calendar.
     * It is an error to set the value of one type to a Value of a different type. 
     * An exception will be thrown if a value is set to a Value of an incompatible type.
     * 
     * @param value to set the value 
     */
    public final void setValue(String value, Calendar thisYearCalendar) {
        // Empty and null input both clear the value. A string type therefore cannot hold "" as a
        // value distinct from null.
        int repr = typeRepresentation[type_];
        
        if (value == null || value.isEmpty()) {
            clear();
            return;
        }
        else if (repr == REPR_STRING) {
            setRawString(value);
            setDoubleBits(0.0);
        }
        else {
            // Sets the "derive from numeric" marker before parsing. If parsing throws, the catch
            // below may overwrite the numeric part.
            setRawString("");
            try { 
                switch (repr) {       
                    case REPR_INT:
                        setDoubleBits(Integer.parseInt(value));
                        break;

                    case REPR_CHAR:
                        // For boolean, anything other than exactly "Y" or "N" is silently stored
                        // as 'N', not rejected.
                        double tempValue = (value.length()>0) ? value.charAt(0):0;
                        
                        if (Value.typeBoolean == type_
                        	&& (value.length()!=1 || (tempValue!=YES && tempValue!=NO))) {
                            tempValue = NO; 
                        }
                        setDoubleBits(tempValue);
                        break;

                    case REPR_LONG:
                        setDoubleBits(Long.parseLong(value));
                        break;
                        
                    case REPR_DATETIME:
                    	try {
                    	    try {
                    	        // The parse order matters: ISO nanos first, then a plain number as
                    	        // nanos since the epoch, then a nano time-only string, then the
                    	        // older millisecond time format. Reordering would change how
                    	        // ambiguous strings such as all-digit input are read.
                    	        setNanos(nanoTimestampFormat.parseDateTime(value)); // try ISO 8601 format with nanos first
                    	    }
                    	    catch (ParseException ex) {
                    	        try {
                    	            setNanos(Long.parseLong(value)); // try value as nanos since epoch representation
                    	        }
                    	        catch (NumberFormatException ex2) {
                    	            try {
                    	                // probably time-only string, continue with that...
                    	                setNanos(TIME_ONLY_OFFSET_NANOS + nanoTimestampFormat.parseTime(value)); 
                    	            }
                    	            catch (ParseException p) {
                    	                // The outermost failure of this legacy path is rethrown as
                    	                // IllegalArgumentException below.
                    	                double millis = TIME_ONLY_OFFSET_MILLIS + StringConvertUtilityFunctions.stringToTime(value, getPureCalendar(thisYearCalendar)).getTimeInMillis();
                    	                setNanosFromMillis(millis);  // try previous format
                    	            }
                    	        }
                    	    }
                    	}
                    	catch (ParseException | NumberFormatException x) {
                    		throw new IllegalArgumentException("Could not set date-time value from provided string: " + value, x);
                    	}
                    	break;
                          
                    case REPR_MONTH_YEAR:
                        try {
                            setDoubleBits(StringConvertUtilityFunctions.stringToMonthYear(value, getPureCalendar(thisYearCalendar)).getTimeInMillis());
                        }
                        catch (ParseException p) {
                    		throw new IllegalArgumentException("Could not set year and month value from provided string: " + value, p);
                        }
                        break;
                        
                    case REPR_DATE:
                        try {
                            // Special tenor strings are recognised only when
                            // handleSpecialDateValues is enabled; otherwise DATE_NOT_FOUND is
                            // returned and normal parsing runs.
                            long dateValue = SpecialDateValues.stringToDate(value); 
                            if (dateValue != SpecialDateValues.DATE_NOT_FOUND) {
                                setDoubleBits(dateValue);
                            }
                            else {
                                try {
                                    setDoubleBits(StringConvertUtilityFunctions.stringToDate(value, getPureCalendar(thisYearCalendar)).getTimeInMillis());
                                }
                                catch (ParseException p) {
                                    // The fallback treats a number as raw milliseconds. A
                                    // NumberFormatException here becomes the
                                    // IllegalArgumentException below.
                                    setDoubleBits(Long.parseLong(value));  // try as time value
                                }
                            }
                        }
                        catch (NumberFormatException ne) {
                    		throw new IllegalArgumentException("Could not set date value from provided string: " + value, ne);
                        }
                        break;
                        
                    case REPR_TIME_ONLY:
                        try {
                            setNanos(nanoTimestampFormat.parseTime(value)); // try ISO 8601 format with nanos first
                        }
                        catch (ParseException ex) {
                            try {
                                setNanosFromMillis(StringConvertUtilityFunctions.stringToTime(value, getPureCalendar(thisYearCalendar)).getTimeInMillis());  // try previous format
                            }
                            catch (ParseException p) {
                                throw new IllegalArgumentException("Could not set time-only value from provided string: " + value, p);
                            }
                        }

                        break;
                        
                    case REPR_DOUBLE:                                            
                        double numValue= Double.NaN;
                        
                        try {
                            numValue = StringConvertUtilityFunctions.stringToDouble(value);
                        }
                        catch(NumberFormatException n) {
                            throw new IllegalArgumentException("Could not set numeric value from provided string: " + value, n);
                        }

                        setDoubleBits(numValue);
    
                        // A string that parses to NaN leaves the value null rather than holding
                        // NaN.
                        if (Double.isNaN(numValue)) {
                            clear();
                        }
                        break;
                }
            }
            catch (IllegalArgumentException e) {
                // After a failed calendar parse the numeric part is set to -1. The string part is
                // still "", so the Value reads as non-null with that sentinel.
                if (isCalendarRepresentationCode(repr)) {
                    // For nanosecond types, -1 ms becomes -1,000,000 ns.
                    setNumeric(-1);
                }
                throw e;
            }
        }
    }
    
    /**
     * Function enables to convert string representation of a number to double representation
     * @param stringValue
     * @param typeCode
     * @param thisYearCalendar
     * @return double representation of the string value
     */
    public static double convertStringValueToNumeric(String stringValue, int typeCode, Calendar thisYearCalendar) {
        return convertStringValueToNumeric(stringValue, typeCode, thisYearCalendar, false);
    }
    
    
    /**
     * Function enables to convert string representation of a number to double representation
     * @param stringValue
     * @param typeCode
     * @param thisYearCalendar
     * @param retainPreciseTimeStamp
     * @return double representation of the string value
     */
    public static double convertStringValueToNumeric(String stringValue, int typeCode, Calendar thisYearCalendar, boolean retainPreciseTimeStamp) {
        // Static counterpart of setValue(String), but it works in milliseconds only. Date-time
        // parsing here reads plain numbers as milliseconds, whereas setValue reads them as nanos.
        // String types fall through every branch and return NaN.
        double doubleValue = Double.NaN;
        int repr = typeRepresentation[typeCode]; 
        if (repr == REPR_DOUBLE) {
            try {
                doubleValue = StringConvertUtilityFunctions.stringToDouble(stringValue);
            }
            catch(NumberFormatException n) {
                throw new IllegalArgumentException("Could not set numeric value from provided string: " + stringValue);
            }
        }
        else if (repr == REPR_INT) {
            doubleValue = Integer.parseInt(stringValue); 
        }
        else if (repr == REPR_LONG) {
            doubleValue = Long.parseLong(stringValue);
        }
        else if (repr == REPR_DATETIME) {
            Calendar calendar = getPureCalendar(thisYearCalendar);
            try {
                try {
                    doubleValue = StringConvertUtilityFunctions.stringToDateTime(stringValue, calendar, retainPreciseTimeStamp).getTimeInMillis();
                }
                catch (ParseException | NumberFormatException p) {
                    try {
                        doubleValue = Long.parseLong(stringValue); // try as milliseconds since epoch
                    }
                    catch (NumberFormatException x) {
                        long millisSinceEpoch = StringConvertUtilityFunctions.stringToTime(stringValue, calendar, retainPreciseTimeStamp).getTimeInMillis();
                        // A time-only parse must land within one day, from 0 up to MILLIS_PER_DAY,
                        // before the offset is added.
                        assert millisSinceEpoch >= 0 && millisSinceEpoch < MILLIS_PER_DAY : millisSinceEpoch + " " + stringValue;
                        doubleValue = TIME_ONLY_OFFSET_MILLIS + millisSinceEpoch;
                    }
                }
            }
            catch (ParseException p)  {
                // The assignment is overwritten by the throw and has no effect on the caller.
                doubleValue = -1;
                throw new IllegalArgumentException("Could not set date-time value from provided string: " + stringValue);
            }
        }
        else if (repr == REPR_DATE) {
            try {
                    // DATE_NOT_FOUND is a real long, so the comparison with this double is exact.
                    doubleValue = SpecialDateValues.stringToDate(stringValue); 
                    if (doubleValue == SpecialDateValues.DATE_NOT_FOUND) {
                        doubleValue = StringConvertUtilityFunctions.stringToDate(stringValue, getPureCalendar(thisYearCalendar)).getTimeInMillis();
                    }
            }
            catch (ParseException p)  {
                doubleValue = -1;
                throw new IllegalArgumentException("Could not set date value from provided string: " + stringValue);
            }
        }
        else if (repr == REPR_CHAR) {
            doubleValue  = (stringValue.length()>0) ? stringValue.charAt(0):0;                        
            if(Value.typeBoolean == typeCode
               && (stringValue.length()!=1 || (doubleValue!=YES && doubleValue!=NO))) {
                doubleValue = NO; 
            }
        }
        else if (repr == REPR_TIME_ONLY) {
            try {
                   doubleValue = StringConvertUtilityFunctions.stringToTime(stringValue, getPureCalendar(thisYearCalendar), retainPreciseTimeStamp).getTimeInMillis();
            }
            catch(ParseException p) {
                doubleValue = -1;
                throw new IllegalArgumentException("Could not set time-only value from provided string: " + stringValue);
            }
        }
        else if (repr == REPR_MONTH_YEAR) {
            try {
                doubleValue  = StringConvertUtilityFunctions.stringToMonthYear(stringValue, getPureCalendar(thisYearCalendar)).getTimeInMillis();
            }
            catch(ParseException p) {
                doubleValue  = -1;
                throw new IllegalArgumentException("Could not set year and month value from provided string: " + stringValue);
            }
        }
        return doubleValue;
    }

    /**
     * Sets the value of the Value.
     * It is an error to set the value of one type to a Value of a different type. 
     * An exception will be thrown if a value is set to a Value of an incompatible type.
     * 
     * @param value to set the value 
     */
    public final void setValue(boolean value) {
        setValue(value ? YES:NO);
    }
    
    /**
     * Sets the value of the Value.
     * Note if Value type is BigChar, it should be used instead: setValue(String value)
     * It is an error to set the value of one type to a Value of a different type. 
     * An exception will be thrown if a value is set to a Value of an incompatible type.
     * 
     * @param value the char to set the value into.
     */
    public void setValue(char value) {
        int repr = typeRepresentation[type_];
        if (repr == REPR_CHAR) {
            if (Value.typeBoolean == type_
                && (value!=YES
		    && value!=NO)) {
                value = NO; 
            }
            setNumeric((double)value);
            setRawString("");
        } else if (repr == REPR_STRING){
            setRawString(CharUtils.charToString(value));
        }
        else {
            // Digits map to their numeric value: '7' becomes 7.0. Other characters give arbitrary
            // numbers, for example 'A' becomes 17.
            setNumeric((double) (value - '0')); // char is interpreted as a digit
            setRawString("");
        }
    }

    /**
     * Sets the value of the Value.
     * Note if this type is typeInteger, it should be used instead of setvalue(Long value)
     * It is an error to set the value of one type to a Value of a different type. 
     * An exception will be thrown if a value is set to a Value of an incompatible type.
     * 
     * @param value the int to set the value into.
     */
    public void setValue(int value) {
        if (typeRepresentation[type_] == REPR_STRING) {
            setRawString(Integer.toString(value));
        }
        else {          
            setNumeric((double)value);
            setRawString("");
        }
    }

    /**
     * Sets the value of the Value.
     * Note if this type is typeInteger, it should be used instead:setValue(int value)
     * It is an error to set the value of one type to a Value of a different type. 
     * An exception will be thrown if a value is set to a Value of an incompatible type. 
     * 
     * @param value the long to set the value into.
     */
    public void setValue(long value) {
        int repr = typeRepresentation[type_];       
        if (repr == REPR_STRING) {
            setRawString(Long.toString(value));
        }
        else if (repr == REPR_INT) {
            // Int types reject longs so that a value out of int range cannot be stored silently.
            throw new IllegalFieldUsageException("Use setValue(long) method only on Value objects of non integer types");
        }
        else {
            setNumeric((double)value);
            setRawString("");
        }
    }

    /**
     * Sets the value of the Value. 
     * It is an error to set the value of one type to a Value of a different type. 
     * An exception will be thrown if a value is set to a Value of an incompatible type.
     * 
     * @param value of double value to set the value
     */
    public void setValue(double value) {
        if (typeRepresentation[type_] == REPR_STRING) {
            setRawString(Double.toString(value));
        }
        else if (Double.isNaN(value)) {
            clear();
        }
        else {
            setNumeric(value);
            setRawString("");
        }
    }

    /**
     * Sets the value of the Value.
     * It is an error to set the value of one type to a Value of a different type. 
     * An exception will be thrown if a value is set to a Value of an incompatible type.
     * 
     * @param value the Date object to set the value
     */
    public final void setValue(Date value) {
        if (!isCalendarRepresentation(type_)) {
            throw new IllegalFieldUsageException("Use setValue(Date) method only on Value objects of date, time, or month/year types. Type: " + convertTypeToString(type_));
        } else {
            // For nanosecond types, the Date's millis are scaled up to nanos.
            setNumeric(value.getTime());
            setRawString("");
        }
    }

    /**
     * Sets the value of the Value.
     * It is an error to set the value of one type to a Value of a different type. 
     * An exception will be thrown if a value is set to a Value of an incompatible type.
     * 
     * @param value the XMLData object to set the value
     */
    public final void setValue(XMLData value) {
        if (type_ != Value.typeXMLData) {
            throw new IllegalFieldUsageException("Use setValue(XMLData) method only on Value of XMLData type. Type: " + convertTypeToString(type_));
        } else {
            // Only the string is updated. The numeric bits keep whatever value they had before.
            setRawString(value.toString());
        }
    }
    
    /**
     * Sets the value of the Value.
     * It is an error to set the value of one type to a Value of a different type. 
     * An exception will be thrown if a value is set to a Value of an incompatible type.
     * 
     * @param value the Configurator object to set the value
     */
    public final void setValue(Configurator value) {
        if (type_ != Value.typeConfigurator) {
            throw new IllegalFieldUsageException("Use setValue(Configurator) method only on Value of Configurator type. Type: " + convertTypeToString(type_));
        } else {
            setRawString(value.stringValue());
        }
    }

    /**
     * Sets the value of the Value.
     * It is an error to set the value of one type to a Value of a different type. 
     * An exception will be thrown if a value is set to a Value of an incompatible type.
     * 
     * @param value to set the value
     */
    public final void setValue(Object value) {
        if (value == null) {
            clear();
        } else {
            // put most important ones of to front (strings, numerics and time)
            if (value instanceof Value) {
                setValue((Value)value);
            }
            else if (value instanceof String) {
                setValue((String)value);
            }           
            else if (value instanceof Integer) {
                setValue(((Integer)value).intValue());
            }
            else if (value instanceof MutableInteger) {
                setValue(((MutableInteger)value).getValue());
            }
            else if (value instanceof Double) {
                setValue(((Double)value).doubleValue());
            }
            else if (value instanceof MutableDouble) {
                setValue(((MutableDouble)value).getValue());
            }
            else if (value instanceof Long) {
                setValue(((Long)value).longValue());
            }
            else if (value instanceof MutableLong) {
                setValue(((MutableLong)value).getValue());
            }
            else if (value instanceof Float) {
                setValue(((Float)value).floatValue());
            }
            else if (value instanceof MutableFloat) {
                setValue(((MutableFloat)value).getValue());
            }
            else if (value instanceof Number) { // in order to cover various numeric types
                setValue(((Number)value).doubleValue());
            }
            else if (value instanceof Date) {
                setValue((Date)value);
            }
            else if (value instanceof Character) {
                setValue(((Character)value).charValue());
            }
            else if (value instanceof MutableCharacter) {
                setValue(((MutableCharacter)value).getValue());
            }
            else if (value instanceof Boolean) {
                setValue(((Boolean)value).booleanValue());
            }
            else if (value instanceof MutableBoolean) {
                setValue(((MutableBoolean)value).getValue());
            }
            else if (value instanceof XMLData) {
                setValue(((XMLData)value).stringValue());
            }
            else {
                throw new IllegalFieldUsageException("Unsupported type: " + value.getClass());
            }
        }
    }
    
    
    /**
     * Copies the content of another Value of the same type into this Value.
     */
    public void copyContentFrom(Value value) {
        // Because the types match, the raw fields keep the same meaning and can be copied without
        // conversion.
        if (type_ != value.type_) {
            throw new IllegalFieldUsageException("Use copyContentFrom(Value) method only with Value objects of the same type. Type: " + convertTypeToString(type_));
        } else {
            stringValue_ = value.stringValue_;
            longBitsValue_ = value.longBitsValue_;
        }
    }
    
    /**
     * Clears the value.
     */
    public final void clear() {
        // The string is set to null first, so isNull() is true. setNumeric then writes NaN bits,
        // or Long.MIN_VALUE for nanosecond types.
        setRawString(null);
        setNumeric(Double.NaN);
    }

    /**
     * @return Iterator of the types in a Set for all types that are supported in the Value class including "typeNone"
     */
    public static Iterator<String> getSupportedTypes() {
        return getSupportedTypes(true);
    }
    
    /**
     * @return Iterator of the types in a Set for all types that are supported in the Value class including "typeNone"
     */
    public static Iterator<String> getSupportedTypes(boolean sortedListWithTypeCode) {
        if (typeCodeToName == null) { 
            initTypeNames();
        }
        return new LinkedHashSet<String>(sortedListWithTypeCode ? typeCodeToName.values() : typeNameToCode.keySet()).iterator();
    }

    /**
     * @return Iterator of the types in a Set for all validation styles supported in the Value class 
     */
    public static Iterator<String> getSupportedValidationStyles() {
        if (validationStyleMap == null) { 
            initValidationStyles();
        }
        return validationStyleMap.getValueIterator();
    }
    
    /**
     * @return the type of the Value.
     */
    public final int type() {
        return type_;
    }        
    

    /**
     * @return String representation of the message field information.
     */
    public final String stringValue() {
      return stringValue(null, DEFAULT_SUBSECOND_PRECISION, true);
    }

    public final String stringValue(Calendar calendar, boolean retainPreciseTimeStamp) {
        return stringValue( calendar, (retainPreciseTimeStamp ? DEFAULT_SUBSECOND_PRECISION : 0));
    }
    
    public final String stringValue(Calendar calendar, SubSecondPrecision precision) {
        return stringValue(calendar, precision.getPrecision());
    }
    
    public final String stringValue(Calendar calendar, int precision) {
        return stringValue(calendar, precision, false);
    }
    
    /**
     * Returns string representation of the value
     * @param calendar
     * @param retainPreciseTimeStamp
     * @param retainLocalTime Value is interpreted as local time and is not shown in UTC
     * @return String
     */
    public final String stringValue(Calendar calendar, boolean retainPreciseTimeStamp, boolean retainLocalTime) {
        return stringValue(calendar, (retainPreciseTimeStamp ? DEFAULT_SUBSECOND_PRECISION : 0), retainLocalTime);
    }
    
    /**
     * Returns string representation of the value
     * @param calendarToUse
     * @param subSecondPrecision subsecond precision - number of digits to display; suppress subseconds with 0; highest precision nanoseconds with 9
     * @param relateTime Value is interpreted as local time and is not shown in UTC
     * @return String
     */
    public final String stringValue(Calendar calendarToUse, int subSecondPrecision, boolean relateTime) {
        String result = getRawString();
        
        if (result == null) {
            result = EMPTY_STRING;
        }
        else if (result != EMPTY_STRING) {
            // uses cached string representation
        }
        else if (typeRepresentation[type_] == REPR_STRING) {
            // uses valid string representation
        }
        else  {
            if (isNanosRepresentationCode(typeRepresentation[type_])) {
                result = convertNanosToString(getNanos(), this.type_, calendarToUse, subSecondPrecision, relateTime);
            }
            else {
                result = convertNumericValueToString(getDoubleFromBits(), type_, calendarToUse, false, relateTime);
            }
            // Calendar types are never cached, because their text depends on the calendar and
            // precision arguments. Caching is also only enabled when OptimizeForSpeed_ is set.
            if (OptimizeForSpeed_ && !isCalendarRepresentationCode(typeRepresentation[type_])) {
                setRawString(result);
            }
        }
        return  result;
    }

    private static boolean isTimeOnlyMillis(long timeMillis) {
        return timeMillis >= TIME_ONLY_OFFSET_MILLIS && timeMillis < TIME_ONLY_OFFSET_MILLIS + MILLIS_PER_DAY;
    }
    
    private static boolean isTimeOnlyNanos(long timeNanos) {
        return timeNanos >= TIME_ONLY_OFFSET_NANOS && timeNanos < TIME_ONLY_OFFSET_NANOS + NANOS_PER_DAY;
    }
    
    protected static String convertNanosToString(long wholeNanos, int type, Calendar calendarToUse, int subSecondPrecision, boolean relateTime) {
        int repr = typeRepresentation[type];        
        switch (repr)  {
            case REPR_DATE:
                String result = SpecialDateValues.dateToString(NanoUtil.convertNanosToMillis(wholeNanos), false);
                if (result == null) {
                    result = nanoTimestampFormat.formatDate(wholeNanos);
                }
                return result;

            case REPR_DATETIME:
                // Date-time values inside the offset day were stored from time-only strings, so
                // they are printed as times.
                if (isTimeOnlyNanos(wholeNanos)) {
                    // handle time values represented as datetime long millis
                    return nanoTimestampFormat.formatTime(wholeNanos, subSecondPrecision);
                }
                else {
                    return nanoTimestampFormat.formatDateTime(wholeNanos, subSecondPrecision);
                }
                
            case REPR_MONTH_YEAR:
                return nanoTimestampFormat.formatYearMonth(wholeNanos);

            case REPR_TIME_ONLY:
                if (relateTime)  {
                    return StringConvertUtilityFunctions.timeToString(getLocalPureCalendar(calendarToUse, NanoUtil.convertNanosToMillis(wholeNanos)), (subSecondPrecision > 0), true); 
                }
                else  {
                    return nanoTimestampFormat.formatTime(wholeNanos, subSecondPrecision);
                }

            default:
                throw new IllegalArgumentException("type=" + type + " representation=" + repr);
        }
    }
    
    public static String convertNumericValueToString(double wholeMillis, int type, Calendar calendarToUse, SubSecondPrecision subSecondPrecision, boolean relateTime) {
        return convertNumericValueToString(wholeMillis, type, calendarToUse, subSecondPrecision == SubSecondPrecision.MILLISECONDS, relateTime);
    }

    
    public static String convertNumericValueToString(double wholeMillis, int type, Calendar calendarToUse, boolean needTimestampPrecision, boolean relateTime) {
        String result = null;
        int repr = typeRepresentation[type];
        
        if (repr == REPR_DOUBLE) {
            result = StringConvertUtilityFunctions.doubleToString(wholeMillis);
        }
        else if (repr == REPR_INT) {
            result = Integer.toString((int)wholeMillis);
        }
        else if (repr == REPR_LONG) {
            result = Long.toString((long)wholeMillis);
        }
        else if (repr == REPR_DATETIME) {
            Calendar calendar = getPureCalendar(calendarToUse, (long)wholeMillis);
            // The same time-only detection as in convertNanosToString, applied here to
            // milliseconds.
            if (isTimeOnlyMillis((long)wholeMillis)) {
                result = StringConvertUtilityFunctions.timeToString(calendar, needTimestampPrecision);
            }
            else {
                result = StringConvertUtilityFunctions.dateTimeToString(calendar, needTimestampPrecision);
            }
        }
        else if (repr == REPR_DATE) {
            long value = (long)wholeMillis;

            result = SpecialDateValues.dateToString(value, false);
            if (result == null) {
                result = StringConvertUtilityFunctions.dateToString(getPureCalendar(calendarToUse, value));
            }
        }
        else if (repr == REPR_CHAR) {
            result = String.valueOf((char)wholeMillis);
        }
        else if (repr == REPR_TIME_ONLY) {
            result = StringConvertUtilityFunctions.timeToString((relateTime)? getLocalPureCalendar(calendarToUse, (long)wholeMillis):getPureCalendar(calendarToUse, (long)wholeMillis), needTimestampPrecision, relateTime);
        }
        else if (repr == REPR_MONTH_YEAR) {
            result = StringConvertUtilityFunctions.monthYearToString(getPureCalendar(calendarToUse, (long)wholeMillis));
        }
        return result;
    }
    

    /**
     * @return the char value of the field. 
     * @throws IllegalFieldUsageException when the field type is neither char nor string
     */
    public final char charValue() {
        int repr = typeRepresentation[type_];

        if (repr == REPR_CHAR)
        {
            return (char)getDoubleFromBits();
        }
        else if (repr == REPR_STRING)
        {
            String value = getRawString(); // avoids copying
            // For string types, both null and empty return char 0.
            return (isNull() || value.isEmpty()) ? 0 : value.charAt(0);
        }
        else {
            throw new IllegalFieldUsageException("Use charValue() method only on Value objects of char or string types");
        }
    }
    

    /**
     * @return the boolean value of the field. 
     * @throws IllegalFieldUsageException when the field type is not boolean
     */
    public final boolean booleanValue() {
        if (type_ != typeBoolean) {
            throw new IllegalFieldUsageException("Use booleanValue() method only on Value objects of boolean type. Type: " + convertTypeToString(type_));
        } else {
            return charValue() == YES;
        }
    }

    /**
     * @return the int value of the field. 
     * @throws IllegalFieldUsageException when the field type is neither numeric nor char
     */
    public final int integerValue() {
        // typeBoolean is excluded even though it shares the char representation.
        if (isTypeNumeric(type_) || type_ == typeChar)
            return (int)getNumeric();
        else
            throw new IllegalFieldUsageException("Use integerValue() method only on Value objects of numeric or char types");
    }

    /**
     * @return the int value of the field. 
     * @throws IllegalFieldUsageException when the field type is neither numeric nor char
     */
    public final int intValue() {
        return integerValue();
    }

    /**
     * @return the long value of the field. 
     * @throws IllegalFieldUsageException when the field type is string or boolean
     */
    public final long longValue() {
        int repr = typeRepresentation[type_];       
        // Boolean is excluded, but plain char is allowed and returns its code point.
        if (repr == REPR_STRING || type_ == typeBoolean) {
            throw new IllegalFieldUsageException("Do not use longValue() method on Value objects of string or boolean types");
        }
        else {
            return (long)getNumeric();
        }
    }    

    /**
     * @return the double value of the field. 
     * @throws IllegalFieldUsageException when the field type is string
     */
    public final double doubleValue() {
        // Every non-string representation passes here, including char and boolean.
        if (!hasNumericRepresentation(type_)) {
            throw new IllegalFieldUsageException("Do not use doubleValue() method on Value objects of string types");
        }
        
        return getNumeric();
    }
    
    /**
     * @return the time value of the field. 
     * @throws IllegalFieldUsageException when the field type is not a date, time or month/year type
     */
    public final long timeValue() {
        if (!isCalendarRepresentation(this.type_)) {
            throw new IllegalFieldUsageException("Use timeValue() method only on Value objects of date, time, or month/year types");
        }
        
        return (long)getNumeric();
    }

    protected long getNanosSinceEpoch() {
        if (!isNanosRepresentation(type_)) {
            throw new IllegalFieldUsageException("Use getNanosSinceEpoch() method only on Value objects of date-time and time-only types");
        }
        
        return getNanos();
    }

    private long getNanos() {
        assert isNanosRepresentation(type_) : type_ + " " + longBitsValue_;
        return longBitsValue_;
    }

    /**
     * Sets the value to the given time in nanos since Unix epoch.
     * @param nanos
     */
    protected void setNanosSinceEpoch(long nanos) {
        if (!isNanosRepresentation(type_)) {
            throw new IllegalFieldUsageException("Use setNanosSinceEpoch() method only on Value objects of date-time and time-only types");
        }

        setNanos(nanos);
    }
  
    private void setNanos(long nanos) {
        assert isNanosRepresentation(type_) : type_ + " " + longBitsValue_;

        // Null is stored as the marker with a null string, so isNull() and the nanosecond bits
        // stay consistent.
        if (nanos == Long.MIN_VALUE) {
            longBitsValue_ = Long.MIN_VALUE;
            setRawString(null);
        }
        else {
            longBitsValue_ = clampNanos(nanos);
            // EMPTY_STRING means that stringValue() must format the nanoseconds on demand.
            setRawString(EMPTY_STRING);
        }
    }

    public final void populateTimestamp() {
        populateTimestamp(SystemTime.getSystemTimeService());
    }

    
    protected final void populateTimestamp(ITimeService timeService) {
        setNanosSinceEpoch(timeService.currentTimeNanos());
    }
    

    /**
     * @return the XMLData used by XML fields. 
     * Note: Insure that you call setType(Value.typeXMLData) before using this method. 
     * @throws IllegalFieldUsageException when the field type is different than typeXMLData
     */
    public final XMLData xmlDataValue() {
        if (type_ != Value.typeXMLData) {
            throw new IllegalFieldUsageException("Use xmlDataValue() method only on Value of XMLData type. Type: " + convertTypeToString(type_));
        } else {
            return XMLData.valueOf(getRawString());
        }
    }   

    /**
     * @return the Configurator used by configurator fields. 
     * Note: Insure that you call setType(Value.typeConfigurator) before using this method. 
     * @throws IllegalFieldUsageException when the field type is different than typeConfigurator
     */
    public final Configurator configuratorValue() {
        if (type_ != Value.typeConfigurator) {
            throw new IllegalFieldUsageException("Use configuratorValue() method only on Value of Configurator type. Type: " + convertTypeToString(type_));
        } else {
            return Configurator.valueOf(getRawString());
        }
    }   

    /**
     * @return true if the Value has NULL value (is not set), false otherwise
     */
    public final boolean isNull() {
        return getRawString() == null;
    }

    /**
     * Checks whether the field value conforms to the one of the validation styles specified in the Value class; 
     * some styles may not be used with specified types of data, which usage cannot be checked here   
     * @param listRangeValues the list and/or range of allowed values
     * @param validationStyle style of validation to use
     * @return <b>true</b> for successfull validation
     */
    public boolean isValid(String listRangeValues, int validationStyle) {
        
        boolean isDataValid = true;
        try {
            switch (validationStyle) {
                case validationNone:
                    isDataValid = true;
                	break;
                case validationValueList:
                  isDataValid = isValidAsList(listRangeValues);
                    break;
                case validationRange:
                    isDataValid = isValidAsRange(listRangeValues);
                    break;
                case validationDateTime:
                    // For nanosecond types, the millis conversion turns a null value into NaN, and
                    // NaN > 0 is false.
                    isDataValid = (getNumeric() > 0);
                    break;
                case validationMonthYear:
                    isDataValid = false;
                    String validMonthYear = stringValue();
                    // Works on the formatted text, so it depends on the month-year format being
                    // yyyyMM, six digits.
                    if (validMonthYear.length() == 6) {
                        int year = Integer.parseInt(validMonthYear.substring(0,4));
                        int month = Integer.parseInt(validMonthYear.substring(4,6));
                        
                        if (year >= 0 && year <= 9999 && month >= 1 && month <= 12) {
                            isDataValid = true;
                        }
                    }
                    break;
                case validationPositive:
                    isDataValid = (getNumeric() > 0);
                    break;
                case validationNonNegative:
                    isDataValid = (getNumeric() >= 0);
                    break;
                case validationRangeAndValueList:
                    // the range is supposed to be the first element of the string list
                    int endRangeIndex = listRangeValues.indexOf("|", listRangeValues.indexOf("|", 1) + 1);
                    if (endRangeIndex > 0) 
                        isDataValid = isValidAsRangeList(listRangeValues.substring(0, endRangeIndex+1), 
                                listRangeValues.substring(endRangeIndex+1));
                    else 
                        isDataValid = false;
                    break;
                case validationMultipleValueString:
                    // accepts if all the strings delimited by SEPARATOR_MULTIPLE_STRING_VALUE are contained in the list
                    String[] nameables = UtilityFunctions.getTokens(stringValue(), SEPARATOR_MULTIPLE_STRING_VALUE);
                    isDataValid = true;
                    StringBuffer referenceString = new StringBuffer();
                    for (int i=0, size=nameables.length; i<size && isDataValid; i++){
                        referenceString.setLength(0);
                        referenceString.append("|").append(nameables[i]).append("|");
                        isDataValid = (listRangeValues.indexOf(referenceString.toString()) >= 0);
                    }
                    break;
                case validationOpenValueList:
                    // an open list accepts any value
                	isDataValid = true;
                	break;
            }
        }
        catch (Exception e) {
            isDataValid = false;
        }
        
        return isDataValid;
    }

    /**
     * @return true if this has a value that is contained in the given list of values, otherwise false
     */
    protected boolean isValidAsList(String listValues) {
        
        boolean isDataValid = false;
        String value = stringValue(); 
        
        if (listValues != null && listValues.length() > 0 && value != null) {
            // Matching is by substring with "|" checked on both sides of the match, so "AB" does
            // not match inside "|XAB|".
            isDataValid = containsDelimitedItem(stringValue(), listValues);
        }
        return isDataValid;
    }
    
    private static final boolean containsDelimitedItem(String item, String delimitedItemList) {
        boolean isFound = false;
        int pos = -1;
        int posDelimitEnd = -1;
        int dataLength = item.length();
        // One less than the list length, so a match that ends on a final "|" counts as reaching
        // the end.
        int listLength = delimitedItemList.length() - 1;
        
        do {
            pos = delimitedItemList.indexOf(item, pos + 1);
            posDelimitEnd = pos + dataLength;
            if (pos >= 0) {
                if ((pos <= 0 || delimitedItemList.charAt(pos-1) == '|') &&
                    (posDelimitEnd >= listLength || delimitedItemList.charAt(posDelimitEnd) == '|')) 
                    isFound = true;
            }
        }
        while (pos >= 0 && !isFound);
        
        return isFound;
    }

    /**
     * @return true if this has a value that falls in the given range, otherwise false
     */
    protected boolean isValidAsRange(String rangeValues) {
        double[] range = new double[2];
        boolean isDataValid = false;
        
        if (getRangeBounds(rangeValues, range, type())) {
            double min = range[0];
            double max = range[1];

            if (hasNumericRepresentation(type_)) {
                double value = getNumeric();
                isDataValid = (value >= min && value <= max);
            }
            else if (typeRepresentation[type_] == REPR_STRING) { // uses the string length
                // String types are range-checked by their length, not by their content.
                int value = stringValue().length();
                isDataValid = (value >= min && value <= max);
            }
        }
        
        return isDataValid;
    }
    
    protected boolean isValidAsRangeList(String rangeValues, String listValues) {
        double[] range = new double[2];
        boolean isDataValid = false;
        
        if (getRangeBounds(rangeValues, range, type())) {
            isDataValid = false;
            double min = range[0];
            double max = range[1];
            
            if (hasNumericRepresentation(type_)) {
                double value = getNumeric();
                isDataValid = (value >= min && value <= max);
            }
            else if (typeRepresentation[type_] == REPR_STRING) {
                
                try {
                    double value = StringConvertUtilityFunctions.stringToDouble(stringValue());
                    isDataValid = (value >= min && value <= max);
                }
                catch (NumberFormatException nfe) {
                    // not a number: fall back to the list check below
                }
            }

            if (!isDataValid) {
                isDataValid = isValidAsList(listValues);
            }
        }
        
        return isDataValid;
    }

    /**
     * @return true for correct boundaries of form: "|min|max|"
     */
    protected static final boolean getRangeBounds(String rangeValues, double[] rangeBoundaries, int type) {
        boolean hasRange = false;
        // Searches from index 1 so that a leading "|" is skipped. For "|1|10|" this is index 2:
        // min is "1" and max is "10".
        int maxDelimiterPos = rangeValues.indexOf('|',1);
        int repr = typeRepresentation[type];
        
        if (maxDelimiterPos >= 0) {
            String min = null;
            String max = null;
            if (rangeValues.indexOf('|') == 0) {
                min = rangeValues.substring(1, maxDelimiterPos);
            }
            else {
                min = rangeValues.substring(0, maxDelimiterPos);
            }
            if (rangeValues.lastIndexOf('|') == rangeValues.length()-1) {
                max = rangeValues.substring(maxDelimiterPos+1, rangeValues.length()-1);
            }
            else {
                max = rangeValues.substring(maxDelimiterPos+1, rangeValues.length());
            }
            
            double minValue;
            double maxValue;
            
            if (type == typeChar) {
                // For char types, each bound is the first character of its text.
                minValue = min.charAt(0);
                maxValue = max.charAt(0);
            }
            else if (repr == REPR_DATETIME || repr == REPR_DATE || repr == REPR_MONTH_YEAR || repr == REPR_TIME_ONLY) {
                // Date bounds are parsed with the same type, so they compare in the same units as
                // the value.
                Value dateValue = new Value(type);
                dateValue.setValue(min);
                minValue = dateValue.doubleValue();
                dateValue.setValue(max);
                maxValue = dateValue.doubleValue();
            }
            else {
                minValue = StringConvertUtilityFunctions.stringToDouble(min);
                maxValue = StringConvertUtilityFunctions.stringToDouble(max);
            }
            
            rangeBoundaries[0] = minValue;
            rangeBoundaries[1] = maxValue;
            hasRange = true;
        }
        
        return hasRange;
    }

    /**
     * @return String representation of the field information. see stringValue()
     */
    @Override
    public String toString() {
        return stringValue();
    }

    /**
     * @return true if the Values are equal. 
     */
    @Override
    public boolean equals(Object object) {
        
        if (object == this) {
            return true;
        }
        
        if (null == object)  {
            return false;
        }
        
        if (object instanceof Value) {
            Value otherValue = (Value) object;

            String string = getRawString();      
            String otherString = otherValue.getRawString();
            
            if (string == null) {
                return otherString == null;
            }
            else if (otherString == null) {
                return false;
            }  

            // If this side is a string type, the comparison is textual, and the other side is
            // formatted if needed.
            if (typeRepresentation[type_] == REPR_STRING) {
                // strings prevail comparison
                return typeRepresentation[otherValue.type_] == REPR_STRING ? string.equals(otherString) : string.equals(otherValue.stringValue());   
            }
            
            double num = getNumeric();
            double otherNum = otherValue.getNumeric();
            
            return (typeRepresentation[otherValue.type_] == REPR_STRING) ? stringValue().equals(otherString) :
                   ((num == 0.0 && otherNum == 0.0) || 
                    (Double.doubleToRawLongBits(num) == Double.doubleToRawLongBits(otherNum)));
        }
        else {
            String string = getRawString();
            // avoids creating stringValue if unnecessary
            return (string != null) ? stringValue().equals(object.toString()) : false;
        }

    } 
    
    /**
     * @return the hash code value for this Value class. The hash code returns the built-in Java hashCode method String.hashCode, for Value field type defined as String; otherwise, it returns the int representation of the long bits value.
     */
    @Override
    public int hashCode() {
        if (typeRepresentation[type_] == REPR_STRING) {
            // A null string hashes like "". That is consistent with equals only because null never
            // equals a non-null value.
            return stringValue_ != null ? stringValue_.hashCode() : EMPTY_STRING_HASH;
        }
        else {
            // Nanosecond types hash the nanos, while the others hash the double bits.
            return  (int)(longBitsValue_ ^ (longBitsValue_ >>> 32));
        }
    }

    /**
     * Compares this Value with another object. Values of string representation are compared lexicographically
     * by their string representation; numeric Values are compared numerically within VALUE_COMPARISON_TOLERANCE.
     * If both Values are numeric and only this one is NULL, then <code>COMPARE_FIRST_IS_NULL</code> is returned;
     * if only the other one is NULL, then <code>COMPARE_SECOND_IS_NULL</code> is returned.
     *
     * @return an int value indicating which of the compared object is the greater
     */
    @Override
    public final int compareTo(Object obj) {
        
        int result;
        if (obj == null) {
            result = 1;
        } else if (this == obj) {
            result = 0;
        } else if (obj instanceof Value) {
            Value value = (Value) obj;
            if (typeRepresentation[type_] == REPR_STRING) {
                String string =  getRawString();
                String otherString = value.getRawString();
                if (otherString == null) {
                    return string == null ? 0 : 1;
                }
                
                int compares = UtilityFunctions.compareTo(string, (typeRepresentation[value.type_] == REPR_STRING)? otherString : value.stringValue()); // avoids calling stringValue()
                result = compares > 0 ? 1 : (compares < 0 ? -1 : 0);
            }
            else if (typeRepresentation[value.type_] == REPR_STRING) { 
                String string =  getRawString();
                String otherString = value.getRawString();
                if (string == null) {
                    return otherString == null ? 0 : -1;
                }
                
                int compares = UtilityFunctions.compareTo(stringValue(), otherString);
                result = compares > 0 ? 1 : (compares < 0 ? -1 : 0);
            }
            else {
                double num = getNumeric();
                double otherNum = value.getNumeric();

                if (Double.isNaN(num)) {
                    // These sentinels keep clear of Integer.MIN_VALUE and MAX_VALUE, and still
                    // have the sign of an ordinary result.
                    return Double.isNaN(otherNum) ? 0 : COMPARE_FIRST_IS_NULL;
                }
                
                if (Double.isNaN(otherNum)) {
                    return COMPARE_SECOND_IS_NULL;
                }
                
                // Numbers closer than the tolerance compare as 0, so this ordering is not
                // transitive for chains of near values.
                if (Math.abs(num - otherNum) < VALUE_COMPARISON_TOLERANCE) {
                    result = 0;
                } else if (num < otherNum) {
                    result = -1;
                } else if (num > otherNum) {
                    result = 1;
                } else {
                    long bits1 = Double.doubleToRawLongBits(num);
                    long bits2 = Double.doubleToRawLongBits(otherNum);
                    result = (bits1 == bits2)
                             || (num == 0.0 && otherNum == 0.0) ?    // 0.0 and -0.0 have different bit representations
                             0 : (bits1 < bits2 ? -1 : 1);
                }
            }
        } else {
            // here String value is used if object type is not Value
            String string =  getRawString();
            if (string == null) {
                return -1;
            }

            int compares = UtilityFunctions.compareTo(stringValue(), obj.toString());
            result = compares > 0 ? 1 : (compares < 0 ? -1 : 0);
        }      
        return result;
    }     
    
    /**
     * Returns integer code of the representation of this type
     * @param type code
     */
    public static final int getTypeRepresentation(int type) {
        return typeRepresentation[type]; 
    }

    /**
     * @param type code to check
     * @return whether or not the type has numeric value
     */
    public static final boolean isTypeNumeric(int type) {
        // Relies on the numeric REPR codes being contiguous: INT=1, DOUBLE=2, LONG=3.
        return (typeRepresentation[type] >= REPR_INT && 
                typeRepresentation[type] <= REPR_LONG);
    }

    /**
     * @param type code to check
     * @return whether or not the type has numeric representation
     */
    public static final boolean canHaveNumericRepresentation(int type) {
        return hasNumericRepresentation(type);
    }

    /**
     * @param type name to check
     * @return whether or not the argument type name is supported in the Value class
     */
    public static boolean isTypeSupported(String type) {
        
        if (typeNameToCode == null)
            initTypeNames();

        return (typeNameToCode.get(type) != Integer.MIN_VALUE);
    }

    /**
     * @param type code to check
     * @return whether or not the given type is represented as String
     */
    public static final boolean isTypeRepresentedAsString(int type) {
        return typeRepresentation[type] == REPR_STRING;
    }

    /**
     * @param type code to check
     * @return whether or not the given type is represented as char
     */
    public static final boolean isTypeRepresentedAsChar(int type) {
        return typeRepresentation[type] == REPR_CHAR;
    }   

    /**
     * @param type code to check
     * @return whether or not the given type is represented as double
     */
    public static final boolean isTypeRepresentedAsDouble(int type) {
        return typeRepresentation[type] == REPR_DOUBLE;
    }

    /**
     * @param type code to check
     * @return whether or not the given type is represented as int
     */
    public static final boolean isTypeRepresentedAsInt(int type) {
        return typeRepresentation[type] == REPR_INT;
    }

    /**
     * @param type code to check
     * @return whether or not the given type is represented as long
     */
    public static final boolean isTypeRepresentedAsLong(int type) {
        return typeRepresentation[type] == REPR_LONG;
    }

    /**
     * @param type code to check
     * @return whether or not the given type is represented as time-only
     */
    public static final boolean isTypeRepresentedAsTimeOnly(int type) {
        return typeRepresentation[type] == REPR_TIME_ONLY;
    }

    /**
     * @param type code to check
     * @return whether or not the given type is represented as date-time
     */
    public static final boolean isTypeRepresentedAsTime(int type) {
        return typeRepresentation[type] == REPR_DATETIME;
    }

    /**
     * @param type code to check
     * @return whether or not the given type is represented as date
     */
    public static final boolean isTypeRepresentedAsDate(int type) {
        return typeRepresentation[type] == REPR_DATE;
    }

    /**
     * @param type code to check
     * @return whether or not the given type is represented as monthYear
     */
    public static final boolean isTypeRepresentedAsMonthYear(int type) {
        return typeRepresentation[type] == REPR_MONTH_YEAR;
    }        
    /**
     * @param the two type codes to check
     * @return whether or not the given two types have the same representation
     */
    public static boolean isTypesRepresentationEqual(int type1, int type2) {
        return typeRepresentation[type1] == typeRepresentation[type2];
    }
    
    /**
     * @param the two type codes to check
     * @return whether or not the given two types are supported and with the same representation
     */
    public static boolean isTypesRepresentationEqual(String type1, String type2) {
        if (isTypeSupported(type1) && isTypeSupported(type2))
            return isTypesRepresentationEqual(Value.convertType(type1), Value.convertType(type2));
        else
            return false;
    }     

    /**
     * @param type code to check
     * @return whether or not the given type has a valid internal numeric/double field representation
     */
    private static final boolean hasNumericRepresentation(int type) {
        // Everything except REPR_STRING (0) counts, so new non-string representation codes must
        // stay at 1 or above.
        return typeRepresentation[type] >= REPR_INT;
    }

    /**
	 * @param type code to check
	 * @return whether or not the given type has a valid internal calendar based field representation
	 */
	public static final boolean isCalendarRepresentation(int type) {
	    return isCalendarRepresentationCode(typeRepresentation[type]);
	}

    private static final boolean isCalendarRepresentationCode(int repr) {
        return repr == REPR_DATE || repr == REPR_DATETIME || repr == REPR_MONTH_YEAR || repr == REPR_TIME_ONLY;
    }
	
	/**
	 * @param type code to check
	 * @return whether or not the given type uses nanosecond precision
	 */
	public static final boolean isNanosRepresentation(int type) {
	    return isNanosRepresentationCode(typeRepresentation[type]);
	}

    private static final boolean isNanosRepresentationCode(int repr) {
        return repr == REPR_DATETIME || repr == REPR_TIME_ONLY;
    }
	
	/**
	 * @return a new type specific Value constructed from the Object passed as parameter, or null for null.
	 * @param Object: Value, String, Integer, Double, Long, Date, Character, Boolean, XMLData, Configurator and their mutable counterparts
	 * @throws IllegalArgumentException the input object type is not recognized
	 */
	public static Value valueOf(Object value) {
	
	    Value result = null;
	    if (null == value) {

	        // null is returned; use valueOf(Object value, int type) if needed
	    } else if (value instanceof Value) {
			Value v = (Value) value;
			result = new Value(v);	
		} else {
			if (value instanceof String) {
				result = new Value(typeAlphaNumeric);
				result.setValue((String) value);
			}			
			else if (value instanceof Integer) {
				result = new Value(typeInteger);
				result.setValue(((Integer)value).intValue());
			}
			else if (value instanceof MutableInteger) {
				result = new Value(typeInteger);
				result.setValue(((MutableInteger)value).getValue());
			}
			else if (value instanceof Double) {
				result = new Value(typeDouble);
				result.setValue(((Double)value).doubleValue());
			}
			else if (value instanceof MutableDouble) {
				result = new Value(typeDouble);
				result.setValue(((MutableDouble)value).getValue());
			}
			else if (value instanceof Long) {
				result = new Value(typeLong);
				result.setValue(((Long)value).longValue());
			}
			else if (value instanceof MutableLong) {
				result = new Value(typeLong);
				result.setValue(((MutableLong)value).getValue());
			}
			else if (value instanceof Date) {
				result = new Value(typeTime);
				result.setValue(((Date) value).getTime());
			}
			else if (value instanceof Character) {
			    result = new Value(typeChar);
			    result.setValue(((Character)value).charValue());
			}
			else if (value instanceof MutableCharacter) {
			    result = new Value(typeChar);
			    result.setValue(((MutableCharacter)value).getValue());
			}
			else if (value instanceof Boolean) {
				result = new Value(typeBoolean);
				result.setValue(((Boolean)value).booleanValue());	
			}
			else if (value instanceof MutableBoolean) {
				result = new Value(typeBoolean);
				result.setValue(((MutableBoolean)value).getValue());	
			}
	        else if (value instanceof XMLData) {
	            result = new Value(typeXMLData);
	            result.setValue(value);  
	        }
	        else if (value instanceof Configurator) {
	            result = new Value(typeConfigurator);
	            result.setValue((Configurator) value);  
	        }
			else 
				throw new IllegalArgumentException("Cannot create Value from value of type " + value.getClass());
		}	
	
		return result;	
	}
	
	/**
	 * @param Object new value of the Value
	 * @param type of data for this Value object
	 * @return a new Value constructed from the type and value object
	 */
	public static Value valueOf(Object value, int type) {
			
		Value result = new Value(type);

		if (value != null) {
			result.setValue(value);
		}

		return result;
	}

   /**
    * @return a new Value constructed from int. New Value of type Value.typeInteger is created and set
    * @param int
    */
	public static Value valueOf(int value) {
		Value result = new Value(typeInteger);
		result.setValue(value);
		return result;
	}

    /**
     * @return a new Value constructed from long. New Value of type Value.typeLong is created and set
     * @param long
     */
   public static Value valueOf(long value) {
       Value result = new Value(typeLong);
       result.setValue(value);
       return result;
   }
   
    /**
     * @return a new Value constructed from double. New Value of type Value.typeDouble is created and set
     * @param double
     */
   public static Value valueOf(double value) {
       Value result = new Value(typeDouble);
       result.setValue(value);
       return result;
   }   
   
   /**
    * @return a new Value constructed from char. New Value of type Value.typeChar is created and set
    * @param char
    */
   public static Value valueOf(char value) {
       Value result = new Value(typeChar);
       result.setValue(value);
       return result;
   }

   /**
    * @return a new Value constructed from String. New Value of type Value.typeAlphaNumeric is created and set
    * @param String
    */
   public static Value valueOf(String value) {
       if (null == value) return null;
       
       Value result = new Value(typeAlphaNumeric);
       result.setValue(value);
       return result;
   }

   /**
    * @return a new Value constructed from boolean. New Value of type Value.typeBoolean is created and set
    * @param boolean
    */
   public static Value valueOf(boolean value) {
       Value result = new Value(typeBoolean);
       result.setValue(value);
       return result;
   }

   /**
    * @param int The integer code of the validation style
    * @return String String code corresponding to the given integer code; "none" for an unknown code
    */
   public static String convertValidationStyleToString(int validationType) {
    
       if (validationStyleMap == null) { 
           initValidationStyles();
       }

       String type = validationStyleMap.getValue(validationType);  
       return (type != null) ? type : "none";
   }
   
   /**
    * @return int Validation style code corresponding to the given name; validationNone for no match
    * @param String String name of the validation style
    */
   public static int convertValidationStyle(String validationType) {
    
       if (validationStyleMap == null) { 
           initValidationStyles();
       }
       
       int type = validationStyleMap.getKey(validationType);
       return (type != Integer.MIN_VALUE) ? type : validationNone;
   }
  
   /**
    * @param validationStyle
    * @return true if the given validation style syntax uses predefined list of allowed values
    */
   public static boolean isListValidationStyleUsed(int validationStyle) {
       
       return UtilityFunctions.indexOfInArray(validationStyle, LIST_VALIDATION_STYLES) >= 0;
   }
   
   /**
    * Initialize validation style map for converting from validation style to/from string
     */
    private synchronized static void initValidationStyles() {
        
        // Double-checked under the class lock. Callers test for null without locking first, and
        // the method is synchronized.
        if (validationStyleMap != null)
            return;

        validationStyleMap = new IntToObjectDualHashMap<String>();
        
        registerValidationStyle("none", validationNone);
        registerValidationStyle("list", validationValueList);
        registerValidationStyle("range", validationRange);
        registerValidationStyle("datetime", validationDateTime);
        registerValidationStyle("month-year", validationMonthYear);
        registerValidationStyle("positive", validationPositive);
        registerValidationStyle("non negative", validationNonNegative);    
        registerValidationStyle("range-list", validationRangeAndValueList);    
        registerValidationStyle("multiple value string", validationMultipleValueString);        
        registerValidationStyle("open list", validationOpenValueList);        
    }

    private synchronized static void initTypeNames() {
        
        if (typeNameToCode != null) {
            return;
        }
        
        // Maps initialised here must be complete before typeNameToCode is read unlocked.
        // typeCodeToName is assigned second, so an unlocked check of it alone may see it before it
        // is filled.
        typeNameToCode = new ObjectToIntHashMap<String>(typeRepresentation.length);
        typeCodeToName = new IntToObjectHashMap<String>(typeRepresentation.length);
        
        registerTypeName("none",    typeNone);
        registerTypeName("integer", typeInteger);
        registerTypeName("int", 	typeInteger);
        registerTypeName("float", 	typeDouble);
        registerTypeName("double",	typeDouble);
        registerTypeName("String",  typeAlphaNumeric);
        registerTypeName("alphaNumeric",  typeAlphaNumeric);
        registerTypeName("data",  typeRawData);
        registerTypeName("rawData",  typeRawData);
        registerTypeName("Length",  typeLength);
        // Because "Length" is already taken by typeLength, this line only makes "Length" the name
        // of typeRawDataLen when none is set yet. The first registration wins in each direction.
        registerTypeName("Length",  typeRawDataLen);
        registerTypeName("rawDataLen",  typeRawDataLen);
        registerTypeName("date",    typeDate);    
        registerTypeName("time", 	typeTime);
        registerTypeName("monthYear", 	typeMonthYear);
        registerTypeName("month-year", 	typeMonthYear);
        registerTypeName("dayOfMonth",	typeDayOfMonth);
        registerTypeName("day-of-month",	typeDayOfMonth);
        registerTypeName("long",  	typeLong);
        registerTypeName("Boolean",  	typeBoolean);        
        registerTypeName("boolean",  	typeBoolean);        
        registerTypeName("char",  	typeChar);
        registerTypeName("XMLData",  	typeXMLData);
        registerTypeName("Qty",  	typeQty);
        registerTypeName("Price", 	typePrice);
        registerTypeName("PriceOffset",  	typePriceOffset);
        registerTypeName("Amt",  	typeAmt);
        registerTypeName("Currency",  	typeCurrency);
        registerTypeName("Exchange",  	typeExchange);
        registerTypeName("UTCTimestamp",typeUTCTimestamp);
        registerTypeName("UTCTimeOnly",	typeUTCTimeOnly);
        registerTypeName("LocalMktDate",typeLocalMktDate);
        registerTypeName("UTCDateOnly",	typeUTCDate);
        registerTypeName("UTCDate",     typeUTCDate);
        registerTypeName("MultipleValueString",typeMultipleValueString);
        registerTypeName("NumInGroup",  typeNumInGroup);
        registerTypeName("SeqNum",		typeSeqNum);
        registerTypeName("TagNum",		typeTagNum);
        registerTypeName("Percentage",	typePercentage);
        registerTypeName("Country",		typeCountry);
        registerTypeName("Configurator", typeConfigurator);
        registerTypeName("BigChar", 	typeBigChar);
    }

    private static void registerTypeName(String name, int type)
    {
        // The first name registered for a type becomes its canonical name, for example "integer"
        // rather than "int".
        if (!typeNameToCode.containsKey(name))
            typeNameToCode.put(name, type);

        if (!typeCodeToName.containsKey(type)) {
            typeCodeToName.put(type, name);
        }
    }
    
    
    /**
     * Called only from initValidationStyles.
    */
    private static void registerValidationStyle(String style, int validationStyle) {

        validationStyleMap.put(validationStyle, style);
    }

    /**
     * @return int Type code corresponding to the given type string name; typeNone for no match with defined types
     * @param String String name of the type
     */
    public static int convertType(String type) {
      
        if (typeNameToCode == null) { 
            initTypeNames();
        }
        int t = typeNameToCode.get(type);        
        return (t != Integer.MIN_VALUE) ? t : typeNone;
    }
    
    /**
     * @return String String code corresponding to the given integer code; "typeNone" for an unknown code
     * @param int The integer code of the type
     */
    public static String convertTypeToString(int type) {
        
        if (typeCodeToName == null) {
            initTypeNames();
        }

        String t = typeCodeToName.get(type);       
        return (t != null) ? t : "typeNone";
    }

    /**
     * @param the two type codes to check
     * @return whether or not the given two types have equal/comparable representation
     */
    public static boolean isTypesComparable(int type1, int type2) {
        if (type1 == type2) {
            return true;
        }
        else if (hasNumericRepresentation(type1)) {
            return hasNumericRepresentation(type2);
        }
        else {
            return !hasNumericRepresentation(type2);
        }
    }
    
    /**
     * @param the two type codes to check
     * @return whether or not the given two types have compatible representation (used for FIX)
     */
    public static boolean isTypesFIXCompatible(int type1, int type2) {
        if (type1 == type2) {
            return true;
        }
        
        if (typeCompatibilityMap == null) {
            initFixCompatibility();
        }
        
        Set<Integer> subset = typeCompatibilityMap.get(type1);
        if (subset != null) {
            return subset.contains(type2);
        }
        
        return false;
    }

    /**
     * @param the two type codes to check
     * @return whether or not the given two types are supported and with equal/comparable types
     */
    public static boolean isTypesComparable(String type1, String type2) {
        if (isTypeSupported(type1) && isTypeSupported(type2))
            return isTypesComparable(Value.convertType(type1), Value.convertType(type2));
        else
            return false;
    }
    
    private static IntToObjectHashMap<Set<Integer>> typeCompatibilityMap = null;

    private synchronized static void initFixCompatibility() {
        
        if (typeCompatibilityMap != null)
            return;
        
        typeCompatibilityMap = new IntToObjectHashMap<Set<Integer>>(PrimeNumbers.getNearestGreaterPrime(representationGroups.length));
        Set<Integer> groupSet;
        for (int[] group : representationGroups) {
            // All members of a group share one Set instance, so compatibility is symmetric within
            // the group.
            groupSet = new HashSet<Integer>(group.length);
            for (int item : group) {
                groupSet.add(item);
            }
            for (int item : group) {
                typeCompatibilityMap.put(item, groupSet);
            }
        }
    }

  private static ObjectToIntHashMap<String> typeNameToCode = null;
  private static  IntToObjectHashMap<String> typeCodeToName = null;
  
  // tables used to convert the validation styles (integer) from/to the string representation
  private static IntToObjectDualHashMap<String> validationStyleMap = null;
  
  public static double VALUE_COMPARISON_TOLERANCE = 1e-10;
  
  static {
      String tolerance = System.getProperties().getProperty("valueComparisonTolerance");
      if (tolerance != null) {
          // Read once at class load. A non-numeric property makes Double.valueOf throw and fails
          // class initialisation.
          VALUE_COMPARISON_TOLERANCE = Double.valueOf(tolerance);
      }
      else {
          VALUE_COMPARISON_TOLERANCE = 1e-10;
      }
  }
  
  /**
   * Sets whether string representations computed for non-calendar values are cached in the Value.
   *
   * @param enabled set to true to optimize for speed
   */
  public static final void setOptimizeForSpeed(boolean enabled) {
      OptimizeForSpeed_ = enabled;
  }          

  
  //
  // Serialization
  //
  
  /** Writes the type and contents to the passed stream. */
  private void writeObject(ObjectOutputStream stream) throws IOException {
      stream.defaultWriteObject();
      
      stream.writeByte(type_);
      if (hasNumericRepresentation(type_)) {
          // Numeric types write a null flag plus the bits. A cached string is not written, so it
          // is rebuilt after reading.
          stream.writeBoolean(stringValue_ == null);
          stream.writeLong(longBitsValue_);
      }
      else {
          stream.writeObject(stringValue_);
      }
  }

  /** Reads the type and contents from the passed stream. */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
      stream.defaultReadObject();
      
      this.type_ = stream.readByte();
      if (hasNumericRepresentation(type_)) {
          boolean nullValue = stream.readBoolean();
          longBitsValue_ = stream.readLong();
          // Restores the EMPTY_STRING marker itself, so the reference checks in stringValue and
          // append keep working.
          stringValue_ = nullValue ? null : EMPTY_STRING;
      }   
      else {
          stringValue_ = (String) stream.readObject();
          longBitsValue_ = 0;
      }
  }
  
  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    
      output.writeByte(type_);
      if (hasNumericRepresentation(type_)) {
          output.writeBoolean(stringValue_ == null);
          output.writeLong(longBitsValue_);
      }
      else {
          if (stringValue_ == null) {
              // -1 marks null, because writeUTF cannot encode a null string.
              output.writeByte(-1);
          }
          else {
              output.writeByte(+1);
              output.writeUTF(stringValue_);
          }
      }
  }

  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {

      type_ = input.readByte();
      if (hasNumericRepresentation(type_)) {
          boolean nullValue = input.readBoolean();
          longBitsValue_ = input.readLong();
          stringValue_ = nullValue ? null : EMPTY_STRING;
      }   
      else {
          stringValue_ = input.readByte() == -1 ? null : input.readUTF();
          longBitsValue_ = 0;
      }
  }   
  
  /**
   * Appends value string representation to given appendable
   */
  public void append(Appendable appendable, Calendar optionalCalendar, boolean preciseTimeStamp) throws IOException {
      
      append(appendable, optionalCalendar, preciseTimeStamp ? Value.DEFAULT_SUBSECOND_PRECISION : 0); 
  }
  
  /**
   * Appends value string representation to given appendable
   */
  public void append(Appendable appendable, Calendar optionalCalendar, SubSecondPrecision subSecondPrecision) throws IOException {
      
      append(appendable, optionalCalendar, subSecondPrecision.getPrecision()); 
  }
  
  /**
   * Appends value string representation to given appendable
   */
  public void append(Appendable appendable, Calendar optionalCalendar, int subSecondPrecision) throws IOException {

      String string = getRawString();
      
      if (string == null) {
          appendable.append(EMPTY_STRING);
          return;
      }
      
      // Compared by reference, as in stringValue: anything other than the marker is written out
      // verbatim.
      if (string != EMPTY_STRING) {  // cached or string representation
          appendable.append(string);
          return;
      }
      
      int repr = typeRepresentation[type_];
      
      if (repr == REPR_STRING) {
          appendable.append(string);
      }
      else if (repr == REPR_DOUBLE) {
          StringConvertUtilityFunctions.appendDouble(appendable, getNumeric());
      }
      else if (repr == REPR_INT) {
          StringConvertUtilityFunctions.appendInt(appendable, (int)getNumeric());
      }
      else if (repr == REPR_LONG) {
          appendable.append(Long.toString((long)getNumeric()));
      }
      else if (repr == REPR_DATETIME) {
          long nanos = getNanos();
          if (isTimeOnlyNanos(nanos)) {
              nanoTimestampFormat.formatTime(nanos, subSecondPrecision, appendable);
          }
          else {
              nanoTimestampFormat.formatDateTime(nanos, subSecondPrecision, appendable);
          }
      }
      else if (repr == REPR_DATE) {
          String result = SpecialDateValues.dateToString((long)getDoubleFromBits());
          if (result != null) {
              appendable.append(result);
          }
          else {
              StringConvertUtilityFunctions.appendDate(appendable, getPureCalendar(optionalCalendar, (long)getDoubleFromBits()));
          }
      }
      else if (repr == REPR_CHAR) {
          // Char 0 is printed as nothing.
          if (getNumeric() != 0) {
              appendable.append((char)getNumeric());
          }
      }
      else if (repr == REPR_TIME_ONLY) {
          long nanos = getNanos();
          nanoTimestampFormat.formatTime(nanos, subSecondPrecision, appendable);
      }
      else if (repr == REPR_MONTH_YEAR) {
          StringConvertUtilityFunctions.appendMonthYear(appendable, getPureCalendar(optionalCalendar, (long)getDoubleFromBits()));
      }
  }

  /**
   * Prints a fixed date set into Values of several date and time types.
   */
  public static void main(String[] args) {
      Value[] values = { new Value(typeUTCTimeOnly), new Value(typeUTCDate), new Value(typeMonthYear), new Value(typeUTCTimestamp) };
      Calendar calendar = Calendar.getInstance();
      calendar.set(2005, Calendar.MAY, 9, 14, 34, 28);
      calendar.set(Calendar.MILLISECOND, 345);
      for (int i = 0; i < values.length; i++) {
          try {
              values[i].setValue(calendar.getTime());
              System.out.println("Value string [" + i + "] = " + values[i]);
          }
          catch (Exception e) {
              System.out.println("Value string [" + i + "]: error: " + e.getMessage());
              e.printStackTrace();
          }
      }
  }

  private static final class SpecialFixedDateInfo implements Comparable<SpecialFixedDateInfo> {
      
      public final long longValue_;
      public final String stringValue_;
      public final TimeUnit timeUnit_;
      public final long durationInUnits_;
      public final long durationInSeconds_;
      
      public SpecialFixedDateInfo(long longValue, String stringValue, TimeUnit timeUnit, long durationInUnits) {
          longValue_ = longValue;
          stringValue_ = stringValue;
          timeUnit_ = timeUnit;
          durationInUnits_ = durationInUnits;
          durationInSeconds_ = timeUnit.toSeconds(durationInUnits);
      }

      @Override
      public int compareTo(SpecialFixedDateInfo other) {
          // Safe only because the special values lie close together; larger differences would
          // overflow the cast to int.
          return (int) (this.longValue_ - other.longValue_); 
      }
  }
  
  private static final class SpecialFloatingDateInfo implements Comparable<SpecialFloatingDateInfo> {
      
      public final long longValue_;
      public final long maxValuesCount_;
      public final String stringValue_;
      public final TimeUnit timeUnit_;
      public final long timeUnitMultiplier_;
      public final long durationInSeconds_;
      
      public SpecialFloatingDateInfo(long longValue, long maxValuesCount, String stringValue, TimeUnit timeUnit, long timeUnitMultiplier) {
          longValue_ = longValue;
          maxValuesCount_ = maxValuesCount;
          stringValue_ = stringValue;
          timeUnit_ = timeUnit;
          timeUnitMultiplier_ = timeUnitMultiplier;
          durationInSeconds_ = timeUnit.toSeconds(timeUnitMultiplier);
      }

      public boolean isInRange(long value) {
          // The range excludes the base and includes base + max. For example, with base B, B+1 is
          // "1B" and B+20857 is the top value.
          return value > longValue_ && value <= longValue_ + maxValuesCount_;
      }
      
      SpecialFloatingDateInfo copyWithMaxValue(long maxValuesCount) {
          return new SpecialFloatingDateInfo(longValue_, maxValuesCount, stringValue_, timeUnit_, timeUnitMultiplier_);
      }   
      
      @Override
      public int compareTo(SpecialFloatingDateInfo other) {
          return (int) (this.longValue_ - other.longValue_);
      }
  }
  
  public static class SpecialDateValues {

    public static final boolean HandleSpecialDateValues_  = "true".equalsIgnoreCase(System.getProperties().getProperty("handleSpecialDateValues", "false"));

    public static final boolean TENOR_NAME_BEFORE_NUMBER  = false;
    public static final boolean TENOR_IMM_IS_SPECIAL  = true;

	public static final long MAX_TENOR_YEARS  = 80L;
    public static final long MAX_TENOR_BUSINESS_DAYS  = 20857L;
	public static final long MAX_TENOR_WEEKS  = 4160L;
	public static final long MAX_TENOR_MONTHS  = 960L;
	public static final long MAX_TENOR_IMMS  = 4L;

	public static final long DATE_NOT_FOUND           = 254024000L;
	
	public static final long ON_DATE       = DATE_NOT_FOUND + 1;
	public static final long TN_DATE       = DATE_NOT_FOUND + 2;
	public static final long SP_DATE       = DATE_NOT_FOUND + 3;
	public static final long SN_DATE       = DATE_NOT_FOUND + 4;
	public static final long SPOT_DATE     = DATE_NOT_FOUND + 5;

	public static final long TENOR_TODAY_DATE        = DATE_NOT_FOUND + 6;
	public static final long TENOR_TOMORROW_DATE     = DATE_NOT_FOUND + 7;
	public static final long TENOR_SPOT_NEXT_DATE    = DATE_NOT_FOUND + 8;

	// base values of the floating tenor ranges
	public static final long TENOR_BUSINESS_DATE      = 254026000L;
	public static final long TENOR_WEEKS_DATE         = 254056000L;
  public static final long TENOR_MONTHS_DATE        = 254061000L;
  public static final long TENOR_YEARS_DATE         = 254062000L;
  public static final long TENOR_IMM_DATE           = 254063000L;

  public static final String ON_STRING          = "ON";
	public static final String TN_STRING          = "TN";
	public static final String SP_STRING          = "SP";
	public static final String SN_STRING          = "SN";
	public static final String SPOT_STRING        = "SPOT";
	
	public static final String TENOR_TODAY         = "O";
	public static final String TENOR_TOMORROW      = "T";
	public static final String TENOR_SPOT_NEXT     = SN_STRING;
	public static final String TENOR_BUSINESS_DAYS = "B";
	public static final String TENOR_WEEKS         = "W";
	public static final String TENOR_MONTHS        = "M";
	public static final String TENOR_YEARS         = "Y";
	public static final String TENOR_IMM           = "IMM";
    
	// ON, TN, SP, SN, SPOT and the fixed tenors
	private static SpecialFixedDateInfo[] fixedDates;
    
    private static SpecialFloatingDateInfo[] floatingDates;
    
	static {
		
		ArrayList<SpecialFixedDateInfo> fixedDatesList = new ArrayList<SpecialFixedDateInfo>(20);
		
		fixedDatesList.add(new SpecialFixedDateInfo(ON_DATE, ON_STRING, TimeUnit.DAYS, 0));
		fixedDatesList.add(new SpecialFixedDateInfo(TN_DATE, TN_STRING, TimeUnit.DAYS, 1));
		fixedDatesList.add(new SpecialFixedDateInfo(SP_DATE, SP_STRING, TimeUnit.DAYS, 2));
		fixedDatesList.add(new SpecialFixedDateInfo(SN_DATE, SN_STRING, TimeUnit.DAYS, 3));
		fixedDatesList.add(new SpecialFixedDateInfo(SPOT_DATE, SPOT_STRING, TimeUnit.DAYS, 2));
		fixedDatesList.add(new SpecialFixedDateInfo(TENOR_TODAY_DATE, TENOR_TODAY, TimeUnit.DAYS, 0));
		fixedDatesList.add(new SpecialFixedDateInfo(TENOR_TOMORROW_DATE, TENOR_TOMORROW, TimeUnit.DAYS, 1));
		fixedDatesList.add(new SpecialFixedDateInfo(TENOR_SPOT_NEXT_DATE, TENOR_SPOT_NEXT, TimeUnit.DAYS, 3));
		
		fixedDates = fixedDatesList.toArray(new SpecialFixedDateInfo[fixedDatesList.size()]);


		ArrayList<SpecialFloatingDateInfo> floatingDatesList = new ArrayList<SpecialFloatingDateInfo>(20);
		
		floatingDatesList.add(new SpecialFloatingDateInfo(TENOR_BUSINESS_DATE, MAX_TENOR_BUSINESS_DAYS, TENOR_BUSINESS_DAYS, TimeUnit.DAYS, 1));
		floatingDatesList.add(new SpecialFloatingDateInfo(TENOR_WEEKS_DATE, MAX_TENOR_WEEKS, TENOR_WEEKS, TimeUnit.DAYS, 7));
		floatingDatesList.add(new SpecialFloatingDateInfo(TENOR_MONTHS_DATE, MAX_TENOR_MONTHS, TENOR_MONTHS, TimeUnit.DAYS, 30));
		floatingDatesList.add(new SpecialFloatingDateInfo(TENOR_YEARS_DATE, MAX_TENOR_YEARS, TENOR_YEARS, TimeUnit.DAYS, 360));
		floatingDatesList.add(new SpecialFloatingDateInfo(TENOR_IMM_DATE, MAX_TENOR_IMMS, TENOR_IMM, TimeUnit.DAYS, 90));
		
		floatingDates = floatingDatesList.toArray(new SpecialFloatingDateInfo[floatingDatesList.size()]);
		Arrays.sort(floatingDates);
				
		// check if there are overlaps between ranges of floating dates
		for(int i=0; i<floatingDates.length-1; i++) {
			// If one tenor's range reaches the next base, it is shrunk to end one below that base.
			// The ranges were sorted first so that neighbours are adjacent.
			if(floatingDates[i].longValue_ + floatingDates[i].maxValuesCount_ >= floatingDates[i+1].longValue_) {
				long maxValuesCount = (floatingDates[i+1].longValue_ - floatingDates[i].longValue_) - 1;
				System.err.println("*** error: Special date values for " + floatingDates[i].stringValue_ +  " overlap with values for " + floatingDates[i+1].stringValue_ + ". Decreasing range to " + maxValuesCount);
				floatingDates[i] = floatingDates[i].copyWithMaxValue(maxValuesCount);
			}
		}		
	}
	
	public static String dateToString(long value) {
		boolean nameFirst = false;
		// IMM tenors are written with the name before the number
		if(TENOR_IMM_DATE < value && value <= TENOR_IMM_DATE + MAX_TENOR_IMMS) {
			nameFirst = TENOR_IMM_IS_SPECIAL;
		}
		return dateToString(value, nameFirst);
	}

	public static String dateToString(long value, boolean nameBeforeNumber) {
		if(HandleSpecialDateValues_) {
			for(SpecialFixedDateInfo sd : fixedDates) {
				if(sd.longValue_ == value) {
					return sd.stringValue_;
				}
			}
            
			for(SpecialFloatingDateInfo spd : floatingDates) {
                if(spd.isInRange(value)) {
                    StringBuilder sb = new StringBuilder(12);
                    if(nameBeforeNumber) {
                        sb.append(spd.stringValue_).append(value - spd.longValue_);
                    } else {
                        sb.append(value - spd.longValue_).append(spd.stringValue_);
                    }
                    return sb.toString();
                }
            }		
		}
		
		return null;
	}
	
	public static final class CompositeTenor {
		
		private final String name;
		private final long duration;
		private final long baseLongValue;
		
		private CompositeTenor(String name, long duration, long baseLongValue) {
			this.name = name;
			this.duration = duration;
			this.baseLongValue = baseLongValue;
		}
		
		public String getName() {
			return name;
		}
		public long getDuration() {
			return duration;
		}
		public long getSpecialLongValue() {
			return baseLongValue + duration;
		}
		
		public String getStringValue(boolean nameBeforeNumber) {
            StringBuilder sb = new StringBuilder(12);
            if(nameBeforeNumber) {
                sb.append(name).append(duration);
            } else {
                sb.append(duration).append(name);
            }
            return sb.toString();
		}
	}
	
	/**
	 * Returns the parsed number of a tenor string of the form tenorName[0-9]+ or [0-9]+tenorName,
	 * or -1 if the string is not of that form
	 */
	private static long parseTenorNumber(String tenor, String tenorName) {
		long dayShift = -1;		
		if(tenor.startsWith(tenorName)) {
			try { dayShift = Long.parseLong(tenor.substring(tenorName.length())); } catch (NumberFormatException ex) {}
		} else if(tenor.endsWith(tenorName)) {
			try { dayShift = Long.parseLong(tenor.substring(0, tenor.length() - tenorName.length())); } catch (NumberFormatException ex) {}
		}
		
		return dayShift;
	}
	
	/**
	 * returns composite tenor if relevant (i.e tenor == 1M)
	 *         null - otherwise
	 */
	public static CompositeTenor getCompositeTenor(String tenor) {
				
		for(SpecialFloatingDateInfo spd : floatingDates) {
			long dayShift = parseTenorNumber(tenor, spd.stringValue_);
			// The number must be 1 to max. "0M" or an over-long tenor returns null.
			if(0 < dayShift && dayShift <= spd.maxValuesCount_) {
				return new CompositeTenor(spd.stringValue_, dayShift, spd.longValue_);
			}			
		}
			
		return null;
	}
	
	public static long stringToDate(String strDate) {
		
	    if(HandleSpecialDateValues_ && strDate != null) {
    		for(SpecialFixedDateInfo sd : fixedDates) {
    			if(sd.stringValue_.equals(strDate)) {
    				return sd.longValue_;
    			}
    		}
	    
    		CompositeTenor compositeTenor = getCompositeTenor(strDate);
    		if(compositeTenor != null) {
    			return compositeTenor.getSpecialLongValue();
    		}
	    }
		return DATE_NOT_FOUND;
	}
		
		/**
		 * Returns the number of seconds from the start of today to the given date, which may be a special date value
		 */
		public static long dateToSecondsFromToday(long ut_date) {
			
	        if(HandleSpecialDateValues_) {
	    		for(SpecialFixedDateInfo sd : fixedDates) {
	    			if(sd.longValue_ == ut_date) {
	    				return sd.durationInSeconds_;
	    			}
	    		}
	    		
	    		for(SpecialFloatingDateInfo spd : floatingDates) {
	                if(spd.isInRange(ut_date)) {
	                	// Floating tenors approximate a month as 30 days and a year as 360 days.
	                	// For example, 3M gives 3 × 30 × 86400 = 7,776,000 seconds.
	                	return spd.durationInSeconds_ * ( ut_date - spd.longValue_ );
	                }
	            }		
	        }
			
	    	long date_start =  UtilityFunctions.getStartOfDay(ut_date);
	    	long today_start =  UtilityFunctions.getStartOfToday();
	    	// Ordinary dates are treated as milliseconds, and the result is whole seconds between
	    	// day starts.
	    	return (date_start - today_start) / 1000;			
		}
	}

}
