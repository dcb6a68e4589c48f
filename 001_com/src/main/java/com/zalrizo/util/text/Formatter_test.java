/*
 * Abstract JUnit 3 suite for the $(...) template language. A subclass supplies createResult, and
 * each test renders a template and compares the text it gets back. setUp builds a fixed in-memory
 * filler of typed values, field metadata that declares keys (A also carries a value description),
 * a TextFormatter, and the grouping settings of the shared fraction number format. setUp also
 * saves the JVM default time zone and locale before the GlobalSystem calls, and tearDown puts them
 * back. The expected strings depend on that setup running first.
 */
package com.zalrizo.util.text;

import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.value.Value;

import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import junit.framework.TestCase;

public abstract class Formatter_test extends TestCase {

  /**
   * Expected by testValueDescriptionFormatType as the text the vd format yields for A.
   */
  private static final String DESCRIPTION_OF_A = "Description of \"A\"";
  protected IValueFiller filler;
  protected BaseFieldsMetaData fieldsMetaData;
  protected TextFormatter formatter;
  private TimeZone savedTimeZone;
  private Locale savedLocale;

  @Override
  protected void setUp() throws Exception {
    // Resolves only the keys listed below. Each one sets a type and a value on the recipient and
    // returns true; any other key returns false and counts as absent.
    filler = new IValueFiller() {
      @Override
      public boolean fillValue(Object key, Value recipient) {
        if ("A".equals(key)) {
          recipient.setType(Value.typeInteger);
          recipient.setValue(12345);
          return true;
        } else if ("a".equals(key)) {
          recipient.setType(Value.typeInteger);
          recipient.setValue(1234);
          return true;
        } else if ("B".equals(key)) {
          recipient.setType(Value.typeDouble);
          recipient.setValue(20.0d);
          return true;
        } else if ("D".equals(key)) {
          recipient.setType(Value.typeDate);
          // testDateFormatType expects this instant to print as 10/3/89 9:30 PM under the zone in
          // effect after setUp.
          recipient.setValue(new Date(623453456767L));
          return true;
        } else if ("S".equals(key)) {
          recipient.setType(Value.typeAlphaNumeric);
          recipient.setValue("ABCDabcd");
          return true;
        } else if ("S2".equals(key)) {
          // S2 is cleared and given a type but no value, and testIfExpressionFieldIsNotSet expects
          // S2 IS NULL to hold for it.
          recipient.clear();
          recipient.setType(Value.typeAlphaNumeric);
          return true;
        } else if ("F1".equals(key)) {
          recipient.setType(Value.typeDouble);
          recipient.setValue(1000.00468750);
          return true;
        } else if ("F2".equals(key)) {
          recipient.setType(Value.typeDouble);
          recipient.setValue(10.5125);
          return true;
        } else if ("NaN".equals(key)) {
          recipient.setType(Value.typeDouble);
          recipient.setValue(Double.NaN);
          return true;
        } else if ("zero".equals(key)) {
          recipient.setType(Value.typeDouble);
          recipient.setValue(0.0);
          return true;
        }
        // XX is declared in the metadata but never filled here, which is what the absent-key tests
        // rely on.
        return false;
      }
    };

    fieldsMetaData = new BaseFieldsMetaData();

    BaseFieldMetaData metaData = new BaseFieldMetaData("A", Value.typeInteger);
    Value valueForInfo = new Value();
    // The description is keyed by the string form of the value the filler gives A.
    filler.fillValue("A", valueForInfo);
    metaData.addValueInfo(valueForInfo.toString(), DESCRIPTION_OF_A);
    fieldsMetaData.addFieldMetaData(metaData);

    fieldsMetaData.addFieldMetaData(new BaseFieldMetaData("a", Value.typeInteger));
    // Declared but unfilled, so it renders as <error:XX> in the absent-key tests.
    fieldsMetaData.addFieldMetaData(new BaseFieldMetaData("XX", Value.typeInteger));
    fieldsMetaData.addFieldMetaData(new BaseFieldMetaData("F1", Value.typeDouble));
    fieldsMetaData.addFieldMetaData(new BaseFieldMetaData("S", Value.typeAlphaNumeric));
    fieldsMetaData.addFieldMetaData(new BaseFieldMetaData("S2", Value.typeAlphaNumeric));

    formatter = new TextFormatter();
    // The defaults are captured before GlobalSystem initialization, so tearDown can restore them
    // whatever those calls set.
    savedTimeZone = TimeZone.getDefault();
    savedLocale = Locale.getDefault();
    GlobalSystem.initializeTimeZone();
    GlobalSystem.initializeLocale();

    // getDecimalFormatSymbols returns a copy, so the edited symbols must be set back. NumFormat is
    // static, so this sets the ',' grouping of every FractionFormatter, as seen in 1,000-0.
    DecimalFormatSymbols symbols = FractionFormatter.NumFormat.getDecimalFormatSymbols();
    symbols.setGroupingSeparator(',');
    FractionFormatter.NumFormat.setGroupingSize(3);
    FractionFormatter.NumFormat.setDecimalFormatSymbols(symbols);
  }

