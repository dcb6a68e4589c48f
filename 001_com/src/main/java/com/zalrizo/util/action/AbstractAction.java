/*
 * Base implementation of IAction that handles bookkeeping and leaves the work and lock sets to
 * subclasses. Subclasses must still provide performAction, getAffectedEntityIds and
 * getAffectedEntityTypes. Each instance takes a sequence number from a static counter shared by
 * all subclasses. It also holds a description, listener, result and performed flag. The defaults
 * declare no read-only locks and make the action neither exclusive nor urgent. toString combines
 * the description, number, flags and both lock sets into one line for diagnostics.
 */
package com.zalrizo.util.action;

import com.zalrizo.util.ArrayUtilityFunctions;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractAction<T extends Enum<T>, R> implements IAction<T, R>
{	
	private static final String DEFAULT_DESCRIPTION = "Action";
	/**
	 * getAndIncrement makes numbers distinct and increasing from 0 even when actions are built on
	 * several threads.
	 */
	private static AtomicLong sequenceCounter = new AtomicLong( 0);
	private IActionEventListener actionEventListener;
	private long actionSequenceNumber;
	/**
	 * Volatile so that a markAsPerformed call on one thread is visible to another thread polling
	 * isPerformed.
	 */
	private volatile boolean performed;
	private boolean supportProgressReporting;
	private R result;
	private String actionDescription;
	
	public AbstractAction()
	{
		this( DEFAULT_DESCRIPTION);
	}
	
	public AbstractAction( final String actionDescription)
	{
		this( actionDescription, false);
	}
	
	public AbstractAction( final String actionDescription, boolean supportProgressReporting)
	{
		// The first action created gets 0 and the next gets 1; setActionSequenceNumber can replace
		// the value later.
		actionSequenceNumber = sequenceCounter.getAndIncrement();
		this.actionDescription = actionDescription;
		this.supportProgressReporting = supportProgressReporting;
	}
	
	public void setActionEventListener( IActionEventListener actionEventListener)
	{
		this.actionEventListener = actionEventListener;
	}
	
	public IActionEventListener getActionEventListener()
	{
		return actionEventListener;
	}
	
	public String getActionDescription()
	{
		return actionDescription;
	}
	
	public long getActionSequenceNumber()
	{
		return actionSequenceNumber;
	}
	
	/**
	 * Hook that subclasses can override to react to being queued.
	 */
	public void markAsQueued()
	{
		// do nothing, to override
	}
	
	protected void markAsNotPerformed()
	{
		performed = false;
	}
	
	public void markAsPerformed()
	{
		performed = true;
	}
	
	public boolean isPerformed()
	{
		return performed;
	}
	
	public R getResult()
	{
		return result;
	}
	
	public boolean supportProgressReporting()
	{
		return supportProgressReporting;
	}
	
	protected void setSupportProgressReporting( boolean supportProgressReporting)
	{
		this.supportProgressReporting = supportProgressReporting;
	}
	
	/**
	 * Default is no read-only locks for any entity type.
	 */
	public Object[] getReadOnlyEntityIds(T entityType)
	{
		return ArrayUtilityFunctions.EMPTY_OBJECT_ARRAY;
	}
	
	public boolean isExclusive()
	{
		return false;
	}
	
	public boolean isUrgent()
	{
		return false;
	}
	
	/**
	 * Example output: "'Action'::5, locks: {A: 1, 2; B: 7}, read-only locks: {}" followed by any
	 * custom info and "]". Exclusive actions list no locks.
	 */
	public String toString()
	{
		StringBuffer info = new StringBuffer( "'" + getActionDescription() + "'");
		info.append( "::").append( actionSequenceNumber);
		if( isUrgent())
		{
			info.append( " (URGENT) ");
		}
		if( isExclusive())
		{
			info.append( " (EXCLUSIVE) ");
		}
		else
		{
			Set affectedEntityTypes = getAffectedEntityTypes();
			
			info.append( ", locks: ").append( "{");
			// Set true after the first non-empty group, so "; " goes before each later group;
			// types with null or empty id arrays are skipped.
			boolean first = false;
			for( Iterator iter = affectedEntityTypes.iterator(); iter.hasNext(); )
			{
				T entityType = (T) iter.next();
				Object[] affectedEntityIds = getAffectedEntityIds( entityType);
				if( affectedEntityIds != null && affectedEntityIds.length > 0)
				{
					if( first)
					{
						info.append( "; ");
					}
					first = true;
					info.append( getAffectedEntityTypeDescription( entityType)).append( ": ");
					for( int idx = 0; idx < affectedEntityIds.length; idx++)
					{
						info.append( affectedEntityIds[idx]);
						if( idx != affectedEntityIds.length - 1)
						{
							info.append( ", ");
						}
					}
				}
			}
			info.append( "}");
			
			// Read-only ids are listed only for types in getAffectedEntityTypes.
			info.append( ", read-only locks: ").append( "{");
			first = false;
			for( Iterator iter = affectedEntityTypes.iterator(); iter.hasNext(); )
			{
				T entityType = (T) iter.next();
				Object[] affectedEntityIds = getReadOnlyEntityIds( entityType);
				if( affectedEntityIds != null && affectedEntityIds.length > 0)
				{
					if( first)
					{
						info.append( "; ");
					}
					first = true;
					info.append( getAffectedEntityTypeDescription( entityType)).append( ": ");
					for( int idx = 0; idx < affectedEntityIds.length; idx++)
					{
						info.append( affectedEntityIds[idx]);
						if( idx != affectedEntityIds.length - 1)
						{
							info.append( ", ");
						}
					}
				}
			}
			info.append( "}");
		}
		// Subclasses can append extra details before the closing bracket.
		addCustomInfo( info);
		info.append( "]");
		return info.toString();
	}

	protected void setResult( R result)
	{
		this.result = result;
	}
	
	protected void setActionSequenceNumber( long actionSequenceNumber)
	{
		this.actionSequenceNumber = actionSequenceNumber;
	}
	
	/**
	 * By default the enum constant's name is used, or "null" for a null type.
	 */
	protected String getAffectedEntityTypeDescription( T entityType)
	{
		return String.valueOf( entityType);
	}
	
	protected void addCustomInfo( StringBuffer buffer)
	{
		// to override
	}
}
