package com.zalrizo.util.string;

import java.util.List;
import java.util.ListIterator;

/**
 * A concrete {@link IStringTransformer} that delegates to a List of {@link IStringTransformer}, applying them from first
 * to last in a forward direction, and in reverse application order during a reverse transformation.
 */
public class ChainedStringTransformer implements IStringTransformer
{
	private final List<IStringTransformer> transformers;

	public ChainedStringTransformer(List<IStringTransformer> transformers)
	{
		// The list is kept by reference, so later changes to it change the chain. An empty list
		// returns values unchanged.
		this.transformers = transformers;
	}

	@Override
	public String forward(String value)
	{
		for (ListIterator<IStringTransformer> iterator = transformers.listIterator(0); iterator.hasNext();)
			value = iterator.next().forward(value);

		return value;
	}

	@Override
	public String reverse(String value)
	{
		// Starts after the last element and walks back, so reverse undoes forward. For [A, B],
		// forward is B(A(v)) and reverse is A(B(v)) using each reverse.
		for (ListIterator<IStringTransformer> iterator = transformers.listIterator(transformers.size()); iterator.hasPrevious();)
			value = iterator.previous().reverse(value);

		return value;
	}
}
