package com.zalrizo.util.dataloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a string at any of the delimiter characters. Unlike StringTokenizer it keeps empty
 * tokens: "a,,b" gives "a", "" and "b", and "a," gives "a" and "".
 */
public class Tokenizer {

	private final String source;
	private final String delimiters;
	private int position;

	public Tokenizer(String source, String delimiters) {
		this.source = source;
		this.delimiters = delimiters;
		// An empty source starts past its end, so it yields no token at all rather than one empty
		// token.
		this.position = source.length() == 0 ? 1 : 0;
	}

	public boolean hasMoreTokens() {
		// Equal to the length still counts, so "a," gives its trailing empty token.
		return position <= source.length();
	}

	public String nextToken() {
		int end = position;
		while (end < source.length() && delimiters.indexOf(source.charAt(end)) < 0)
			end++;
		String token = source.substring(position, end);
		// Skips the delimiter; after the last token position is length + 1, which ends
		// hasMoreTokens.
		position = end + 1;
		return token;
	}

	/**
	 * Number of tokens left.
	 */
	public int countTokens() {
		if (!hasMoreTokens())
			return 0;
		// The rest always holds one token more than it has delimiters: "a,,b" from the start gives
		// 3.
		int count = 1;
		for (int i = position; i < source.length(); i++) {
			if (delimiters.indexOf(source.charAt(i)) >= 0)
				count++;
		}
		return count;
	}

	public static String[] split(String source, String delimiters) {
		List<String> tokens = new ArrayList<String>();
		Tokenizer tokenizer = new Tokenizer(source, delimiters);
		while (tokenizer.hasMoreTokens())
			tokens.add(tokenizer.nextToken());
		return tokens.toArray(new String[tokens.size()]);
	}
}
