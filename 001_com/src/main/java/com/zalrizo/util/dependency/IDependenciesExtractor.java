/*
 * Looks up an entity's dependency ids; DependenciesChecker reads null as dependence on every other
 * id.
 */
package com.zalrizo.util.dependency;

public interface IDependenciesExtractor
{
	Object[] getDependencies(Object entityId) throws EntityNotFoundException;
}
