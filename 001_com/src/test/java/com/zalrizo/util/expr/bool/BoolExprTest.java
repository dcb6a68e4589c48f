/*
 * Checks BoolExpr through its command-line main, which prints the result for name=value arguments,
 * and through evaluate with a map of field values. The cases cover IN, LIKE and its ~ form,
 * MATCHES, IS NULL, ~=, NOT, and the left-to-right evaluation of AND and OR.
 */
package com.zalrizo.util.expr.bool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.value.Value;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BoolExprTest {

	@Test
	public void mainEvaluatesTheExpression() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			// 12.5 * 2 = 25 > 20 with side BUY prints true, while 9 * 2 = 18 prints false.
			BoolExpr.main(new String[] {"price * 2 > 20 AND side = 'BUY'", "price=12.5", "side=BUY"});
			BoolExpr.main(new String[] {"price * 2 > 20 AND side = 'BUY'", "price=9", "side=BUY"});
		} finally {
			System.setOut(out);
		}
		// Carriage returns are removed so the check holds for any platform line separator.
		assertEquals("true\nfalse\n", buffer.toString().replace("\r", ""));
	}

	/**
	 * Pairs the varargs into a key-to-value map read by the value provider, and a field not given
	 * yields null. An odd count fails on the missing value.
	 */
	private static boolean eval(String text, final Object... fieldValues) throws Exception {
		final Map<Object, Object> values = new HashMap<Object, Object>();
		for (int i = 0; i < fieldValues.length; i += 2)
			values.put(fieldValues[i], fieldValues[i + 1]);
		return new BoolExpr(text).evaluate(new IValueProvider<Object, Object>() {
			public Object getValue(Object key) {
				return values.get(key);
			}
		});
	}

	@Test
	public void predicatesAndLogic() throws Exception {
		assertTrue(eval("side IN ('BUY', 'SELL')", "side", new Value("SELL", Value.typeAlphaNumeric)));
		assertFalse(eval("side IN ('BUY', 'SELL')", "side", new Value("SHORT", Value.typeAlphaNumeric)));
		assertTrue(eval("sym LIKE 'AB%'", "sym", new Value("ABC", Value.typeAlphaNumeric)));
		// The ~ forms match here regardless of case, and ~LIKE takes * as its wildcard.
		assertTrue(eval("sym ~LIKE 'ab*'", "sym", new Value("ABC", Value.typeAlphaNumeric)));
		// ? stands for exactly one character, so AB? does not match the four-letter ABCD.
		assertFalse(eval("sym LIKE 'AB?'", "sym", new Value("ABCD", Value.typeAlphaNumeric)));
		assertTrue(eval("sym MATCHES 'A.C'", "sym", new Value("ABC", Value.typeAlphaNumeric)));
		// With no values the field is null, and MATCHES evaluates to false rather than throwing.
		assertFalse(eval("sym MATCHES 'A.C'"));
		assertTrue(eval("sym IS NULL", "sym", new Value(Value.typeAlphaNumeric)));
		assertTrue(eval("sym ~= 'abc'", "sym", new Value("ABC", Value.typeAlphaNumeric)));
		// no precedence between AND and OR: evaluated left to right
		assertFalse(eval("a = 'x' OR a = 'y' AND a = 'z'", "a", new Value("x", Value.typeAlphaNumeric)));
		// NOT applies to the grouped OR, and x is neither y nor z, so the result is true.
		assertTrue(eval("NOT (a = 'y' OR a = 'z')", "a", new Value("x", Value.typeAlphaNumeric)));
	}
}
