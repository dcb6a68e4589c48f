package com.zalrizo.recorddata;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.event.ESEventUtilities;
import com.zalrizo.jms.eventsrvc.message.ESMessage;
import com.zalrizo.util.ArrayQueueList;
import com.zalrizo.util.IQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Queue that keeps at most one queued entry per record name for each coalescable kind
 * (RDStateEvent, RDEvent, RDInitialEvent, IRDRecord); later arrivals for the same name are merged
 * into or replace the mapped entry instead of being appended. The list holds the position, the
 * maps hold the object handed out.
 */
public class RDCoalescingRecordEventQueue<T> implements IQueue<T>
{
	/**
	 * Zero-length body set on fresh RDEvents when cloning, so later copies do not share a null or
	 * empty body.
	 */
	public static final byte[] DUMMY_DATA = new byte[0];

	protected Map<String /* record name */, IRDRecord> recordByRecordName_ =  new HashMap<String, IRDRecord>();
	
	protected Map<String /* record name */, RDEvent> recordEventByRecordName_ =  new HashMap<String, RDEvent>();
	
	protected Map<String /* record name */, RDStateEvent> stateEventByRecordName_ = new HashMap<String, RDStateEvent>();
	
	protected Map<String /* record name */, RDInitialEvent> initialEventByRecordName_ = new HashMap<String, RDInitialEvent>();
	
	protected boolean isCloningEvents_;
	
	protected boolean ignoreRDEvent_;
	
	protected boolean ignoreRDStateEvent_;
	
	protected boolean ignoreRDInitialEvent_;
	
	protected ArrayQueueList<T> list_;
			
	/**
	 * Sum of getWeight() for queued events, 1 for any other object; kept in step on every add,
	 * coalesce and removal.
	 */
	protected int weight_;

	public RDCoalescingRecordEventQueue()
	{
		this(false);
	}	
	
	public RDCoalescingRecordEventQueue(boolean isCloningEvents)
	{
		this(isCloningEvents, false, false, false);
	}	
	
	public RDCoalescingRecordEventQueue(boolean isCloningEvents, boolean ignoreRDStateEvent, boolean ignoreRDEvent, boolean ignoreRDInitialEvent)
	{
		ignoreRDEvent_ = ignoreRDEvent;
		ignoreRDStateEvent_ = ignoreRDStateEvent;
		ignoreRDInitialEvent_ = ignoreRDInitialEvent;
		isCloningEvents_ = isCloningEvents;
		list_ = new ArrayQueueList<T>();
	}
	
	/**
	 * Clears and disposes any resources.
	 */
	public void close()
	{
		clear();
	}
	
	public boolean isCloningEvents()
	{
		return isCloningEvents_;
	}

	/**
	 * Removes all of the objects from this queue.
	 */
	@Override
	public void clear() 
	{
		initialEventByRecordName_.clear();
		recordByRecordName_.clear();
		recordEventByRecordName_.clear();
		stateEventByRecordName_.clear();
		list_.clear();
		weight_ = 0;
	}

	/**
	 * @return true if no items are on the queue.
	 */
	@Override
	public boolean isEmpty()
	{
		return list_.isEmpty();
	}

	@Override
	public int size()
	{
		return list_.size();
	}
	
	@Override
	public int weight()
	{
		return weight_;
	}

	@Override
	public void push(T obj)
	{
		add(obj, false /* front */);
	}

	@Override
	public void pushFront(T obj)
	{
		add(obj, true /* front */);
	}
	
