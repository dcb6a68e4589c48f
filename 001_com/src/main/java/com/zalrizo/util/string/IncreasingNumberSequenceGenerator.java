/*
 * Produces the decimal strings of consecutive longs from a start value, zero by default, up to
 * Long.MAX_VALUE. Each iterator counts independently of the others.
 */
package com.zalrizo.util.string;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterable sequence of increasing long numbers as strings, from a start value up to Long.MAX_VALUE.
 */
public class IncreasingNumberSequenceGenerator implements Iterable<String>
{
	private final long start;

	public IncreasingNumberSequenceGenerator()
	{
		this(0);
	}

	public IncreasingNumberSequenceGenerator(long start)
	{
		this.start = start;
	}

	@Override
	public Iterator<String> iterator()
	{
		return new Itr(this.start);
	}

	static class Itr implements Iterator<String>
	{
		private long current;

		Itr(long start)
		{
			this.current = start;
		}

		@Override
		public String next()
		{
			// After Long.MAX_VALUE is returned, the post-increment wraps to Long.MIN_VALUE, which
			// marks the end, so a start of Long.MIN_VALUE yields an empty sequence.
			if (this.current == Long.MIN_VALUE)
				throw new NoSuchElementException();

			return Long.toString(this.current++);
		}

		@Override
		public boolean hasNext()
		{
			return this.current != Long.MIN_VALUE;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
