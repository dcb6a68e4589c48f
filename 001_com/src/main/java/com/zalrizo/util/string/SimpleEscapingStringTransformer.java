/*
 * Escapes and unescapes strings through a two-row table built from a spec. Row 0 holds raw
 * characters and row 1 their codes, with the escape character at index 0 of both rows so it
 * escapes to itself. forward writes the escape character plus the code for each raw character, and
 * reverse maps that pair back. Both create a builder only at the first change, and return the
 * input itself when nothing changes.
 */
package com.zalrizo.util.string;

/**
 * Escapes characters with an escape character. The spec holds the escape character first, followed by pairs of a raw
 * character and the code written after the escape character.
 */
public class SimpleEscapingStringTransformer implements IStringTransformer
{

	public static final String DEFAULT_SPEC = "\\\nn\rr";

	private final char escapeChar;

	private final char[][] table;

	public SimpleEscapingStringTransformer()
	{
		this(DEFAULT_SPEC);
	}

	public SimpleEscapingStringTransformer(String spec)
	{
		int length = spec.length();

		// The spec must have odd length, one escape character plus whole pairs; a length of 5
		// gives two escaped characters and a table width of 3.
		if ((length & 0x01) == 0)
			throw new IllegalArgumentException(spec);

		int escapedCount = length >> 1;

		this.table = new char[2][escapedCount + 1];

		this.escapeChar = spec.charAt(0);
		this.table[0][0] = this.escapeChar;
		this.table[1][0] = this.escapeChar;

		for (int i = 0; i < escapedCount; ++i)
		{
			this.table[0][i + 1] = spec.charAt((i << 1) + 1);
			this.table[1][i + 1] = spec.charAt((i << 1) + 2);
		}
	}

	@Override
	public String forward(String value)
	{
		if (value == null)
			return value;

		StringBuilder builder = null;

		for (int i = 0; i < value.length(); ++i)
		{
			char ch = value.charAt(i);
			int index = indexOf(this.table[0], ch);

			if (index >= 0)
			{
				if (builder == null)
				{
					// The builder starts with the unchanged prefix before the first character that
					// needs escaping.
					builder = new StringBuilder(value.length() + 1);
					builder.append(value, 0, i);
				}

				builder.append(this.escapeChar).append(this.table[1][index]);
			}
			else if (builder != null)
				builder.append(ch);
		}

		return builder != null ? builder.toString() : value;
	}

	@Override
	public String reverse(String value)
	{
		if (value == null)
			return value;

		StringBuilder builder = null;

		for (int i = 0; i < value.length(); ++i)
		{
			char ch1 = value.charAt(i);

			if (ch1 == this.escapeChar)
			{
				// A lone escape character at the end, or one followed by an unknown code, is
				// copied unchanged.
				if (++i < value.length())
				{
					char ch2 = value.charAt(i);
					int index = indexOf(this.table[1], ch2);

					if (index >= 0)
					{
						if (builder == null)
						{
							builder = new StringBuilder(value.length() - 1);
							// i now points at the code, so the unchanged prefix ends just before
							// the escape character, at i - 1.
							builder.append(value, 0, i - 1);
						}

						builder.append(this.table[0][index]);
					}
					else if (builder != null)
						builder.append(ch1).append(ch2);
				}
				else if (builder != null)
					builder.append(ch1);
			}
			else if (builder != null)
				builder.append(ch1);
		}

		return builder != null ? builder.toString() : value;
	}

	/**
	 * Linear search; if a character appears more than once in a row, the first match wins.
	 */
	int indexOf(char[] array, char ch)
	{
		for (int i = 0; i < array.length; ++i)
			if (array[i] == ch)
				return i;

		return -1;
	}
}