	protected void add(T obj_param, boolean front)
	{
		
		// RDStateEvent is tested before RDEvent because the RDEvent branch would also match it and
		// coalesce by field copy instead of replacement.
		if (obj_param instanceof RDStateEvent)
		{
			if (! ignoreRDStateEvent_)
			{
				RDStateEvent rdStateEvent = (RDStateEvent) obj_param;
				String recordName = rdStateEvent.getRecord().getName();
				// A newer state event replaces the mapped one but keeps the original list
				// position; only its weight is swapped. Example: queued weight 3, new weight 5
				// gives a net change of +2.
				RDEvent replaced = stateEventByRecordName_.put(recordName, rdStateEvent);
				if (null == replaced)
				{
					if (front)
					{
						list_.pushFront((T) rdStateEvent);
					}
					else
					{
						list_.push((T) rdStateEvent);
					}
				}
				else
				{
					weight_ -= replaced.getWeight();
				}
				weight_ += rdStateEvent.getWeight();
				return;
			}
			// else fall through and treat as an object that cannot be coalesced
		}
		else if (obj_param instanceof RDEvent)
		{
			if (! ignoreRDEvent_)
			{
				RDEvent rdEvent = (RDEvent) obj_param;
				String recordName = rdEvent.getRecord().getName();
				RDEvent existingRdEvent = recordEventByRecordName_.get(recordName);
				if (null == existingRdEvent)  // nothing to coalesce
				{
					recordEventByRecordName_.put(recordName, rdEvent);
					if (front)
					{
						list_.pushFront((T) rdEvent);
					}
					else
					{
						list_.push((T) rdEvent);
					}		
					ESMessage.SerializedData sData = rdEvent.getSerializedBody();
					// Only empty bodies of non-internal events get the dummy body, and only in
					// cloning mode.
					if (isCloningEvents() && (null == sData || 0 == sData.length_)
							&& !rdEvent.isInternalRecord()) 
					{
						ESEventUtilities.setSerializedBody(rdEvent, DUMMY_DATA, DUMMY_DATA.length, false);
					}
					weight_ += rdEvent.getWeight();					
				}
				else  // more than one on the queue so try to coalesce
				{
					// Coalescing copies fields into the event already queued, so it keeps the
					// first arrival's position.
					updateCoalesedEvent(existingRdEvent, rdEvent, recordEventByRecordName_);
				}
				
				// Do the same we should do for the RDStateEvent.
				// When a successive event is coalesced into the initial/first one from the queue, all field values
				// from the matching RDStateEvent should be updated after the successive event field values are copied into
				// the initial event from the queue.
				RDStateEvent rdStateEvent = stateEventByRecordName_.get(recordName);
				// A queued state event for the same record also takes the new RDEvent's fields, so
				// a later pop returns state that includes this update.
				if (null != rdStateEvent) {  // more than one on the queue so try to coalesce
					updateCoalesedEvent(rdStateEvent, rdEvent, stateEventByRecordName_);
				}
				return;
			}
			// else fall through and treat as an object that cannot be coalesed
		}
		else if (obj_param instanceof RDInitialEvent)
		{
			if (! ignoreRDInitialEvent_)
			{
				RDInitialEvent newInitialEvent = (RDInitialEvent) obj_param;
				String recordName = newInitialEvent.getRecordName();
				// Same replace-in-place rule as state events: the list keeps the first position,
				// the map holds the newest event.
				RDInitialEvent prevInitialEvent = initialEventByRecordName_.put(recordName, newInitialEvent);
				if (null == prevInitialEvent)
				{
					if (front)
					{
						list_.pushFront((T) newInitialEvent);
					}
					else
					{
						list_.push((T) newInitialEvent);
					}
				}
				else
				{
					weight_ -= prevInitialEvent.getWeight();
				}
				weight_ += newInitialEvent.getWeight();
				return;
			}
			// else fall through and treat as an object that cannot be coalesed
		}
		else if (obj_param instanceof IRDRecord)
		{
			IRDRecord dsCache = (IRDRecord) obj_param;
			String dsName = dsCache.getName();
			// For records, a duplicate name merges fields into the queued record; each distinct
			// record counts as weight 1 regardless of its contents.
			IRDRecord dsValue = recordByRecordName_.get(dsName);
			if (dsValue == null) 
			{
				recordByRecordName_.put(dsName, dsCache);
				++weight_;
				if (front)
				{
					list_.pushFront((T) dsCache);
				} 
				else 
				{
					list_.push((T) dsCache);
				}
			}
			else
			{
				dsValue.copyFieldsFromRecord(dsCache, false, true);
			}
			return;
		}
		// else fall through and treat as an object that cannot be coalesed
		
		if (front)
		{
			list_.pushFront(obj_param);
		}
		else
		{
			list_.push(obj_param);
		}
		weight_ += obj_param instanceof ESEventBase ? ((ESEventBase) obj_param).getWeight() : 1;
	}

