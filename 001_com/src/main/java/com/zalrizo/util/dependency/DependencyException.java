/*
 * Abstract base for dependency errors that holds an entity type and an optional entity id. Its
 * value provider maps "Entity" to the type with a capitalised first letter, "entity" to the type
 * and "entityId" to the id. Any other key gives null, which the subclasses' providers use to
 * decide when to fall back.
 */
package com.zalrizo.util.dependency;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.InfraException;

public abstract class DependencyException extends InfraException
{
	private static final long  serialVersionUID = 1L;

	protected static final String  ENTITY_KEY = "entity";
	protected static final String  ENTITY_KEY_HEADING = "Entity";
	protected static final String  ENTITY_ID_KEY = "entityId";
	
	private String  entityType;
	private Object  entityId;
	
	public DependencyException() {
	}
	
	/**
	 * Rejecting an empty type keeps charAt(0) in getEntityHeading within range.
	 */
	protected DependencyException(String entityType) {
		if (entityType == null || entityType.length() == 0) {
			throw new IllegalArgumentException("Entity type cannot be empty");
		}
		this.entityType = entityType;
	}

	public DependencyException(String entityType, Object entityId) {
		this(entityType);
		this.entityId = entityId;
	}
	
	public Object getEntityId() {
		return entityId;
	}
	
	private String getEntityHeading() {
		// For example, "entity" becomes "Entity".
		char firstChar = entityType.charAt(0);
		return Character.toUpperCase(firstChar) + entityType.substring(1);
	}
	
	public IValueProvider getValueProvider()
	{
		return new IValueProvider()
		{
			public Object getValue(Object key)
			{
				if (key.equals(ENTITY_KEY_HEADING)) {
					return getEntityHeading();
				}
				else if (key.equals(ENTITY_KEY)) {
					return entityType;
				}
				else if (key.equals(ENTITY_ID_KEY)) {
					return getEntityId();
				}
				else {
					return null;
				}
			}
		};
	}
}
