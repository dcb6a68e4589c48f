package com.zalrizo.util.fieldlist;

import com.zalrizo.util.IEditableFieldMetaData;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.value.Value;

import java.text.DateFormat;

public interface IFieldListFieldMetaData extends IEditableFieldMetaData{
    /**
     * A representative text format of a <code>Value</code> instance representing a date-time.
     */
    public static final String DEFAULT_TIME_FORMAT_PATTERN = Value.TIME_FORMAT_PATTERN;
    
    public static final String DEFAULT_TIME_ONLY_FORMAT_PATTERN = Value.TIMEONLY_FORMAT_PATTERN;
    
    /**
     * Metadata attribute that overrides the time format pattern for one field.
     */
    public static final String ATTR_TIME_VALUE_FORMAT_PATTERN = "timeValueFormatPattern";
    
    /**
     * The index constants match positions in REQUIRED_STRING_VALUES, so each int value indexes its
     * string name.
     */
    public static final int REQUIRED_INDEX_OPTIONAL    = 0; 
    public static final int REQUIRED_INDEX_REQUIRED    = 1;
    public static final int REQUIRED_INDEX_CONDITIONAL = 2;

    /**
     * Order must match REQUIRED_STRING_VALUES.
     */
    public static final int [] REQUIRED_VALUES = {
        REQUIRED_INDEX_OPTIONAL,
        REQUIRED_INDEX_REQUIRED,
        REQUIRED_INDEX_CONDITIONAL
    };

    public static final String REQUIRED_CONST_OPTIONAL = "optional";
    public static final String REQUIRED_CONST_REQUIRED = "required";
    public static final String REQUIRED_CONST_CONDITIONAL = "conditional";


    /**
     * Order must match REQUIRED_VALUES; index 0 is "optional", 1 is "required", 2 is
     * "conditional".
     */
    public static final String [] REQUIRED_STRING_VALUES = {
        REQUIRED_CONST_OPTIONAL,
        REQUIRED_CONST_REQUIRED,
        REQUIRED_CONST_CONDITIONAL
    };

    public static final String CFG_FIELD_REQUIRED_FLAG = "requiredFlag";

    /**
     * Initialize the field meta data.
     */
    public void initialize() throws Exception;
    
    /**
     * Returns the default field value. Callers clone it before storing it
     * in a value container.
     * 
     * @return The default <code>Value</code>, null if there is no default field value.
     */
    public Value getDefaultValue();
    
    public void setDefaultValue(Value defaultValue);
    
    /**
     * Sets the default from its string form.
     */
    public void setDefaultValue(String defaultValueString);
    
    /**
     * Returns the formatter used to parse and format values of a
     * field of a time or time only data type.
     * 
     * @return The <code>DateFormat</code> used for time values. 
     */
    public DateFormat getTimeValueDateFormatter();
    
    /**
     * Range text for the field.
     */
    public String getRange();
    
    public void setRange(String range);
    
    /**
     * Returns the required status for the field,
     * which is one of these int values:
     * <p><table border="0" style="margin-top: 0">
     * <tr><th width="20%">Value</th><th align="left">Meaning</th></tr>
     * <tr><td width="20%" valign="top">0</td><td>field is optional</td></tr>
     * <tr><td width="20%" valign="top">1</td><td>field is required</td></tr>
     * <tr><td width="20%" valign="top">2</td><td>field is only required when <i>conditional</i> field is set</td></tr>
     * </table>
     * 
     * @return The required status of the field.
     */
    public int getRequiredFlag();
    
    /**
     * Sets the required status of the field, one of these values:
     * <p><table border="0" style="margin-top: 0">
     * <tr><th width="20%">Int Value</th><th width="20%">String Value</th><th align="left">Meaning</th></tr>
     * <tr><td width="20%" valign="top">{@value #REQUIRED_INDEX_OPTIONAL}</td><td>{@value #REQUIRED_CONST_OPTIONAL}</td><td>field is optional</td></tr>
     * <tr><td width="20%" valign="top">{@value #REQUIRED_INDEX_REQUIRED}</td><td>{@value #REQUIRED_CONST_REQUIRED}</td><td>field is required</td></tr>
     * <tr><td width="20%" valign="top">{@value #REQUIRED_INDEX_CONDITIONAL}</td><td>{@value #REQUIRED_CONST_CONDITIONAL}</td><td>field is only required when <i>conditional</i> field is set</td></tr>
     * </table>
     * 
     * @param value The type of required flag for the field.
     */
    public void setRequiredFlag(int value);
    
    /**
     * Takes one of the REQUIRED_CONST strings.
     */
    public void setRequiredFlag(String value);
    
    /**
     * Returns the conditional expression, if any, that determines 
     * whether this field requires a value.
     * 
     * @return The conditional expr used to determine if this field requires a value.
     */
    public BoolExpr getCondition();
    
    public void setCondition(BoolExpr condition);
    
    /**
     * Sets the condition from its expression text.
     */
    public void setCondition(String conditionString);
}