	/**
	 * Merges successiveEvent into queuedEvent and re-weighs it. The weight is removed before and
	 * added back after because the copy may change it.
	 */
	protected void updateCoalesedEvent(RDEvent queuedEvent, RDEvent successiveEvent, Map eventByNameMap)
	{
		// The event passed in has not been removed from the queue and therefore 
		// its field values covering the total coalesced period haven't been removed from the weight calculation. 
		// subtracting the weight for these changes. 
		weight_ -= queuedEvent.getWeight();
		// An internal event that is not serialized on the caller thread is dropped; its fields are
		// not merged.
		if (! successiveEvent.isInternalRecord() || successiveEvent.isSerializingOnCallerThread())
		{
			// We clear the serialized body from the existing one already on the queue when it has a serialized body.
			// Also when an event has already been coalesced since the last invalidate of the
			// serialized body.
			ESMessage.SerializedData sDataQ = queuedEvent.getSerializedBody();
			// A body serialized before the merge would be stale afterwards, so it is cleared. An
			// event that was already coalesced is cleared again too.
			if ((null != sDataQ && 0 < sDataQ.length_) || queuedEvent.wasCoalesced())
			{
				queuedEvent.getRecord();
				queuedEvent.setWasCoalesced(true);
				ESEventUtilities.clearBodySerializedData(queuedEvent);
				if (isCloningEvents())
				{
					// Replace the instance we have with a clone but invalidate the serialized data.
					queuedEvent = (RDEvent) queuedEvent.clone();
					ESEventUtilities.clearBodySerializedData(queuedEvent);
					queuedEvent.setWasCoalesced(false);  // prevent the freed serialized body from causing any future cloning
					
					// The clone becomes the mapped event for this record name.
					eventByNameMap.put(queuedEvent.getRecord().getName(), queuedEvent);
				}
			}
			// Cannot assume that the new RDEvent or RDStateEvent is a full record. 
			// Therefore, cannot use event.getRecord().copyFrom(successiveRdEvent.getRecord. 
			// Could be possible where after the queued full record event has been posted and an incremental event of only one field
			// update becomes in a coalesced state. The full record event would not be coalesced but written over on the
			// queued event on the RDEvent CoalescingQueue.
			queuedEvent.getRecord().copyFieldsFromRecord(successiveEvent.getRecord(), false, true);
		}
		// else swallow or ignore the event
		
		weight_ += queuedEvent.getWeight();
	}
	
	@Override
	public T front()
	{
		return list_.isEmpty() ? null : get(true /* front */);
	}

	@Override
	public T back()
	{
		return list_.isEmpty() ? null : get(false /* front */);
	}
	
	@Override
	public T pop()
	{
		return list_.isEmpty() ? null : pop(true /* front */);
	}

