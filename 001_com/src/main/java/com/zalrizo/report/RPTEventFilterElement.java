/*
 * Filtering stage in the report element chain that passes on events whose entity satisfies the
 * filter and tracks satisfied entities by identifier in a map. processEvent handles listener added
 * and removed status events itself and passes all other events to the superclass.
 * processSingleEvent decides for each entity whether to forward the event, synthesize an adding
 * event or emit a removing event. When the spec asks for periodic refiltering and a source is
 * attached, a shared daemon Timer runs refilter every ten seconds, dropping entities that no
 * longer pass. processEvent, setSpec and refilter all synchronize on the element.
 */
package com.zalrizo.report;

import com.zalrizo.util.TimerTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

public abstract class RPTEventFilterElement extends RPTAbstractElement
{
	protected static final long DEFAULT_REFILTER_PERIOD = 10 * 1000L;
	/**
	 * One Timer serves all instances; it is created on first need and its thread is a daemon.
	 */
	private static volatile Timer refilterTimer;
	
	private boolean refilteringActivated=false;
	
	protected IRPTEventSource eventSource_ = null;

	private RefilterTask refilterTask=null;
	
	/**
	 * Keys come from getEntityIdentifier and values are the entity last added; the map stays null
	 * when the spec has no filter.
	 */
	private HashMap satisfiedEntities;
	protected boolean suppressNotification_;

	protected RPTEventFilterElement(IRPTElementSpec spec) throws RPTElementStructureException
	{
		super(spec);
	}
	
	public RPTEventFilterElement()
	{
	}
	
	public synchronized boolean setSpec(IRPTElementSpec spec) throws RPTElementStructureException
	{
		// Refiltering is stopped before the spec changes so the old task does not keep running
		// under the new spec.
		stopRefiltering();
		boolean result = super.setSpec(spec);
		if(result && satisfiedEntities==null && hasFilter())
		{
			satisfiedEntities=new HashMap();
		}
		return result;
	}
	
	protected void applySpec(IRPTElementSpec spec)
	{
		if(isPeriodicRefilteringRequired(spec))
		{
			startRefiltering();
		}		
	}
	
	public boolean isSatisfiedEntityAdded(Object entity)
	{
		// With no map, because there is no filter, every entity counts as already added, which
		// sends processSingleEvent down the pass-through branch.
		return (satisfiedEntities != null) ? satisfiedEntities.containsKey(getEntityIdentifier(entity)) : true;
	}
	
	public void addSatisfiedEntity(Object entity)
	{
		if(satisfiedEntities!=null)
		{
			satisfiedEntities.put(getEntityIdentifier(entity),entity);
		}
	}	
	
	public void removeSatisfiedEntity(Object entity)
	{
		if(satisfiedEntities!=null)
		{
			satisfiedEntities.remove(getEntityIdentifier(entity));
		}		
	}	
	
	protected void satisfiedEntityUpdated(Object entity)
	{
	}	
	
	private Iterator satisfiedEntityIterator()
	{
		return satisfiedEntities.values().iterator();
	}
	
	protected void startRefiltering()
	{
		if(eventSource_!=null && !isRefilteringActivated())
		{
			refilteringActivated=true;
			// Double-checked on the static volatile field with the class as lock, so concurrent
			// first calls create only one Timer.
			if(refilterTimer==null)
			{
				synchronized(RPTEventFilterElement.class)
				{
					if(refilterTimer==null)
					{
						refilterTimer=new Timer("RPTEventFilterElement RefilterTimer",true);
					}
				}
			}
			
			// a cancelled timer task cannot be scheduled again
			refilterTask=new RefilterTask();
			// 10 * 1000 ms: the first run comes after ten seconds, then one every ten seconds.
			refilterTimer.schedule(refilterTask,DEFAULT_REFILTER_PERIOD,DEFAULT_REFILTER_PERIOD);
		}
	}
	
	protected void stopRefiltering()
	{
		if (isRefilteringActivated())
		{
			refilterTask.cancel();
			refilteringActivated=false;
		}
	}
	
	/**
	 * Runs on the timer thread and takes this object's lock. It walks the satisfied
	 * entities and drops those that no longer pass, firing a removing event for each.
	 */
	protected synchronized void refilter()
	{
		Iterator iterator=satisfiedEntityIterator();
		IRPTEventContext context=getEventContext();
		if(context!=null)
		{
			for(;iterator.hasNext();)
			{
				Object entity = iterator.next(); 
				if (!isEntitySatisfied(entity))
				{
					// Removal goes through the iterator so the map can be edited mid-walk.
					RPTEvent event=createEntityRemovingEvent(eventSource_,context,entity,null);
					fireRPTEvent(event);
					iterator.remove();
				}
			}
		}
	}

	public boolean isRefilteringActivated()
	{
		return refilteringActivated;
	}

