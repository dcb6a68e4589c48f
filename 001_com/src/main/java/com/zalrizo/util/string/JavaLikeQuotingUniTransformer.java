/*
 * Appends the input to a builder escaped in the style of Java literals. Characters outside the
 * printable ASCII range get a short escape or a backslash-u escape with four hex digits, and
 * backslash and both quote characters are preceded by a backslash.
 */
package com.zalrizo.util.string;

public class JavaLikeQuotingUniTransformer implements IStringUniTransformer
{
	boolean isPrintable(char c)
	{
		return c >= ' ' && c < 127;
	}

	@Override
	public void transform(CharSequence input, StringBuilder output)
	{
		int begin = 0;
		char [] characters = input.toString().toCharArray();
		int i;
		for (i = 0; i < characters.length; i++)
		{
			char character = characters[i];
			String escaping = null;

			if (!isPrintable(character))
			{
				switch(character)
				{
				case '\n': escaping = "\\n"; break;
				case '\t': escaping = "\\t"; break;
				case '\b': escaping = "\\b"; break;
				case '\r': escaping = "\\r"; break;
				case '\f': escaping = "\\f"; break;
				case 0: escaping = "\\0"; break;
				// OR-ing with 0x10000 forces five hex digits and substring drops the leading 1, so
				// 0xE9 is written as u00e9 after the backslash.
				default: escaping = "\\u" + Integer.toHexString(0x10000 | character).substring(1);
				}
			}
			else
			{
				switch (character)
				{
				case '\\': escaping = "\\\\"; break;
				case '\'': escaping = "\\'"; break;
				case '\"': escaping = "\\\""; break;
				}
			}

			if (escaping != null)
			{
				// Runs that need no escaping are copied in one append starting at begin, and the
				// run after the last escape is flushed after the loop.
				output.append(characters, begin, i - begin).append(escaping);
				begin = i + 1;
			}
		}

		output.append(characters, begin, i - begin);
	}

}
