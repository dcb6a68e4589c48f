/*
 * Concatenates several iterables into one sequence, walking each inner iterable in turn and
 * skipping empty ones. Every call to iterator starts fresh from the outer iterable. The iterator
 * keeps current_ on an inner iterator that still has elements, or sets it to null once all are
 * exhausted, so hasNext only needs to check for null.
 */
package com.zalrizo.util.string;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Turns an {@link Iterable} of (source) {@link Iterable} into an {@link Iterable} that interchained the
 * {@link Iterable}s.
 */
public class FlatteningSequenceGenerator<T> implements Iterable<T>
{
	private final Iterable<? extends Iterable<T>> iterables;

	public FlatteningSequenceGenerator(Iterable<? extends Iterable<T>> iterables)
	{
		this.iterables = iterables;
	}

	@Override
	public Iterator<T> iterator()
	{
		return new Itr<T>(iterables.iterator());
	}

	static class Itr<T> implements Iterator<T>
	{
		final Iterator<? extends Iterable<T>> iterator_;
		Iterator<T> current_;

		Itr(Iterator<? extends Iterable<T>> iterator)
		{
			this.iterator_ = iterator;

			if (this.iterator_.hasNext())
			{
				this.current_ = Objects.requireNonNull(iterator.next().iterator());
				// Advancing here skips leading empty iterables: with [[], [], [a]] the first next
				// returns a.
				advance();
			}

		}

		@Override
		public boolean hasNext()
		{
			return this.current_ != null;
		}

		@Override
		public T next()
		{
			if (this.current_ == null)
				throw new NoSuchElementException();

			T result = current_.next();

			advance();

			return result;
		}

		void advance()
		{
			while (this.current_ != null && !this.current_.hasNext())
				if (iterator_.hasNext())
					this.current_ = Objects.requireNonNull(iterator_.next().iterator());
				else
					this.current_ = null;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
