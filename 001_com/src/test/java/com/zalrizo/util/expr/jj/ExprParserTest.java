/*
 * Evaluates MathExpr and BoolExpr texts to check operator priority, grouping and the conditional
 * operator. It also covers built-in functions including time arithmetic, field checks against
 * metadata, and printed expressions parsing back the same. Syntax errors must appear as
 * ParseException, either directly from ExprParser.parse or as the cause of ExprException. A failed
 * parse must leave nothing that alters the next parse.
 */
package com.zalrizo.util.expr.jj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.arguments.ValueArgumentsComparator;
import com.zalrizo.util.expr.math.MathExpr;
import com.zalrizo.util.value.Value;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

public class ExprParserTest {

	/**
	 * Maps the varargs pairs to field values and evaluates them with a ValueArgumentsComparator.
	 * Numbers are passed as Value objects, and strings for LENGTH as plain strings.
	 */
	private static double eval(String text, Object... fieldValues) throws ExprException {
		final Map<Object, Object> values = new HashMap<Object, Object>();
		for (int i = 0; i < fieldValues.length; i += 2)
			values.put(fieldValues[i], fieldValues[i + 1]);
		return new MathExpr(text).evaluate(new IValueProvider<Object, Object>() {
			public Object getValue(Object key) {
				return values.get(key);
			}
		}, new ValueArgumentsComparator());
	}

	@Test
	public void arithmeticFollowsPriorityAndGrouping() throws Exception {
		// * binds tighter than +, so 2 + 12 = 14, while the parentheses give 5 * 4 = 20.
		assertEquals(14.0, eval("2 + 3 * 4"), 0);
		assertEquals(20.0, eval("(2 + 3) * 4"), 0);
		// Subtraction associates to the left: (10 - 2) - 3 = 5, not 10 - (2 - 3) = 11.
		assertEquals(5.0, eval("10 - 2 - 3"), 0);
		assertEquals(-1.5, eval("-x / 2", "x", Value.valueOf(3.0)), 0);
		// ^ is a power, 2^3 = 8, and << shifts 3 left by 2, giving 3 * 4 = 12.
		assertEquals(8.0, eval("2 ^ 3"), 0);
		assertEquals(1.0, eval("7 % 3"), 0);
		assertEquals(12.0, eval("3 << 2"), 0);
		// qty 7 passes the test and gives 7 / 2 = 3.5, while qty 3 takes the 0 branch.
		assertEquals(3.5, eval("(qty > 5 ? qty : 0) / 2", "qty", Value.valueOf(7.0)), 0);
		assertEquals(0.0, eval("(qty > 5 ? qty : 0) / 2", "qty", Value.valueOf(3.0)), 0);
	}

	@Test
	public void functionsAreEvaluated() throws Exception {
		// The sum 2.5 + 7 + 2.35 + 4 = 15.85 is compared with a tolerance because these decimals
		// are not exact in a double.
		assertEquals(2.5 + 7 + 2.35 + 4, eval("ABS(-2.5) + MAX(2, 7) + ROUND(2.345, 2) + SQRT(16)"), 1e-9);
		// The unary minus applies to the function result, so -MIN(3, 4) = -3.
		assertEquals(-3.0, eval("-MIN(3, 4)"), 0);
		// The formatter uses UTC, the same zone passed to time, timeOffset and date, so the
		// expected milliseconds agree.
		TimeZone utc = TimeZone.getTimeZone("UTC");
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(utc);
		// a month after Jan 31 is the last day of February; date() drops the time of day
		assertEquals(f.parse("2020-02-29 10:30").getTime(),
				eval("timeOffset(time('2020-01-31 10:30','yyyy-MM-dd HH:mm','UTC'), '+1M', 'UTC')"), 0);
		assertEquals(f.parse("2020-01-30 00:00").getTime(),
				eval("date(timeOffset(time('2020-01-31 01:30','yyyy-MM-dd HH:mm','UTC'), '-2h', 'UTC'), 'UTC')"), 0);
		assertTrue(new BoolExpr("LENGTH(sym) = 3").evaluate(new IValueProvider<Object, Object>() {
			public Object getValue(Object key) {
				return "sym".equals(key) ? "ABC" : null;
			}
		}));
	}

