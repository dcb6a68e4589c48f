package com.zalrizo.util.text;

import com.zalrizo.util.DecimalFormat;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Formatter that scales numbers by selecting suffix dynamically.
 * <p>
 * Constructors of this class specify these parameters
 * <dl>
 * <dt>decimalDigits_</dt><dd>number of decimal digits after decimal point
 * that will be presented in output</dd>
 * <dt>allowRounding_</dt><dd>whether input may be rounded to the given
 * number of decimal digits. Without rounding, values below thousand are
 * formatted with up to ten decimal digits, and a scale suffix is used only
 * when the scaled value needs no more than the given decimal digits.</dd>
 * <dt>leadingDigits_</dt><dd>when zero, formatted values keep a leading zero
 * digit before the decimal point</dd>
 * </dl>
 */
public class DecimalScaledFormatter {
	/**
	 * Default rounding policy (false).
	 * <p>Passed to {@link #DecimalScaledFormatter(int, boolean)}. 
	 */
	public static final boolean DEFAULT_ALLOW_ROUNDING = false;

	/**
	 * Default decimal digits after decimal mark (2).
	 *<p>Passed to {@link #DecimalScaledFormatter(int, boolean)}.
	 * 
	 */
	public static final int DEFAULT_DECIMAL_DIGITS = 2;
	
	/**
	 * Default number of leading digits before decimal mark (1).
	 */
	public static final int DEFAULT_LEADING_DIGITS = 1;
	
	/**
	 * Decimal digits used instead of a negative value passed to the constructor.
	 */
	public static final int CORRECTED_DECIMAL_DIGITS = 0;

	/**
	 * Leading digits used instead of a negative value passed to the constructor.
	 */
	public static final int CORRECTED_LEADING_DIGITS = 1;

	
	public static final long MULTIPLIER_VALUE_THOUSAND = 1000L;
	public static final long MULTIPLIER_VALUE_MILLION = MULTIPLIER_VALUE_THOUSAND * MULTIPLIER_VALUE_THOUSAND;
	public static final long MULTIPLIER_VALUE_BILLION = MULTIPLIER_VALUE_THOUSAND * MULTIPLIER_VALUE_MILLION;
	
	private static final char DIGIT_CHAR = '#';
	private static final char DECIMAL_POINT_CHAR = '.'; 
	
	/**
	 * Array caching decimal suffixes for decimal digits from 0 to 10. Used for performance increase.
	 */
	public static String DECIMAL_SUFFIXES[] = {
		"",
		new String(new char[] {DECIMAL_POINT_CHAR, DIGIT_CHAR}), // #.#
		new String(new char[] {DECIMAL_POINT_CHAR, DIGIT_CHAR, DIGIT_CHAR}), // #.##
		new String(new char[] {DECIMAL_POINT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR}),
		new String(new char[] {DECIMAL_POINT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR}),
		new String(new char[] {DECIMAL_POINT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR}),
		new String(new char[] {DECIMAL_POINT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR}),
		new String(new char[] {DECIMAL_POINT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR}),
		new String(new char[] {DECIMAL_POINT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR}),
		new String(new char[] {DECIMAL_POINT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR}),
		new String(new char[] {DECIMAL_POINT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR, DIGIT_CHAR}),
	};

	private boolean allowRounding_;
	private int decimalDigits_;
	private int leadingDigits_;
	/**
	 * Ranges are ordered from largest to smallest: B, M, K, then below a thousand. The last range
	 * has no lower bound.
	 */
	private FormattingRange [] ranges_;
	
	public DecimalScaledFormatter(int decimalDigits, boolean roundingPolicy, int leadingDigits) {
		decimalDigits_ = ((decimalDigits >= 0) ? decimalDigits : CORRECTED_DECIMAL_DIGITS) ;
		allowRounding_ = roundingPolicy;
		// Any leading-digits value above zero behaves the same. Only zero versus positive is
		// distinguished.
		leadingDigits_ = ((leadingDigits >= 0) ? leadingDigits : 1);
		ranges_ = createRanges();
	}

	public DecimalScaledFormatter(int decimalDigits, boolean roundingPolicy) {
		this(decimalDigits, roundingPolicy, DEFAULT_LEADING_DIGITS);
	}
	
	/**
	 * Creates scaled formatter with passed decimal digits count
	 * and rounding disallowed.
	 */
	public DecimalScaledFormatter(int decimalDigits) {
		this(decimalDigits, DEFAULT_ALLOW_ROUNDING);
	}

	/**
	 * Creates scaled formatter with default 2 decimal digits count
	 * and rounding policy passed.
	 */
	public DecimalScaledFormatter(boolean roundingPolicy) {
		this(DEFAULT_DECIMAL_DIGITS, roundingPolicy);
	}
	
	/**
	 * Creates scaled formatter with default 2 decimal digits count
	 * and no rounding.
	 */
	public DecimalScaledFormatter() {
		this(DEFAULT_DECIMAL_DIGITS);
	}
	
