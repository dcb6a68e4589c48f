/*
 * Identity post-processor that returns its input string unchanged.
 */
package com.zalrizo.util.text;

import com.zalrizo.util.IStringPostProcessor;

public class DefaultValuePostProcessor implements IStringPostProcessor {

	@Override
	public String process(String str) {
		return str;
	}

}
