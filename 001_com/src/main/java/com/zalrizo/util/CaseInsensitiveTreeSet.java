package com.zalrizo.util;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Similar to {@link java.util.TreeSet TreeSet&lt;String&gt;} but by providing
 * {@link String#CASE_INSENSITIVE_ORDER}, membership operations and iteration are performed
 * on contained {@link String}s case insensitively.
 */
public class CaseInsensitiveTreeSet extends TreeSet<String> {
	private static final long serialVersionUID = 1L;

	public CaseInsensitiveTreeSet() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * Strings that differ only in case collapse into one entry; the first one added is kept.
	 */
	public CaseInsensitiveTreeSet(Collection<String> c) {
		this();
		addAll(c);
	}
}
