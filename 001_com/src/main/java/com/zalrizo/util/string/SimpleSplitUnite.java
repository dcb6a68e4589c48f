/*
 * Joins strings with a separator and splits them back, using an escape character so that
 * separators inside components survive. On unite, a run of escapes directly before a separator is
 * doubled, and one extra escape marks a literal separator. split halves each such run and treats
 * an odd count as an escaped separator. A list made only of empty strings gets one extra trailing
 * separator, so [""] unites to "," rather than to the empty string that stands for an empty list.
 */
package com.zalrizo.util.string;

import java.util.Collection;
import java.util.Iterator;

/**
 * Implementation of split and unite using a separator and an escape char.
 */
public class SimpleSplitUnite implements ISplitUnite
{
	private final char separator;

	private final char escape;

	public SimpleSplitUnite(char separator, char escape)
	{
		// split counts escape characters right before a separator, so the two characters must
		// differ.
		if (separator == escape)
			throw new IllegalArgumentException(String.format("sep == esc == \\u%04x (%c)", (int) separator, separator));
		this.separator = separator;
		this.escape = escape;
	}

	@Override
	public void split(String compound, Collection<String> collection)
	{
		StringBuilder builder = new StringBuilder();
		// Stays true only while every component so far is empty, and decides whether the final
		// empty piece is unite's marker and is dropped.
		boolean countable = true;

		int begin = 0;
		int last;
		for (last = 0; (last = compound.indexOf(this.separator, begin)) >= 0; begin = last + 1)
		{
			int middle = middle(compound, begin, last);
			int length = last - middle;

			// Half of the escape run is kept, undoing the doubling in unite: three escapes before
			// a separator keep one, and the odd count makes the separator literal.
			String component = compound.substring(begin, middle + length / 2);

			if ((length & 1) == 0)
			{
				String result = appendAndResetBuffer(builder, component);
				countable &= result.isEmpty();
				collection.add(result);
			}
			else
			{
				// An escaped separator does not end the component; the text is buffered and joined
				// with what follows.
				builder.append(component);
				builder.append(this.separator);
			}
		}

		String component = appendAndResetBuffer(builder, compound.substring(begin));
		if (!(countable & component.isEmpty()))
			collection.add(component);
	}

	/**
	 * Prepends any text buffered from escaped separators and empties the buffer for the next
	 * component.
	 */
	String appendAndResetBuffer(StringBuilder buffer, String compound)
	{
		if (buffer.length() > 0)
		{
			compound = buffer.append(compound).toString();
			buffer.setLength(0);
		}
		return compound;
	}

	@Override
	public void unite(Iterable<String> iterable, StringBuilder builder)
	{
		Iterator<String> iterator = iterable.iterator();
		// An empty iterable leaves countable false, so nothing at all is written.
		boolean countable = iterator.hasNext();

		for (boolean more = countable; more;)
		{
			String component = iterator.next();
			more = iterator.hasNext();

			countable &= appendForUnite(builder, component, more);
		}

		if (countable)
			builder.append(this.separator);
	}

	boolean appendForUnite(StringBuilder builder, String component, boolean more)
	{
		int begin = 0;
		int last;
		while ((last = component.indexOf(this.separator, begin)) >= 0)
		{
			int middle = middle(component, begin, last);
			// Writes the text, an extra escape, then the escape run and separator again, so a run
			// of k escapes becomes 2k+1, which split reads as odd.
			builder.append(component.substring(begin, last));
			builder.append(this.escape);
			builder.append(component.substring(middle, 1 + last));
			begin = last + 1;
		}
		int length = component.length();
		builder.append(component.substring(begin));

		if (more)
		{
			// Before a real separator, trailing escapes are written a second time so that their
			// count is even.
			begin = middle(component, begin, length);
			builder.append(component.substring(begin));
			builder.append(this.separator);
		}

		return component.isEmpty();
	}

	/**
	 * Returns where the run of escape characters ending just before last begins, or last when
	 * there is none, never going below begin.
	 */
	int middle(String compound, int begin, int last)
	{
		int end;
		for (end = last - 1; begin <= end && compound.charAt(end) == this.escape; --end)
			// NOP
			;

		return 1 + end;
	}
}