	@Test
	public void syntaxErrorIsReportedAsParseException() throws Exception {
		try {
			ExprParser.parse(new MathExpr(), "1 + ");
			fail("incomplete expression parsed");
		} catch (ParseException e) {
			assertEquals(1, e.currentToken.next.beginLine);
			assertEquals(4, e.currentToken.next.beginColumn);
		}
		try {
			new BoolExpr("a = 1 AND");
			fail("incomplete expression parsed");
		} catch (ExprException e) {
			assertTrue(e.getCause() instanceof ParseException);
		}
		try {
			// ABS takes one argument, so a second one is a parse error, which the MathExpr
			// constructor wraps in ExprException.
			new MathExpr("ABS(1, 2)");
			fail("ABS with two arguments parsed");
		} catch (ExprException e) {
			assertTrue(e.getCause() instanceof ParseException);
		}
	}

	@Test
	public void failedParseLeavesNoMinusForTheNextParse() throws Exception {
		try {
			// The dangling minus must not carry into the following parse, which must give 5 for
			// the text 5.
			new MathExpr("2 * -");
			fail("incomplete expression parsed");
		} catch (ExprException e) {
		}
		assertEquals(5.0, eval("5"), 0);
	}

	@Test
	public void fieldsAreCheckedAgainstMetaData() throws Exception {
		// With metadata, field names and types are checked at parse time. A conditional inside a
		// comparison is accepted, but an unknown field, or a double compared with an alphanumeric
		// field, is a ParseException.
		BaseFieldsMetaData md = new BaseFieldsMetaData(new BaseFieldMetaData("qty", Value.typeDouble),
				new BaseFieldMetaData("sym", Value.typeAlphaNumeric));
		new BoolExpr(md, "qty > 10 AND sym = 'A'");
		new BoolExpr(md, "qty > (sym = 'A' ? 1 : 2)");
		try {
			new BoolExpr(md, "price > 10");
			fail("unknown field accepted");
		} catch (ExprException e) {
			assertTrue(e.getCause() instanceof ParseException);
		}
		try {
			new BoolExpr(md, "qty = sym");
			fail("numeric field compared with text field");
		} catch (ExprException e) {
			assertTrue(e.getCause() instanceof ParseException);
		}
	}

	@Test
	public void lengthReadsItsFieldInMathAndOnTheRightOfAComparison() throws Exception {
		// LENGTH of ABC is 3, so 3 + 1 = 4 and 2 * -3 + 5 = -1.
		assertEquals(4.0, eval("LENGTH(sym) + 1", "sym", "ABC"), 0);
		assertEquals(-1.0, eval("2 * -LENGTH(sym) + 5", "sym", "ABC"), 0);
		BaseFieldsMetaData md = new BaseFieldsMetaData(new BaseFieldMetaData("qty", Value.typeDouble),
				new BaseFieldMetaData("sym", Value.typeAlphaNumeric));
		IValueProvider<Object, Object> values = new IValueProvider<Object, Object>() {
			public Object getValue(Object key) {
				return "qty".equals(key) ? Value.valueOf(3.0) : "sym".equals(key) ? "ABC" : null;
			}
		};
		// On the right of a comparison LENGTH(sym) is 3 as well, so qty 3 equals it and is not
		// greater than it.
		assertTrue(new BoolExpr(md, "qty = LENGTH(sym)").evaluate(values));
		assertTrue(!new BoolExpr(md, "qty > LENGTH(sym)").evaluate(values));
	}

	@Test
	public void printedExpressionParsesToTheSameExpression() throws Exception {
		// Parsing the printed form again must print the same text, so toString has to keep NOT,
		// grouping, IN, LIKE, BETWEEN and IS NULL.
		String text = "NOT (a < 5 OR b IN ('x','y')) AND c LIKE 'A%' AND d BETWEEN 1 AND 2 AND e IS NULL";
		BoolExpr expr = new BoolExpr(text);
		BoolExpr reparsed = new BoolExpr(expr.toString());
		assertEquals(expr.toString(), reparsed.toString());
		// SYS_PROPERTY reads the property as 4, so the printed text must still evaluate 2 * -4 + 6
		// = -2. The property is cleared in finally.
		System.setProperty("exprParserTest.p", "4");
		try {
			// the printed expression keeps the sign of the function
			assertEquals(-2.0, eval(new MathExpr("2 * -SYS_PROPERTY('exprParserTest.p') + 6").toString()), 0);
		} finally {
			System.clearProperty("exprParserTest.p");
		}
	}
}
