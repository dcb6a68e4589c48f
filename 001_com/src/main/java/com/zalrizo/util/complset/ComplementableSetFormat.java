/*
 * Converts complementable string sets to and from text. A leading '+' or '-' marks the sign, and
 * the remaining members are split and joined by a splitter set up with ';' as separator and '!' as
 * escape. format writes one of these sign characters, and parse reads it back.
 */
package com.zalrizo.util.complset;

import com.zalrizo.util.string.ISplitUnite;
import com.zalrizo.util.string.SimpleSplitUnite;

import java.util.LinkedHashSet;
import java.util.Set;

public class ComplementableSetFormat {

	static final char POSITIVE = '+';
	static final char NEGATIVE = '-';
	static final char SEPARATOR = ';';
	static final char ESCAPEMENT = '!';

	private final ISplitUnite splitter = new SimpleSplitUnite(SEPARATOR,
			ESCAPEMENT);

	public ComplementableExtSet<String, LinkedHashSet<String>> parse(String src) {
		return parse(src, new LinkedHashSet<String>());
	}

	public <S extends Set<String>> ComplementableExtSet<String, S> parse(
			String src, S backingSet) {
		boolean negative = false;
		// An empty string, or a first character that is neither sign, gives a positive set and
		// keeps the whole text; e.g. "-a;b" becomes a negative set over "a;b".
		if (!src.isEmpty()) {
			switch (src.charAt(0)) {
			case POSITIVE:
				src = src.substring(1);
				break;
			case NEGATIVE:
				negative = true;
				src = src.substring(1);
				break;
			}
		}
		// Members are added into the caller's backing set, and the result wraps that same object
		// rather than a copy.
		splitter.split(src, backingSet);
		return SimpleComplementableSet.newInstance(backingSet, negative);
	}

	public String format(ComplementableSet<String> set) {
		return format(set, new StringBuilder()).toString();
	}

	public StringBuilder format(ComplementableSet<String> set, StringBuilder dst) {
		dst.append(set.isNegative() ? NEGATIVE : POSITIVE);
		splitter.unite(set.getBackingSet(), dst);
		return dst;
	}
}
