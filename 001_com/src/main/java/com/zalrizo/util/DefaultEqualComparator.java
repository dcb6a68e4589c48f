package com.zalrizo.util;

/**
 * Implementation of IEqualComparator that tests whether two objects are "equal" using
 * the default equality algorithm. If both objects are non-null, then <code>equals()</code> is used
 * to test equality.
 * Instances of this class can be used as the default equal comparator wherever one is required.
 */
public class DefaultEqualComparator implements IEqualComparator
{
	private static final long serialVersionUID = 1L;
	private static final DefaultEqualComparator defaultInstance = new DefaultEqualComparator();
	
	/**
	 * Protected constructor; use getInstance() or a subclass.
	 */
	protected DefaultEqualComparator()
	{
	}
	
	/**
	 * Returns a single instance that can be shared.
	 */
	public static final DefaultEqualComparator getInstance()
	{
		return defaultInstance;
	}
	
	/**
	 * Returns true if either,
	 * <ol><li>Both are null.</li>
	 * <li>Both reference the same object.</li>
	 * <li>The result of <code>obj1.equals(obj2)</code> call is <code>true</code>.</li>
	 * </ol>
	 */
	@Override
	public boolean isEqual(Object obj1, Object obj2)
	{
		// Identical references, including two nulls, count as equal without calling equals.
		boolean result = (obj1 == obj2);
		
		if(!result && !(null == obj1 && null == obj2))
		{
			// When exactly one side is null the result is false, so checkEquality only ever
			// receives two non-null objects.
			if(null != obj1 && null == obj2 || null != obj2 && null == obj1)
			{
				// if one is null and the other isn't
				result = false;
			}
			else
			{
				result = checkEquality(obj1, obj2);
			}
		}
		
		return result;
	}
	
	/*
	 * Subclasses can override this to provide a more specialized way of checking equality
	 * for non-null objects.
	 */
	protected boolean checkEquality(Object obj1, Object obj2)
	{
		return obj1.equals(obj2);
	}
}
