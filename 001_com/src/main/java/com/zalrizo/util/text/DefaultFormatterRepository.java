/*
 * Returns the formatter from the first creator, in the order added, whose createIfMatches gives
 * non-null for the spec string, or null if none matches.
 */
package com.zalrizo.util.text;

import java.util.ArrayList;
import java.util.List;

public class DefaultFormatterRepository implements IFormatterRepository {
	private final List<IFormatterCreator> creators = new ArrayList<>();

	public DefaultFormatterRepository() {}

	@Override
	public IFormatter getFormatter(String str) {
		for(IFormatterCreator creator : creators) {
			IFormatter format = creator.createIfMatches(str);
			if(format != null) {
				return format;
			}
		}
		return null;
	}

	/**
	 * Returns this so that calls can be chained; remove drops the first equal entry.
	 */
	public DefaultFormatterRepository add(IFormatterCreator creator) {
		creators.add(creator);
		return this;
	}

	public DefaultFormatterRepository remove(IFormatterCreator creator) {
		creators.remove(creator);
		return this;
	}
}
