/*
 * Parses DefaulterRules XML into a Defaulter and applies it to a map holding qty and side, then
 * reads back the fields it set. Rules test conditions on the fields, and Set actions fill limit
 * and note. Error and Check actions raise DefaulterValidationException with their message. A
 * malformed condition surfaces as a DefaulterException whose cause chain carries the expression
 * text.
 */
package com.zalrizo.util.defaulting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.defaulting.xml.XMLDefaulterRulesContainerConverter;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DefaulterRulesTest {

	/**
	 * Only qty and side get values before defaulting, while limit and note are left for the rules
	 * to set.
	 */
	private static final BaseFieldsMetaData META_DATA = new BaseFieldsMetaData(new BaseFieldMetaData("qty", Value.typeDouble),
			new BaseFieldMetaData("limit", Value.typeDouble), new BaseFieldMetaData("note", Value.typeAlphaNumeric),
			new BaseFieldMetaData("side", Value.typeAlphaNumeric));

	/**
	 * Shorthand that applies the rules with includeValidation set to true.
	 */
	private static Map<String, Value> apply(String rules, String qty, String side) throws Exception {
		return apply(rules, qty, side, true);
	}

	/**
	 * Builds a fresh Defaulter on each call, so tests share no rule state. applyDefaulting changes
	 * the given map in place through MapDefaulterHelper, and the same map is returned.
	 */
	private static Map<String, Value> apply(String rules, String qty, String side, boolean includeValidation) throws Exception {
		Defaulter defaulter = new Defaulter(new XMLDefaulterRulesContainerConverter().convertFromXMLData(XMLData.valueOf(rules)));
		Map<String, Value> values = new HashMap<String, Value>();
		values.put("qty", new Value(qty, Value.typeDouble));
		values.put("side", new Value(side, Value.typeAlphaNumeric));
		defaulter.applyDefaulting(new MapDefaulterHelper(META_DATA).setValues(values), includeValidation);
		return values;
	}

	/**
	 * qty over 100 sets limit to qty * 2 and note to the text with qty substituted. Otherwise the
	 * Else-Rule sets limit to 0 and note stays unset. A separate rule raises an error when side is
	 * X. The &gt; entity stands for > inside the attribute.
	 */
	private static final String RULES = "<DefaulterRules>"
			+ "<Rule expression=\"qty &gt; 100\">"
			+ "<Set field=\"limit\" expression=\"qty * 2\" override=\"true\"/>"
			+ "<Set field=\"note\" formattedText=\"big $(qty)\" override=\"true\"/>"
			+ "</Rule>"
			+ "<Else-Rule><Set field=\"limit\" value=\"0\" override=\"true\"/></Else-Rule>"
			+ "<Rule expression=\"side = 'X'\"><Error errorMessage=\"bad side\"/></Rule>"
			+ "</DefaulterRules>";

	@Test
	public void ruleAndElseRuleSetValues() throws Exception {
		// qty 150 gives limit 150 * 2 = 300 and note big 150. qty 50 takes the Else-Rule, giving
		// limit 0 and no note.
		Map<String, Value> big = apply(RULES, "150", "B");
		assertEquals(300.0, big.get("limit").doubleValue(), 0);
		assertEquals("big 150", big.get("note").stringValue());
		Map<String, Value> small = apply(RULES, "50", "B");
		assertEquals(0.0, small.get("limit").doubleValue(), 0);
		assertNull(small.get("note"));
	}

	@Test
	public void elseRuleRunsWhenValidationIsExcluded() throws Exception {
		// The first rule holds only an Error action and its condition is false for qty 50. With
		// validation excluded, the Else-Rule still sets limit to 0.
		Map<String, Value> values = apply("<DefaulterRules><Rule expression=\"qty &gt; 100\"><Error errorMessage=\"big\"/></Rule>"
				+ "<Else-Rule><Set field=\"limit\" value=\"0\" override=\"true\"/></Else-Rule></DefaulterRules>", "50", "B", false);
		assertEquals(0.0, values.get("limit").doubleValue(), 0);
	}

	@Test
	public void errorActionStopsWithValidationError() throws Exception {
		try {
			apply(RULES, "50", "X");
			fail("error rule did not fire");
		} catch (DefaulterValidationException e) {
			assertEquals("bad side", e.getErrorMessage());
		}
	}

	@Test
	public void invertedTypeCheckFailsForANumber() throws Exception {
		try {
			// The side value 12 parses as a double, and invert=true turns that passed type check
			// into a failure with the given message.
			apply("<DefaulterRules><Rule><Check field=\"side\" type=\"double\" invert=\"true\" errorMessage=\"numeric side\"/></Rule></DefaulterRules>", "1", "12");
			fail("inverted type check passed");
		} catch (DefaulterValidationException e) {
			assertEquals("numeric side", e.getErrorMessage());
		}
	}

	@Test
	public void wrongConditionIsAnInvalidExpression() throws Exception {
		try {
			// The condition ends right after the operator, so parsing fails, and the cause chain
			// carries the expression text unescaped.
			apply("<DefaulterRules><Rule expression=\"qty &gt;\"><Set field=\"limit\" value=\"1\"/></Rule></DefaulterRules>", "1", "B");
			fail("wrong expression evaluated");
		} catch (DefaulterException e) {
			assertEquals("qty >", findExpression(e));
		}
	}

	/**
	 * Walks the cause chain and returns the first non-null expression_ of a DefaulterException, or
	 * null when none has one. The expression may sit on a wrapped cause rather than on the outer
	 * exception.
	 */
	private static String findExpression(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof DefaulterException && ((DefaulterException) t).expression_ != null)
				return ((DefaulterException) t).expression_;
		}
		return null;
	}
}
