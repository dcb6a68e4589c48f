/*
 * Holds list-specific settings for one field on top of the base field metadata: a default value, a
 * range string, a required flag with an optional condition, and a time format. The setters taking
 * strings only store raw text. initialize then turns that text into a Value and a BoolExpr and
 * builds a date formatter from the field type, so it must run after configuration and before those
 * getters are relied on.
 */
package com.zalrizo.util.fieldlist;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.value.Value;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FieldListFieldMetaData extends BaseFieldMetaData implements IFieldListFieldMetaData {
    protected String defaultValueString_;
    protected Value defaultValue_;
    protected String range_;
    /**
     * -1 means no required rule; FieldListValidator treats 1 as always required and 2 as required
     * when the condition holds.
     */
    protected int requiredFlag_ = -1;
    protected BoolExpr condition_;
    protected String conditionString_;
    protected String timeValueFormatPattern_;
    protected DateFormat timeValueFormatter_ = null; // if not null, formatter for time-valued variables.
    
    public FieldListFieldMetaData() {
	    	super();
    }

    public void initialize() throws Exception {
        super.initialize();
        if (null != defaultValueString_) {
            // An empty string yields a Value built from the type alone rather than parsed from
            // text.
            setDefaultValue(defaultValueString_.length() > 0 ? new Value(defaultValueString_, getType()) : new Value(getType()));
            defaultValueString_ = null;
        }
        // 2 = conditional field
        if (2 == requiredFlag_) {
            // Conditional fields must carry a condition. Because conditionString_ is cleared just
            // below, a second initialize call on such a field reaches this check with null and
            // throws.
            if (null == conditionString_ || conditionString_.length() == 0) throw new BadConfigInfoException("\"Condition\" is required for 'conditional' field.");
            condition_ = new BoolExpr(conditionString_);
            conditionString_ = null;
        }
        // Time-only types are tested first and are the only ones given GlobalSystem's local time
        // zone; other time types keep SimpleDateFormat's default zone.
        if (Value.isTypeRepresentedAsTimeOnly(getType())) {
        	timeValueFormatter_ = new SimpleDateFormat(null != getTimeValueFormatPattern() ? getTimeValueFormatPattern() : DEFAULT_TIME_ONLY_FORMAT_PATTERN);
        	timeValueFormatter_.setTimeZone(GlobalSystem.getLocalTimeZone());
        } else if (Value.isTypeRepresentedAsTime(getType())) {
        	timeValueFormatter_ = new SimpleDateFormat(null != getTimeValueFormatPattern() ? getTimeValueFormatPattern() : DEFAULT_TIME_FORMAT_PATTERN);
        }
    }
    
    public DateFormat getTimeValueDateFormatter() { return timeValueFormatter_; }
    
    public String getTimeValueFormatPattern() { return timeValueFormatPattern_; }
    public void setTimeValueFormatPattern(String timeValueFormatPattern) { this.timeValueFormatPattern_ = timeValueFormatPattern; }
    
    public Value getDefaultValue() { return defaultValue_; }
    public void setDefaultValue(Value defaultValue) { defaultValue_ = defaultValue; }
    public void setDefaultValue(String defaultValueString) { defaultValueString_ = defaultValueString; }
    public String getRange() { return range_; }
    public void setRange(String range) { range_ = range; }
    public int getRequiredFlag() { return requiredFlag_; }
    public void setRequiredFlag(int requiredFlag) { requiredFlag_ = requiredFlag; }
    
    public void setRequiredFlag(String requiredFlagName) {
        // The name is lowercased before the lookup, and the match position picks the numeric flag
        // from REQUIRED_VALUES; a name not found gives -1. A null name throws
        // NullPointerException.
        int index = UtilityFunctions.indexOfInArray(requiredFlagName.toLowerCase(), REQUIRED_STRING_VALUES);
        requiredFlag_ = index >= 0 ? REQUIRED_VALUES[index] : -1;
    }

    public BoolExpr getCondition() { return condition_; }
    public void setCondition(BoolExpr condition) { condition_ = condition; }
    public void setCondition(String condition) { conditionString_ = condition; }
	
	
}
