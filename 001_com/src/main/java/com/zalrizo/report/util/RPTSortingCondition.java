/*
 * Holds one sort key as a field name paired with an ascending flag, and converts between arrays of
 * such keys and a text form such as "price=desc,name=asc". Parsing splits the text on commas and
 * each token on "=". Formatting writes the same separators back, so the output of arrayToString
 * parses to matching conditions.
 */
package com.zalrizo.report.util;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.Pair;
import com.zalrizo.util.UtilityFunctions;

import java.io.Writer;

/**
 * Storage of info about sorting.
 */
public class RPTSortingCondition extends Pair<String, Boolean>
{

    private static final long serialVersionUID = 1L;

    public static final String DIRECTION_ASC = "asc";
    public static final String DIRECTION_DESC = "desc";

    private static final String conditionSeparator = ",";
    private static final String nameValueSeparator = "=";

    /**
     * Used as the log source name for parse warnings when no writer is supplied.
     */
    private static final String className = RPTSortingCondition.class.getSimpleName();

    public RPTSortingCondition(String fieldName, Boolean sortAscending)
    {
        super(fieldName, sortAscending);
    }

    public String getFieldName()
    {
        return getFirst();
    }

    public boolean sortAscending()
    {
        return getSecond();
    }

    public static RPTSortingCondition[] parseSortingConditionString(String conditionString, Writer output)
    {
        // An empty result is detected by identity with the shared empty array, so null is returned
        // only when getTokens hands back that very instance.
        String[] tokens = UtilityFunctions.getTokens(conditionString, conditionSeparator);
        if (tokens == EmptyArrays.STRING_ARRAY)
        {
            return null;
        }

        RPTSortingCondition[] result = new RPTSortingCondition[tokens.length];
        for (int i = 0; i < tokens.length; i++)
        {
            // Direction defaults to ascending. A token such as "name" splits into one part and
            // "a=b=c" into three, so neither reaches the switch and neither produces a warning.
            Boolean sortAscending = true;
            String[] pair = tokens[i].split(nameValueSeparator);
            String fieldName = pair[0];

            if (pair.length == 2)
            {
                String sortDirectionString = pair[1];
                // Example: for "price=desc,name", price gets false here and name keeps true. An
                // unknown word such as "down" is reported and treated as ascending.
                switch (sortDirectionString)
                {
                    case DIRECTION_ASC:
                    case DIRECTION_DESC:
                        sortAscending = conditionStrToBoolean(sortDirectionString);
                        break;
                    default:
                        String warnMessage = "Invalid sorting condition '" + sortDirectionString + "' for column '" + fieldName + "' -- assuming '" + DIRECTION_ASC + "'";
                        // Warnings go to the caller's writer when one is given, otherwise to the
                        // global warning log.
                        if (output != null)
                        {
                            UtilityFunctions.writeln(output, warnMessage);
                        }
                        else
                        {
                            GlobalSystem.getLogFacility().warning().write(className,
                                                                          1,
                                                                          warnMessage);
                        }
                        break;
                }
            }
            result[i] = new RPTSortingCondition(fieldName, sortAscending);
        }
        return result;
    }

    public static String arrayToString(RPTSortingCondition[] conditions)
    {
        if (conditions == null)
        {
            return "null";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < conditions.length; i++)
        {
            // The separator is written before every element after the first, so an empty array
            // gives an empty string.
            if (i >= 1)
            {
                builder.append(conditionSeparator);
            }
            RPTSortingCondition condition = conditions[i];
            builder.append(condition.getFieldName()).append(nameValueSeparator)
                   .append(condition.sortAscending() ? DIRECTION_ASC : DIRECTION_DESC);
        }
        return builder.toString();
    }

    protected static Boolean conditionStrToBoolean(String condition)
    {
        // Only the exact lowercase "asc" yields true; every other string yields false.
        return condition.equals(DIRECTION_ASC);
    }

    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + "[fielName=" + this.getFirst() + ", direction=" + this.getSecond() + "]";
    }

}