  @Override
  protected void tearDown() {
    Locale.setDefault(savedLocale);
    TimeZone.setDefault(savedTimeZone);
  }

  /**
   * Subclasses implement the actual rendering of source, using the fixture fields built in setUp.
   */
  protected abstract String createResult(String source);


  public void testEmptyFormatType() {
    assertEquals("B = 20", createResult("B = $(B)"));
    assertEquals("result is 12345 and ABCDabcd values", createResult("result is $(A) and $(S) values"));
  }

  public void testNumberFormatType() {
    assertEquals("A = 12345.000", createResult("A = $(A:n000.000)"));
    // The expected 1,23,45 has two-digit groups, following the spacing after the last separator in
    // the pattern.
    assertEquals("A = 1,23,45.00", createResult("A = $(A:n##,##,##.00)"));
    // NaN is expected to render as empty text.
    assertEquals("", createResult("$(NaN:n#0.00)"));
  }

  public void testStringFormatType() {
    assertEquals("S = ABCDabcd", createResult("S = $(S:s############)"));
    assertEquals("S = AB", createResult("S = $(S:s##)"));
    // s3,2 expects two characters from index 3 of ABCDabcd, giving Da; s3 keeps everything from
    // index 3.
    assertEquals("S = Da", createResult("S = $(S:s3,2)"));
    assertEquals("S = Dabcd", createResult("S = $(S:s3)"));
    // A start past the end leaves the value unchanged in both cases.
    assertEquals("S = ABCDabcd", createResult("S = $(S:s10,10)"));
    assertEquals("S = ABCDabcd", createResult("S = $(S:s10,5)"));
  }

  public void testDateFormatType() {
    // Integer 12345 read as a date is 12.345 seconds after the epoch, hence 12:00 AM, and :12 with
    // the 12-hour hh.
    assertEquals("A = 1/1/70 12:00 AM", createResult("A = $(A:d)"));
    assertEquals("A = 1970.01.01 at 12:00:12", createResult("A = $(A:dyyyy.MM.dd 'at' hh:mm:ss)"));

    assertEquals("D = 10/3/89 9:30 PM", createResult("D = $(D:D)"));
    assertEquals("D = 1989.10.03 at 09:30:56", createResult("D = $(D:dyyyy.MM.dd 'at' hh:mm:ss)"));
  }

  public void testRegexpFormatType() {
    // The form is r#pattern#replacement#flags. g replaces every match and i ignores case, so
    // without g only the first ab becomes 12.
    assertEquals("S = 12CD12cd", createResult("S = $(S:r#ab#12#gi)"));
    assertEquals("S = 12CDabcd", createResult("S = $(S:r#ab#12#i)"));
    assertEquals("S = word", createResult("S = $(S:r#\\w+#word#gi)"));
    // The escaped parentheses stay inside the regex. $5..$1 reverse the five digits of 12345.
    assertEquals("A = 54321", createResult("A = $(A:r#(\\d\\)(\\d\\)(\\d\\)(\\d\\)(\\d\\)#$5$4$3$2$1#gi)"));
    // An empty replacement deletes the match, and with flags ig both ab occurrences go.
    assertEquals("S = ABCDcd", createResult("S = $(S:r#ab##)"));
    assertEquals("S = CDcd", createResult("S = $(S:r#ab##ig)"));
    // With a pattern only and no replacement, the expected output is the matched text.
    assertEquals("S = ABCD", createResult("S = $(S:r#\\p{Upper}+)"));
    assertEquals("S = a", createResult("S = $(S:r#a)"));

    // \d* matches empty at the start of ABCDabcd, so the expected output is empty.
    assertEquals("", createResult("$(S:r#\\d*)"));
  }

