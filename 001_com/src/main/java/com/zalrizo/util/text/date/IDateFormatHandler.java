package com.zalrizo.util.text.date;

import java.text.DateFormatSymbols;
import java.util.Date;

/**
 * This interface should handle given dateFormat patternLetter.
 */
public interface IDateFormatHandler {
    /**
     * Tells the formatted analyzer how a handler's source text is shaped, so it can choose the
     * matching scanning strategy.
     */
    enum SourcePresentation {
        TEXT,
        NUMBER,
        YEAR,
        MONTH,
        GENERAL_TIME_ZONE,
        RFC_822_TIME_ZONE
    }

    /**
     * Applies source string part s to date, returning a resulting date.<br/>
     * @param date is a date to apply source part to
     * @param s is a source string part to be applied to date
     * @param formatSymbols is a {@link DateFormatSymbols} instance used in source part applying
     * @return a resulting date
     */
    Date parse(Date date, String s, DateFormatSymbols formatSymbols);

    /**
     * Determines whether a given string is a legal source part, which this handler can apply to a date
     * @param s is a string to be checked
     * @param letterCount is a letter count the pattern part we should check have
     * @param formatSymbols is a {@link DateFormatSymbols} instance
     * @return true if string is a legal source part, otherwise false is returned
     */
    boolean isSourceLegal(String s, int letterCount, DateFormatSymbols formatSymbols);

    /**
     * Returns a letter, that this handler can apply
     */
    char getPatternLetter();

    /**
     * Return a source presentation type of this handler
     */
    SourcePresentation getSourcePresentation();
}
