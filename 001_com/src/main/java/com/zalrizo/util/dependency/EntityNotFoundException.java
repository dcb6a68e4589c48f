/*
 * Dependency error that names one entity id of the given type and adds no value keys of its own.
 */
package com.zalrizo.util.dependency;

public class EntityNotFoundException extends DependencyException
{
	private static final long  serialVersionUID = 1L;

	public EntityNotFoundException(String entityType, Object entityId) {
		super(entityType, entityId);
	}
}
