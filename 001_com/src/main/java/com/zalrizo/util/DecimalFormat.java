package com.zalrizo.util;

import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;

/**
 * An extension of the standard DecimalFormat class, which supports the additional features of number shortening and
 * RoundingMode specification.
 * <p>
 * The rounding mode can be specified in the format 'round:HALF_DOWN', 'round:CEILING', 'round:FLOOR' or in accordance with any accepted
 * java RoundingMode constants, appended to an otherwise typical number pattern. A default rounding mode of HALF_UP will
 * be used if unspecified when constructing with a pattern or when calling the default constructor.
 * <p>
 * The number shortening feature allows the user to specify automatic shortening of numbers using the following suffixes.
 * <ul>
 *  <li>K - Thousand</li>
 *  <li>M - Millon</li>
 *  <li>B - Billion</li>
 * </ul>
 * For instance, when the DecimalFormat is created using the format '#K' a value of 1695 will be formatted
 * as '2K'. The formatting of very large numbers and very large multipliers
 * is as of yet unproven so at the current time it is only intended to be used with double-precision primitives or double-
 * compatible values.
 */
public class DecimalFormat extends java.text.DecimalFormat 
{

	private static final long serialVersionUID = 1L;

	// suffixes at the end of the pattern that shorten formatted numbers by a power of ten
	public static final String MULTIPLIER_SUFFIX_THOUSAND = "K";
    public static final String MULTIPLIER_SUFFIX_MILLION = "M";
    public static final String MULTIPLIER_SUFFIX_BILLION = "B";
    public static final char PATTERN_DIGIT = '#';
    public static final char PATTERN_DECIMAL_SEPARATOR = '.';
	// mark in the pattern that indicates the desired rounding mode
	public static final String ROUNDING_MODE_MARK = "round:";
	public static final RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;
	public static final String[] ROUNDING_MODE_NAMES;
    /**
     * Number of decimal places the value is shifted right before formatting: 3 for K, 6 for M, 9
     * for B, and 0 when no suffix is given.
     */
    private int shorteningExponent;
    
    static
	{
		// create a constant array of the string names of RoundingMode objects
		RoundingMode[] values = RoundingMode.values();
		ROUNDING_MODE_NAMES = new String[values.length];
		for(int i = 0; i < values.length; i++)
			ROUNDING_MODE_NAMES[i] = values[i].name();
	}
	
	public DecimalFormat()
	{
		super();
		setRoundingMode(DEFAULT_ROUNDING_MODE);
	}
	
	public DecimalFormat(String pattern)
	{
		super(stripRoundingModeSuffix(pattern));
		applyRoundingModeFromPattern(pattern);
        detectShorteningDegree(pattern);
	}
	
	public DecimalFormat(String pattern, DecimalFormatSymbols symbols)
	{
		super(stripRoundingModeSuffix(pattern), symbols);
		applyRoundingModeFromPattern(pattern);
        detectShorteningDegree(pattern);
	}

    protected void detectShorteningDegree(String pattern)
    {
        // Only the final character before any rounding-mode mark is checked; without a suffix
        // the shortening exponent is 0.
        pattern = stripRoundingModeSuffix(pattern);
        if(pattern.endsWith(MULTIPLIER_SUFFIX_THOUSAND))
        {
            shorteningExponent = 3;
        }
        else if(pattern.endsWith(MULTIPLIER_SUFFIX_MILLION))
        {
            shorteningExponent = 6;
        }
        else if(pattern.endsWith(MULTIPLIER_SUFFIX_BILLION))
        {
            shorteningExponent = 9;
        }
        else
        {
            shorteningExponent = 0;
        }
    }
	
	private static void validatePattern(String pattern)
	{
		if(pattern == null)
			throw new IllegalArgumentException("Decimal Format pattern cannot be null");
	}
	
	private static String stripRoundingModeSuffix(String pattern)
	{
		validatePattern(pattern);
		return truncateAtIndex(pattern.indexOf(ROUNDING_MODE_MARK), pattern);
	}
	
	// assumes that index will be >= -1.
	private static String truncateAtIndex(int index, String pattern)
	{
		// An index of 0 means the pattern holds only the rounding mark, leaving an empty format
		// pattern.
		if(index > 0)
			return pattern.substring(0, index);
		else if(index == -1)
			return pattern;
		else
			return "";
	}
	
	// appends the specified rounding mode to the superclass's pattern
	@Override
	public String toPattern()
	{
		return super.toPattern() + roundingModeSuffix();
	}
	
	@Override
	public void applyPattern(String pattern)
	{
        detectShorteningDegree(pattern);
		// The shortening exponent is updated first, and reset to 0 when no suffix is present.
		// applyLocalizedPattern never updates it.
		super.applyPattern(stripAndApplyRoundingMode(pattern));
	}
	
	@Override
	public void applyLocalizedPattern(String pattern)
	{
		super.applyLocalizedPattern(stripAndApplyRoundingMode(pattern));
	}
	
	@Override
	public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition)
	{
        if(shorteningExponent > 0)
        {
            // Divides by 10 repeatedly, so with '#K' the value 1695 becomes 1.695 and then formats
            // as '2'.
            for(int i = 0; i < shorteningExponent; ++i)
            {
                number = number / 10;
            }
        }

		// Rounding to 15 significant digits first removes binary noise left by the repeated
		// division before the final rounding is applied.
		return super.format(UtilityFunctions.roundToSignificantDigits(number, 
				15, getRoundingMode()), result, fieldPosition);
	}
	
	// returns the rounding mode mark for the current rounding mode, or "" if it is the default rounding mode
	private String roundingModeSuffix()
	{
		String result = "";
		if(getRoundingMode() != DEFAULT_ROUNDING_MODE)
			result = ROUNDING_MODE_MARK + getRoundingMode();
		return result;
	}
	
	// looks for a rounding mode tag in the pattern, sets the rounding mode accordingly and returns the pattern without it
	private String stripAndApplyRoundingMode(String pattern)
	{
		validatePattern(pattern);
		int index = pattern.indexOf(ROUNDING_MODE_MARK);
		String result = truncateAtIndex(index, pattern);
		RoundingMode parsedMode = parseRoundingMode(index, pattern);
		if(parsedMode != null)
			setRoundingMode(parsedMode);
		return result;
	}
	
	private void applyRoundingModeFromPattern(String pattern)
	{
		RoundingMode parsedMode = parseRoundingMode(pattern.indexOf(ROUNDING_MODE_MARK), pattern);
		if(parsedMode == null)
			parsedMode = RoundingMode.HALF_UP;
		if(parsedMode != null)
			setRoundingMode(parsedMode);
	}
	
	// returns the parsed rounding mode. If it can't be parsed, the returned value is null
	private RoundingMode parseRoundingMode(int index, String pattern)
	{
		RoundingMode result = null;
		// if something was found
		if(index != -1)
		{
			// Everything after the mark must exactly match a RoundingMode name, so text or spaces
			// after the name make the mark ignored.
			String marker = pattern.substring(index + ROUNDING_MODE_MARK.length(), pattern.length());
			if(UtilityFunctions.indexOfInArray(marker, ROUNDING_MODE_NAMES) != -1)
				result = RoundingMode.valueOf(marker);
		}
		return result;
	}
}