  public void testComplexExpressionMin() {
    assertEquals("min = 1234", createResult("min = $(expr(MIN(A, a)):n#)"));
  }

  public void testComplexExpressionMinus() {
    // 12345 - 1234 = 11111.
    assertEquals("result = 11111", createResult("result = $(expr(A - a):n#)"));
  }

  public void testIfExpressionThen() {
    // Backslashes make the colon and comma literal inside the then-branch.
    assertEquals("yes: A = 12345, a = 1234", createResult("$(if(A > a,yes\\: A = $(A)\\, a = $(a),no))"));
  }

  public void testIfExpressionElse() {
    assertEquals("no: A = 12345, a = 1234", createResult("$(if(A < a,yes,no\\: A = $(A)\\, a = $(a)))"));
  }

  public void testIfExpressionNested() {
    // The outer condition is true and the inner A = a is false, so the inner else, S = $(S), is
    // rendered.
    assertEquals("S = ABCDabcd", createResult("$(if(A > a,$(if(A = a,yes,S = $(S))),no))"));
  }

  public void testIfExpressionFieldIsSet() {
    assertEquals("ABCDabcd", createResult("$(if(NOT S IS NULL,$(S),$(S2)))"));
  }

  public void testIfExpressionFieldIsNotSet() {
    assertEquals("ABCDabcd", createResult("$(if(S2 IS NULL,$(S),$(S2)))"));
  }

  public void testAbsentKey() {
    // An absent key is replaced by its text wrapped in <error: and >.
    assertEquals("XX = <error:XX>", createResult("XX = $(XX)"));
  }

  public void testAbsentKeyInComplex() {
    // The whole expression text, not only XX, goes into the error marker.
    assertEquals("XX = <error:2 * XX>", createResult("XX = $(expr(2 * XX))"));
  }

  public void testAbsentKeyInIf() {
    assertEquals("XX = <error:XX < 0>", createResult("XX = $(if(XX < 0,,))"));
  }

  public void testValueDescriptionFormatType() {
    assertEquals("A = " + DESCRIPTION_OF_A, createResult("A = $(A:vd)"));
  }

  public void testFractionFormatType() {
    assertEquals("1000-0", createResult("$(F1:f)"));
    assertEquals("1,000-0", createResult("$(F1:fg)")); // group whole part
    assertEquals("1,000-0.25", createResult("$(F1:fg.x)")); // group whole part, plain quarters
    // The argument g32'.x splits into the group flag, denominator 32, suffix ' and plain quarters.
    // F1 - 990 is 10.0046875.
    assertEquals("10-0'.25", createResult("$(expr(F1 - 990):fg32'.x)"));
    // In g32/32x the suffix group takes /32, digits included, and x selects advanced quarters,
    // shown as ¼.
    assertEquals("10-0/32\u00BC", createResult("$(expr(F1 - 990):fg32/32x)")); // advanced quarters, plain divider
    // F2 is 10.5125, and in sixteenths 0.5125 × 16 = 8.2, so the numerator is 8.
    assertEquals("10-8", createResult("$(F2:f16)"));
    assertEquals("10-8.25", createResult("$(F2:f16.x)")); // plain quarter (float like)
    // NaN and zero take FractionFormatter's early branches: empty text and a plain 0.
    assertEquals("", createResult("$(NaN:f)"));
    assertEquals("0", createResult("$(zero:f)"));
  }
}