	/**
	 * Resolves a list entry to its mapped object, which may be a replacement or clone. With
	 * remove, the name is mapped to null rather than removed, so a later add of that name sees a
	 * null entry and queues a new list position. If no mapping exists, the list entry itself is
	 * returned.
	 */
	protected T getMappedObject(T queuedObj_param, boolean remove)
	{
		Object returnObj = queuedObj_param;
		if (queuedObj_param instanceof RDStateEvent)
		{
			if (! ignoreRDStateEvent_)
			{
				String recordName = ((RDStateEvent)queuedObj_param).getRecord().getName();
				Object mappedObj = remove ? stateEventByRecordName_.put(recordName, null) : stateEventByRecordName_.get(recordName);
				if (null != mappedObj)
				{
					returnObj = mappedObj;
				}
			}
			
		}
		else if (queuedObj_param instanceof RDEvent)
		{
			if (! ignoreRDEvent_)
			{
				String recordName = ((RDEvent)queuedObj_param).getRecord().getName();
				Object mappedObj = remove ? recordEventByRecordName_.put(recordName, null) : recordEventByRecordName_.get(recordName);
				if (null != mappedObj)
				{
					returnObj = mappedObj;
				}
			}
		}
		else if (queuedObj_param instanceof RDInitialEvent)
		{
			if (! ignoreRDInitialEvent_)
			{
				String recordName = ((RDInitialEvent)queuedObj_param).getRecordName();
				Object mappedObj = remove ? initialEventByRecordName_.put(recordName, null) : initialEventByRecordName_.get(recordName);
				if (null != mappedObj)
				{
					returnObj = mappedObj;
				}
			}
		}
		else if (queuedObj_param instanceof IRDRecord)
		{
			String dsName = ((IRDRecord)queuedObj_param).getName();
			Object mappedObj = remove ? recordByRecordName_.put(dsName, null) : recordByRecordName_.get(dsName);
			if (null != mappedObj)
			{
				returnObj = mappedObj;
			}
		}
		
		return (T) returnObj;
	}
	
	protected T get(boolean front_)
	{
		return getMappedObject(front_ ? list_.front() : list_.back(), false);
	}
	
	protected T pop(boolean front_)
	{
		Object obj = front_ ? list_.pop() : list_.popLast();
		obj = getMappedObject((T) obj, true);
		// The weight is taken from the mapped object, which is the one counted in weight_.
		weight_ -= obj instanceof ESEventBase ? ((ESEventBase) obj).getWeight() : 1;
		return (T) obj;			
	}
	
	public Iterator<T> popAll() 
	{
		List<T> all = new ArrayList<T>(list_.size());
		popAll(all);
		return all.iterator();
	}
	
	public void popAll(Collection<T> popped)
	{
		if (list_.isEmpty())
		{
			return;
		}
		
		// All entries are resolved through the maps and the list is reset in one pass. IRDRecord
		// entries are always resolved, since records have no ignore flag.
		for (Object obj : list_)
		{
			if (obj instanceof RDStateEvent)
			{
				popped.add(ignoreRDStateEvent_ ? (T) obj : (T) stateEventByRecordName_.put(((RDStateEvent)obj).getRecord().getName(), null));
			}
			else if (obj instanceof RDEvent)
			{
				popped.add(ignoreRDEvent_ ? (T) obj : (T) recordEventByRecordName_.put(((RDEvent)obj).getRecord().getName(), null));
			}
			else if (obj instanceof RDInitialEvent)
			{
				popped.add(ignoreRDInitialEvent_ ? (T) obj : (T) initialEventByRecordName_.put(((RDInitialEvent)obj).getRecordName(), null));
			}
			else if (obj instanceof IRDRecord)
			{
				popped.add((T) recordByRecordName_.put(((IRDRecord)obj).getName(), null));
			}
			else
			{
				popped.add((T) obj);
			}
		}
		
		list_.clear();
		weight_ = 0;		
	}

	@Override
	public Iterator<T> iterator()
	{
		return new QueueIterator(list_.iterator());
	}
	
	protected class QueueIterator implements Iterator<T>
	{
		protected Iterator<T> iterator_;
		
		protected T prevObj_;

		public QueueIterator(Iterator<T> iter_) 
		{
			iterator_ = iter_;
		}
		
		@Override
		public boolean hasNext() 
		{
			return iterator_.hasNext();
		}

		@Override
		public T next() 
		{
			prevObj_ = getMappedObject(iterator_.next(), false);
			return prevObj_;		
		}

		@Override
		public void remove()
		{
			iterator_.remove();
			// Removal goes through the map, so the weight subtracted is that of the mapped object.
			prevObj_ = getMappedObject(prevObj_, true);
			weight_ -= prevObj_ instanceof ESEventBase ? ((ESEventBase) prevObj_).getWeight() : 1;
			prevObj_ = null;
		}
		
	}
	
}
