/*
 * Holds an inclusive range of character codes kept within 1 to 255, built from two chars or parsed
 * from text such as 32-126 or 'a'-'z'. In this class, bounds are stored only through setRange,
 * which clamps and orders them.
 */
package com.zalrizo.util;

import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * Describes a range of characters.
 *
 */
public class CharacterRange {
	public static CharacterRange createRange(String description) throws java.text.ParseException {
		return new CharacterRange(description);
	}

	/**
	 * Clamping turns 0 into 1, so the default range is 1-255 and isFullSymbolRange returns true.
	 */
	public CharacterRange() {
		this((char) 0, (char) 255);
	}

	public CharacterRange(char lowerBound, char upperBound) {
		setRange(lowerBound, upperBound);
	}

	/**
	 * Explicit constructor to allow more proficient ways of determine range.
	 */
	public CharacterRange(String description) throws java.text.ParseException {
		final String delimiters = "-'";
		final String rangeMessage = " in range definition ";
		int step = 1;
		char lowerBound = 0;
		// Delimiters come back as tokens of their own, and tokens are trimmed, so spaces around
		// numbers are allowed.
		StringTokenizer tokenizer = new StringTokenizer(description, delimiters, true);

		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();

			// A quoted blank, as in ' '-'z', trims to an empty token and is rejected here.
			if (token.length() <= 0) {
				throw new java.text.ParseException("Bad number of letters" + rangeMessage + description, 0);
			}

			// The parser state is held in step: 1 reads the lower bound, 2-3 read a quoted char
			// and its closing quote, 4 the hyphen, 5 the upper bound, 6-7 a quoted upper char and
			// its closing quote, and 8 means complete. For 32-126, 32 sets step 4, the hyphen sets
			// 5, and 126 calls setRange(32, 126) and sets 8.
			switch (step) {
				case 1:

					if (delimiters.charAt(1) == token.charAt(0)) {
						step = 2;
					} else {
						try {
							// No sign can appear because the hyphen is a delimiter; codes above
							// 255 are clamped later, so 0-300 yields 1-255.
							lowerBound = (char) Integer.parseInt(token);
							step = 4;
						} catch (NumberFormatException ex) {
							throw new java.text.ParseException("'" + delimiters.charAt(1) + "' " +
									"or number expected" + rangeMessage + description,
									0);
						} // catch
					}

					break;

				case 2:

					// Rejects multi-character tokens and lone delimiters, so ''-'z' fails here.
					if ((token.length() == 1) && (delimiters.indexOf(token.charAt(0)) < 0)) {
						lowerBound = token.charAt(0);
						step = 3;
					} else {
						throw new java.text.ParseException("Character expected" + rangeMessage + description, 0);
					}

					break;

				case 3:

					if (delimiters.charAt(1) == token.charAt(0)) {
						step = 4;
					} else {
						throw new java.text.ParseException("'" + delimiters.charAt(1) + "' " +
								"expected" + rangeMessage + description,
								0);
					}

					break;

				case 4:

					if (token.charAt(0) == delimiters.charAt(0)) {
						step = 5;
					} else {
						throw new java.text.ParseException("'" + delimiters.charAt(0) + "' " +
								"expected" + rangeMessage + description,
								0);
					}

					break;

				case 5:

					if (delimiters.charAt(1) == token.charAt(0)) {
						step = 6;
					} else {
						try {
							char upperBound = (char) Integer.parseInt(token);
							step = 8;
							// Either lower form may pair with either upper form, so 'a'-122 is
							// also accepted.
							setRange(lowerBound, upperBound);
						} catch (NumberFormatException ex) {
							throw new java.text.ParseException("'" + delimiters.charAt(1) + "' " +
									"or number expected" + rangeMessage + description,
									0);
						} // catch
					}

					break;

				case 6:

					if ((token.length() == 1) && (delimiters.indexOf(token.charAt(0)) < 0)) {
						setRange(lowerBound, token.charAt(0));
						step = 7;
					} else {
						throw new java.text.ParseException("Character expected" + rangeMessage + description, 0);
					}

					break;

				case 7:
					if (delimiters.charAt(1) == token.charAt(0)) {
						step = 8;
					} else {
						throw new java.text.ParseException("'" + delimiters.charAt(1) + "' " +
								"expected" + rangeMessage + description,
								0);
					}

					break;

				// Any token after a complete range ends up here, so 32-126-200 is rejected.
				default: // Must be avoided
					throw new java.text.ParseException("Unexpected end" + rangeMessage + description, 0);
			} // switch
		}

		// Input that stops early, including input with no tokens, leaves step below 8.
		if (step != 8) {
			throw new java.text.ParseException("Unexpected end" + rangeMessage + description, 0);
		}
	}

	/**
	 * Each bound is clamped to 1..255, then the pair is swapped if reversed, so setRange(200, 0)
	 * stores 1-200.
	 */
	public void setRange(char lowerBound, char upperBound) {
		if (lowerBound < 1) {
			lowerBound = 1;
		}

		if (upperBound < 1) {
			upperBound = 1;
		}

		if (lowerBound > 255) {
			lowerBound = 255;
		}

		if (upperBound > 255) {
			upperBound = 255;
		}

		if (lowerBound <= upperBound) {
			lowerBound_ = lowerBound;
			upperBound_ = upperBound;
		} else {
			lowerBound_ = upperBound;
			upperBound_ = lowerBound;
		}
	}

	public boolean contains(char ch) {
		return ((ch >= lowerBound_) && (ch <= upperBound_));
	}

	/**
	 * If character set uses only that one of which bound equals 1
	 * and upper bound equals 255 then it means that any character valid.
	 */
	public boolean isFullSymbolRange() {
		return ((lowerBound_ == 1) && (upperBound_ == 255));
	}

	public char getLowerBound() {
		return lowerBound_;
	}

	public char getUpperBound() {
		return upperBound_;
	}

	@Override
	public String toString() {
		// Prints numeric codes, such as 97-122 for 'a'-'z', a form the string constructor parses
		// back.
		return (int) lowerBound_
				+ "-"
				+ (int) upperBound_;
	}

	protected char lowerBound_;
	protected char upperBound_;
}
