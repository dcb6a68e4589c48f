/*
 * Decides from JVM system properties whether fields unknown to the message model may be passed
 * through, and which field numbers qualify. The single instance reads the properties once, when
 * the class is initialized, so later changes to them have no effect. An allowed-field list is
 * parsed into single numbers and inclusive ranges only when pass through is enabled.
 * isFieldAllowedForPassThrough checks the single numbers, then the ranges, and allows every field
 * when no list was given. initialize only logs the settings.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Controller which provides access to pass through parameters, to check whether the pass through is enabled 
 * and whether the particular field should be passed through.
 */
public final class ELTPassThroughController
{
    //----------------------------------------------------------------------
    //
    // Fields
    //
    //----------------------------------------------------------------------    
    private static ELTPassThroughController instance = new ELTPassThroughController();
    
    /**
     * True only when the passThroughUnknownFields property equals "true", ignoring case, since
     * that is what Boolean.getBoolean tests.
     */
    private final boolean enabled;
    /**
     * Both collections stay null when pass through is off or no list is configured, and are
     * created together otherwise.
     */
    private IntArrayList allowedFields = null;
    private List<Pair<Integer, Integer>> allowedFieldRanges = null;

    
    //----------------------------------------------------------------------
    //
    // Static methods
    //
    //----------------------------------------------------------------------
    public static ELTPassThroughController getInstance()
    {
        return instance;
    }
    
    public static void initialize()
    {
        ELTSystem.getLogFacility().info().write("Pass through is "+(getInstance().isEnabled() ? "ON" : "OFF"));
        // Reads the property again only for the log line, so the raw list is logged even when pass
        // through is off.
        String allowedFields = System.getProperty("passThroughAllowedFields", null);
        if (allowedFields != null)
        {
            ELTSystem.getLogFacility().info().write("Allowed pass through fields: "+allowedFields);
        }
    }
    
    
    //----------------------------------------------------------------------
    //
    // Public instance methods
    //
    //----------------------------------------------------------------------    
    public boolean isEnabled()
    {
        return enabled;
    }
    
    /**
     * Checks whether the supplied tag/field number can be passed through.
     * 
     * @param fieldId tag/field
     * @return <code>true</code> if the tag/field number is allowed for pass through, <code>false</code> otherwise
     */
    public boolean isFieldAllowedForPassThrough(int fieldId)
    {
        if (!isEnabled())
            return false;
        // Both are null, or both non-null, as the constructor sets them; null means no list was
        // configured, so every field passes.
        if (allowedFields == null && allowedFieldRanges == null)
            return true;
        boolean result = allowedFields.indexOf(fieldId) >= 0;
        if (!result)
        {
            // The single numbers are checked first; a range is checked only if the field is not
            // among them. With "35,100-200", field 150 is not 35 but falls in 100..200 and is
            // allowed, while 99 matches neither and is refused.
            for (Pair<Integer, Integer> range : allowedFieldRanges)
            {
                // Both bounds are inclusive, so 100 and 200 both match the range 100-200.
                result = range.getFirst().intValue() <= fieldId && range.getSecond().intValue() >= fieldId;
                if (result)
                    break;
            }
        }
        return result;        
    }

    
    //----------------------------------------------------------------------
    //
    // Construction
    //
    //----------------------------------------------------------------------
    private ELTPassThroughController()
    {
        enabled = Boolean.getBoolean("passThroughUnknownFields");
        if (enabled)
        {
            String allowedFields = System.getProperty("passThroughAllowedFields", null);
            if (allowedFields != null)
            {
                this.allowedFields = new IntArrayList();
                this.allowedFieldRanges = new ArrayList<Pair<Integer, Integer>>();
                // Entries are split on commas only and each part is trimmed, so "35, 100 - 200"
                // parses like "35,100-200".
                StringTokenizer st = new StringTokenizer(allowedFields, ",", false);
                while (st.hasMoreElements())
                {
                    String nextField = st.nextToken();
                    int dashIndex;
                    // An entry containing a dash becomes a range from the text before it to the
                    // text after it; any other entry is one field number.
                    if ((dashIndex = nextField.indexOf('-')) >= 0)  
                    {
                        Integer startField = Integer.valueOf(nextField.substring(0, dashIndex).trim());
                        Integer endField = Integer.valueOf(nextField.substring(dashIndex+1).trim());
                        allowedFieldRanges.add(new Pair<Integer, Integer>(startField, endField));
                    }
                    else
                    {
                        // A non-numeric entry makes Integer.parseInt or Integer.valueOf throw
                        // NumberFormatException here, which fails the class initialization that
                        // builds the instance.
                        int field = Integer.parseInt(nextField.trim());
                        this.allowedFields.add(field);
                    }
                }
            }
        }
    }
}
