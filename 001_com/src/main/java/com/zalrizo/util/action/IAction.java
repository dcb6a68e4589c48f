package com.zalrizo.util.action;

import java.util.Set;

/**
 * Defines interface for an action to be performed by an action manager.
 *
 * @param <T> enumeration type used to enumerate entities of every type that could be locked as a part of this action.
 */
public interface IAction<T extends Enum<T>, R>
{
	/**
	 * Sequence number that identifies the action in listener callbacks and in its text
	 * description.
	 */
	String getActionDescription();
	long getActionSequenceNumber();
	void performAction() throws ActionException;
	R getResult();
	void markAsQueued();
	void markAsPerformed();
	boolean isPerformed();
	
	/**
	 * Returns a set of entity IDs of specified type that are locked for update by this action.
	 *
	 * @param entityType the type of enumeration that enumerates entities to be locked as part of this action.
	 * @return a set of IDs of entities that are locked as a part of this action, returned as an array of Object;
	 * each element of this array should implement hashCode() and equals() methods, so that they can be used as keys in
	 * HashMap.
	 */
	Object[] getAffectedEntityIds( T entityType);
	
	/**
	 * Returns a set of entity IDs of specified type that are locked for read-only access by this action.
	 *
	 * @param entityType the type of enumeration that enumerates entities to be locked as part of this action.
	 * @return a set of IDs of entities that are locked as a part of this action, returned as an array of Object;
	 * each element of this array should implement hashCode() and equals() methods, so that they can be used as keys in
	 * HashMap.
	 */
	Object[] getReadOnlyEntityIds( T entityType);
	
	/**
	 * Returns a set of entity types which entities this action needs locked.
	 *
	 * @return a set of entity types which entities this action needs locked.
	 */
	Set<T> getAffectedEntityTypes();
	
	boolean supportProgressReporting();
	IActionEventListener getActionEventListener();
	
	/**
	 * Exclusive actions are actions that require that all other actions cannot be performed at the time they work.
	 */
	boolean isExclusive();
	
	/**
	 * Indicates whether this action is urgent.
	 */
	boolean isUrgent();
}