	protected void processSingleEvent(RPTEvent event)
	{
		Object entity=getEntityFromEvent(event);
		if(entity!=null)
		{
			if (isEventSatisfied(event))
			{
				IRPTEventContext context=getEventContext();
				if(context==null)
				{
					context=event.getEventContext();
					if(context==null)
					{
						throw new IllegalStateException("Context could not be retrieved from event "+event);
					}
				}

				// Example: when removing events are generated, an entity seen for the first time
				// that passes is recorded and a synthesized adding event is sent in place of the
				// original. An entity already known gets the original event forwarded instead,
				// after being dropped from the map if the event is a removal.
				boolean wasNotified = isSatisfiedEntityAdded(entity);
				if (!wasNotified && shouldGenerateRemovingEvents())
				{
					// Entity was not satisfied before. Simulate adding event.
					addSatisfiedEntity(entity);
					if (!suppressNotification_)
					{
						RPTEvent addingEvent=createEntityAddingEvent(event.getSource(),context,entity,null);
						notifySatisfiedEntity(addingEvent, wasNotified);
					}
				}
				else
				{
					if (isEventRemoving(event))
					{
						removeSatisfiedEntity(entity);
					}
					else
					{
						satisfiedEntityUpdated(entity);
					}
					
					if (!suppressNotification_)
					{
						notifySatisfiedEntity(event, wasNotified);
					}
				}
			}
			else
			{
				IRPTEventContext context = getEventContext();
				
				// An entity that stops passing is forgotten. A removing event is fired only if the
				// entity was tracked, notifications are not suppressed and removing events are
				// generated.
				if (isSatisfiedEntityAdded(entity))
				{
					if (!suppressNotification_ && shouldGenerateRemovingEvents())
					{
						fireRPTEvent(createEntityRemovingEvent(event.getSource(),context,entity,null));
					}
					
					removeSatisfiedEntity(entity);
				}
			}
		} 
		else if (event instanceof RPTElementStatusEvent)
		{
			this.onRecordContextChanged();
		}
	}

	protected abstract void onRecordContextChanged();

	@Override
	protected GroupEventBuilder createGroupEventBuilder()
	{
		return new GroupEventBuilder()
		{
			protected Object getSourceForOutgoingGroupEvent()
			{
				return eventSource_ != null ? eventSource_ : RPTEventFilterElement.this;
			}
		};
	}

	protected void notifySatisfiedEntity(RPTEvent event, boolean wasNotified)
	{
		fireRPTEvent(event);		
	}

	
	public synchronized void processEvent(RPTEvent event)
	{
		if (event instanceof RPTEventSourceStatusEvent)
		{
			processEventSourceStatusEvent((RPTEventSourceStatusEvent)event);
		}
		else
		{
			super.processEvent(event);
		}
	}
	
	protected void processEventSourceStatusEvent(RPTEventSourceStatusEvent event)
	{
		// Status events about other listeners are ignored.
		if (event.getEventListener() == this)
		{
			switch (event.getAction())
			{
			case RPTEventSourceStatusEvent.ACTION_LISTENER_ADDED: 
				wasAddedToSource((IRPTEventSource)event.getSource(), event.getQuery()); 
				break;
			case RPTEventSourceStatusEvent.ACTION_LISTENER_REMOVED: 
				wasRemovedFromSource((IRPTEventSource)event.getSource()); 
				break;
			default:
				break;
			}
		}
	}

	protected void wasAddedToSource(IRPTEventSource eventSource, IRPTStateQuery query)
	{
		// Only the first source is kept; later ones leave eventSource_ unchanged but can still
		// start refiltering.
		if(eventSource_==null)
		{
			eventSource_=eventSource;
		}
		
		if(isPeriodicRefilteringRequired(spec_))
		{
			startRefiltering();
		}
	}
	
	protected void wasRemovedFromSource(IRPTEventSource eventSource)
	{
		// Identity check: removal by any source other than the tracked one changes nothing.
		if(eventSource == eventSource_)
		{
			stopRefiltering();
			this.eventSource_ = null;
			clearEventContext();
		}
	}	

	protected void clearState()
	{
		if(satisfiedEntities!=null)
		{
			satisfiedEntities.clear();
		}
	}

	protected RPTStateEvent[] createFullStateEventFlow(RPTCompleteStateQuery query)
	{
		return new RPTStateEvent[] { new RPTStateEvent(this,query) };
	}

	protected IRPTEventContext createEventContext()
	{
		return eventSource_ != null ? eventSource_.getEventContext() : null;
	}
	
	protected void processFlushEvent(RPTFlushEvent event)
	{
		// Tracked entities are cleared before the flush is forwarded downstream.
		clearState();
		fireRPTEvent(event);
	}
	
	protected boolean shouldCloneVolatileEventInGroup()
	{
		return false;
	}
	
	// Protected interface
	
	abstract protected boolean isEventSatisfied(RPTEvent event);

	abstract protected boolean isEntitySatisfied(Object entity);
	
	abstract protected boolean isPeriodicRefilteringRequired(IRPTElementSpec spec);

	abstract protected boolean shouldGenerateRemovingEvents();

	abstract protected Object getEntityFromEvent(RPTEvent event);
	
	abstract protected Object getEntityIdentifier(Object entity);

	abstract protected RPTEvent createEntityAddingEvent(Object source, IRPTEventContext context, Object entity, RPTEvent cause);

	abstract protected RPTEvent createEntityRemovingEvent(Object source, IRPTEventContext context, Object entity, RPTEvent cause);

	abstract protected boolean hasFilter();
	
	abstract protected boolean isEventRemoving(RPTEvent event);

	protected class RefilterTask extends TimerTask
	{
		@Override
		protected void onTimerEvent()
		{
			refilter();
		}
	}
	
	
}
