/*
 * Formats a number as its whole part, a dash, and a count of 1/denominator units, followed by a
 * suffix and a rounded remainder. For example, 10.5125 with argument 16 gives 10-8. The
 * constructor parses the argument once with PATTERN, and format builds a Fraction on each call and
 * reads its parts. The creator answers to format names that start with F in either case.
 */
package com.zalrizo.util.text;

import com.zalrizo.util.Fraction;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.value.Value;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FractionFormatter implements IFormatter {


  public static final String FRACTION_FORMAT_TYPE = "F";
  private static final IFormatterCreator CREATOR = new IFormatterCreator.OfType(FRACTION_FORMAT_TYPE) {
    @Override
    protected IFormatter create(String argument) {
      return new FractionFormatter(argument);
    }
  };


  private int denominator;
  private String suffix;
  private boolean groupWholeDigits;
  private Fraction.RemainderGranularity remainderGranularity = Fraction.RemainderGranularity.None;

  public static IFormatterCreator getCreator() {
    return CREATOR;
  }

  private static final int DEFAULT_DENOMINATOR = 32;
  private static final String GROUP_FLAG = "g";
  /**
   * The groups are an optional lowercase g, the denominator digits, a suffix of any non-letter,
   * non-dot characters, then x or .x. Every group can be empty, so find succeeds even on "". For
   * example, g32/32x splits into g, 32, /32 and x.
   */
  private static final Pattern PATTERN = Pattern.compile("(g?)(\\d*)([^a-zA-Z\\.]*)((?:x|\\.x)?)");
  /**
   * Static and shared by all instances. Formatter_test replaces its symbols, so the grouping
   * character is whatever was last set.
   */
  static final DecimalFormat NumFormat = new DecimalFormat("#,###");


  public FractionFormatter(String argument) {
    Matcher matcher = PATTERN.matcher(argument);
    if (matcher.find()) {

      this.groupWholeDigits = GROUP_FLAG.equals(matcher.group(1)); //$NON-NLS-1$
      String denomStr = matcher.group(2);
      // Empty digits mean 32. A digit run beyond int range makes Integer.valueOf throw
      // NumberFormatException.
      this.denominator = denomStr == null || denomStr.isEmpty() ? DEFAULT_DENOMINATOR
          : Integer.valueOf(denomStr);
      suffix = matcher.group(3);

      String x = matcher.group(4);
      if (x != null) {
        if (x.equals("x")) {
          this.remainderGranularity = Fraction.RemainderGranularity.AdvancedQuarters;
        } else if (x.equals(".x")) {
          this.remainderGranularity = Fraction.RemainderGranularity.PlainQuarters;
        }
      }
    } else {
      // Very unlikely. Just to remove unnecessary branching inside format method,
      // since even empty argument matches the pattern.
      this.denominator = DEFAULT_DENOMINATOR; 
    }
  }

  @Override
  public String format(Object value, IFieldMetaData metaData) {
    String result = ""; //$NON-NLS-1$
    double val;
    if (value instanceof Number) {
      val = ((Number)value).doubleValue();
    } else if (value instanceof Value) {
      val = ((Value)value).doubleValue();
    } else {
      // Other types become NaN, which, like infinity, formats to empty text.
      val = Double.NaN;
    }
    if (!Double.isNaN(val) && !Double.isInfinite(val)) {
      // Zero skips Fraction and prints as 0 through the #,### pattern.
      if (val != 0.0) {
        StringBuilder buffer = new StringBuilder(10);
        Fraction fraction = new Fraction(val, this.denominator);

        // whole part
        if (groupWholeDigits) {
          buffer.append(NumFormat.format(fraction.getWholeIntValue()));
        } else {
          buffer.append(fraction.getWholeValue());
        }
        buffer.append("-").append(fraction.getFractionValue()); //$NON-NLS-1$
        if (suffix != null) {
          buffer.append(suffix);
        } else {
          buffer.append("/").append(fraction.getDividerValue()); //$NON-NLS-1$
        }
        buffer.append(fraction.getRestValue(remainderGranularity));
        result = buffer.toString();
      } else {
        result = NumFormat.format(val);
      }
    }
    return result;
  }

}
