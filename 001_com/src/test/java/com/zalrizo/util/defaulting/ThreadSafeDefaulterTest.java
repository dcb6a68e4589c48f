/*
 * Builds a ThreadSafeDefaulter from rules holding only an empty Else-Rule and expects
 * applyDefaulting, given a null target, to throw DefaulterException.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.defaulting.xml.XMLDefaulterRulesContainerConverter;
import com.zalrizo.util.xml.XMLData;

import org.junit.Test;

/**
 * Rules that fail to convert make applyDefaulting throw a DefaulterException.
 */
public class ThreadSafeDefaulterTest {

	@Test(expected = DefaulterException.class)
	public void rulesThatFailToConvertThrowDefaulterException() throws Exception {
		new ThreadSafeDefaulter("rules", XMLData.valueOf("<DefaulterRules><Else-Rule/></DefaulterRules>"),
				new XMLDefaulterRulesContainerConverter()).applyDefaulting(null, true);
	}
}
