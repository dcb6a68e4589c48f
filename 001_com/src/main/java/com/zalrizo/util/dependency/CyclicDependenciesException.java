/*
 * Exception that carries a chain of entity ids ending in an id already seen earlier in the chain,
 * which marks a dependency cycle. Its value provider answers the cyclicDependenciesChain key and
 * passes every other key to the base provider.
 */
package com.zalrizo.util.dependency;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;

public class CyclicDependenciesException extends DependencyException
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Ids in the order they were visited, as built by DependenciesChecker, where the last id
	 * repeats an earlier one.
	 */
	private Object[]  dependencyChain;
	
	public CyclicDependenciesException(String entityType, Object[] dependencyChain)
	{
		super(entityType);
		this.dependencyChain = dependencyChain;
	}

	public Object[] getCyclicDependenciesChain()
	{
		return dependencyChain;
	}

	public IValueProvider getValueProvider()
	{
		final IValueProvider superValueProvider = super.getValueProvider();

		return new IValueProvider()
		{
			public Object getValue(Object key)
			{
				// "cyclicDependenciesChain" is answered here, the other keys by the base provider.
				if (key.equals("cyclicDependenciesChain")) {
					return UtilityFunctions.objectArrayToString(getCyclicDependenciesChain(), ", ", null);
				}
				else {
					return superValueProvider.getValue(key);
				}
			}
		};
	}

}
