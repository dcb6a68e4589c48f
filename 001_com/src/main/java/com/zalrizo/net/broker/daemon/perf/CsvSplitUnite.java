/*
 * Splits and joins delimiter-separated fields using a quote character, as used for the typeperf
 * CSV lines.
 */
package com.zalrizo.net.broker.daemon.perf;

import com.zalrizo.util.string.ISplitUnite;

import java.util.Collection;
import java.util.Iterator;

public class CsvSplitUnite implements ISplitUnite {

	private final char delimiter;
	private final char quote;

	public CsvSplitUnite(char delimiter, char quote) {
		// Equal characters would make a quote indistinguishable from a delimiter.
		if(delimiter == quote) {
			throw new IllegalArgumentException(String.format("delim == quote == \\u%04x (%c)",(int)delimiter,delimiter));
		}
		this.delimiter = delimiter;
		this.quote = quote;
	}

	@Override
	public void split(String str, Collection<String> result) {
		// s0 is outside quotes and s1 inside. Quote characters only toggle the state and are never
		// copied, so a delimiter inside quotes stays in the field: "a,b","c" gives a,b and c.
		final int s0 = 0;
		final int s1 = 1;
		int status = s0;
		StringBuilder builder = new StringBuilder();
		for(int i = 0, len = str.length(); i < len; ++i) {
			char c = str.charAt(i);
			if(status == s0) {
				if(c == delimiter) {
					result.add(builder.toString());
					builder.setLength(0);
				}
				else if(c == quote) {
					status = s1;
				}
				else {
					builder.append(c);
				}
			}
			else {
				if(c == quote) {
					status = s0;
				}
				else {
					builder.append(c);
				}
			}
		}
		// The last field is added only when non-empty, so "a," yields one field and an empty input
		// yields none.
		if(builder.length() > 0) {
			result.add(builder.toString());
		}
	}

	@Override
	public void unite(Iterable<String> strings, StringBuilder builder) {
		Iterator<String> it = strings.iterator();
		if(it.hasNext()) {
			appendItem(builder, it.next());
			while(it.hasNext()) {
				builder.append(delimiter);
				appendItem(builder, it.next());
			}
		}
	}

	/**
	 * Wraps the item in quote characters without escaping any quote inside it.
	 */
	void appendItem(StringBuilder builder, String item) {
		builder.append(quote);
		builder.append(item);
		builder.append(quote);
	}
}