	public String format(double x) {
		// The absolute value picks the range, while the signed value is the one formatted. Without
		// rounding, the value is first rounded to 10 digits.
		double val = UtilityFunctions.roundToPrecision(Math.abs(x), (allowRounding_) ? decimalDigits_ : DECIMAL_SUFFIXES.length-1);
		// without leading digits the value is scaled by ten before the range lookup
		final double leadingDigitsMultiplier = (leadingDigits_ > 0) ? 1.0 : 10.0; 
		double scaledVal = val * leadingDigitsMultiplier;

		int idx;
		// If no range matches, which happens for NaN or infinity, the last range is used.
		for(idx = 0; (idx < ranges_.length) && (!ranges_[idx].contains(scaledVal)); idx++);
		if(idx > (ranges_.length-1)) {
			return ranges_[ranges_.length-1].format(x);
		}
		if(allowRounding_) {
			// After rounding, a value can reach the upper bound of its range. For example, 999999
			// with 2 digits becomes 1000.00K, so the next larger range is used and the output is
			// 1M.
			double divisorModifier = (Double.isNaN(ranges_[idx].lowerBound_) ? 1.0 : ranges_[idx].lowerBound_);
			double roundedDigitsValue = UtilityFunctions.roundToPrecision(val / divisorModifier, decimalDigits_); 
			// When idx is 0 there is no upper bound. The comparison against NaN is false, so idx
			// never drops below 0.
			if(roundedDigitsValue >= (ranges_[idx].upperBound_/divisorModifier/leadingDigitsMultiplier)) {
				idx--;
			}
		}
		else {
			// Smaller ranges are tried until the scaled value fits the allowed decimal digits
			// exactly. For example, 1234 with 2 digits would be 1.234K, so the output is 1234.
			for(; !Double.isNaN(ranges_[idx].lowerBound_); idx++) {
				double roundedVal = val / ranges_[idx].lowerBound_; 
				if((roundedVal == UtilityFunctions.roundToPrecision(roundedVal, decimalDigits_))) {
					break;
				}
			}
		}
		return ranges_[idx].format(x);		
	}
	
	private static String decimalSuffix(int decimalDigits) {
		if(decimalDigits <= 0) {
			return DECIMAL_SUFFIXES[0];
		}
		else if(decimalDigits < DECIMAL_SUFFIXES.length) {
			return DECIMAL_SUFFIXES[decimalDigits];
		}
		// For more than 10 digits the suffix is built on demand. For example, 12 gives "."
		// followed by 12 '#' characters.
		char [] suffix = new char[decimalDigits + 1]; 
		Arrays.fill(suffix, DIGIT_CHAR);
		suffix[0] = DECIMAL_POINT_CHAR;
		return new String(suffix);
	}
	
	private FormattingRange [] createRanges() {
		final List<FormattingRange> ranges = new ArrayList<DecimalScaledFormatter.FormattingRange>(4); 

		// With zero leading digits, "#0" forces a zero before the decimal point.
		final StringBuilder sb = new StringBuilder((leadingDigits_ > 0) ? "#" : "#0");
		final int i0 = sb.length();
		sb.append(decimalSuffix(decimalDigits_));
		final int i1 = sb.length();
		sb.append("B");
		// Arguments are in the order upper then lower. NaN as the upper bound means the range is
		// unbounded above.
		ranges.add(createFormattingRange(Double.NaN, MULTIPLIER_VALUE_BILLION , sb.toString()));

		sb.setLength(i1);
		sb.append("M");
		ranges.add(createFormattingRange(MULTIPLIER_VALUE_BILLION , MULTIPLIER_VALUE_MILLION, sb.toString()));

		sb.setLength(i1);
		sb.append("K");
		ranges.add(createFormattingRange(MULTIPLIER_VALUE_MILLION , MULTIPLIER_VALUE_THOUSAND, sb.toString()));

		if(allowRounding_) {
			sb.setLength(i1);
		}
		else {
			sb.setLength(i0);
			// Without rounding, the range below a thousand shows up to 10 decimals.
			sb.append(decimalSuffix(DECIMAL_SUFFIXES.length-1));
		}
		ranges.add(createFormattingRange(MULTIPLIER_VALUE_THOUSAND , Double.NaN, sb.toString()));
		return ranges.toArray(new FormattingRange[ranges.size()]);
	}
	
	protected FormattingRange createFormattingRange(double upperBound, double lowerBound, String pattern) {
		return new FormattingRange(upperBound, lowerBound, pattern);
	}

	protected static class FormattingRange {
		public double upperBound_;
		public double lowerBound_;
		public DecimalFormat format_;
		public FormattingRange(double upperBound, double lowerBound, String pattern) {
			upperBound_ = upperBound;
			lowerBound_ = lowerBound;
			format_ = createDecimalFormat(pattern);
		}
		
		/**
		 * The bounds form a half-open interval: the lower bound is included and the upper is
		 * excluded. A NaN bound means that side is open.
		 */
		public boolean contains(double x) {
			if(Double.isInfinite(x) || Double.isNaN(x))
				return false;
			double val = Math.abs(x);
			if(Double.isNaN(upperBound_)) {
				return (lowerBound_ <= val);
			}
			else if(Double.isNaN(lowerBound_)) {
				return (val < upperBound_);
			}
			else {
				return ((lowerBound_ <= val) && (val < upperBound_));
			}
		}
		
		public String format(double x) {
			return format_.format(x);
		}
		
		protected DecimalFormat createDecimalFormat(String pattern) {
			return new DecimalFormat(pattern);
		}
		
		public String toString() {
			return "FormattingRange["+lowerBound_ + ".." + upperBound_ + " using '" + format_.toPattern()+"']";
		}
	}
}
