/*
 * Dependency error that carries the dependency ids an entity named outside the allowed set. Its
 * value provider answers the base keys first, then joins those ids with ", " under
 * extraDependencies.
 */
package com.zalrizo.util.dependency;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;

public class ExtraDependenciesException extends DependencyException
{
	private static final long  serialVersionUID = 1L;

	private Object[] extraDependencies;
	
	public ExtraDependenciesException(String entityType, Object entityId, Object[] extraDependencies)
	{
		super(entityType, entityId);
		this.extraDependencies = extraDependencies;
	}

	public Object[] getExtraDependencies()
	{
		return extraDependencies;
	}
	
	public IValueProvider getValueProvider()
	{
		final IValueProvider superValueProvider = super.getValueProvider();

		return new IValueProvider()
		{
			public Object getValue(Object key)
			{
				// A non-null base value always wins, so extraDependencies is reached only when the
				// base provider returns null.
				if (superValueProvider.getValue(key) != null) {
					return superValueProvider.getValue(key);
				}
				else if (key.equals("extraDependencies")) {
					return UtilityFunctions.objectArrayToString(getExtraDependencies(), ", ", null);
				}
				else {
					return null;
				}
			}
		};
	}
}
