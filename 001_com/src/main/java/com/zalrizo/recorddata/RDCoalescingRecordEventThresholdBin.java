package com.zalrizo.recorddata;

import com.zalrizo.util.ArrayQueueList;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.WeightedEvent;
import com.zalrizo.util.multibin.IBin;
import com.zalrizo.util.xml.XMLData;

import java.util.Iterator;
import java.util.List;

/**
 * An IBin implementation that starts coalescing RDEvents and IRDRecords once the number of queued objects
 * reaches the start coalescing threshold.
 */
public class RDCoalescingRecordEventThresholdBin<T> implements IBin<T>
{
	public static final String CFG_RD_COALESCING_RECORD_EVENT_THRESHOLD_BIN = "RDCoalescingRecordEventThresholdBin";
	public static final String CFG_START_COALESCING_THRESHOLD = "startCoalescingThreshold";
	public static final String CFG_IS_CLONING_EVENTS = "isCloningEvents";
	public static final String CFG_IGNORE_RD_STATE_EVENTS = "ignoreRDStateEvents";
	public static final String CFG_IGNORE_RD_EVENTS = "ignoreRDEvents";
	public static final String CFG_IGNORE_RD_INITIAL_EVENTS = "ignoreRDInitialEvents";

	protected RDCoalescingRecordEventQueue<T> coalescingQueue_;
	
	protected ArrayQueueList<T> nonCoalescingQueue_ = new ArrayQueueList<T>();
	
	protected int nonCoalescingQueueWeight_;
	
	protected long countPosted_, countPopped_;
	
	/**
	 * A negative value (the default) never starts coalescing; 0 starts it with the first object.
	 */
	protected int startCoalescingThreshold_ = -1;
	
	protected String description_;
	
	private static final boolean debugMode = Boolean.valueOf(System.getProperty("RDCoalescing.DEBUG", Boolean.toString(false)));  // = false; please override via "-DRDCoalescing.DEBUG=true"
	
	private boolean coalescingActive = false;	// true when we coaleasce events

	public RDCoalescingRecordEventThresholdBin()
	{
		this(null /* xmlData */);
	}
	
	public RDCoalescingRecordEventThresholdBin(XMLData xmlData_)
	{
		initialize(xmlData_);
	}	
	
	public RDCoalescingRecordEventThresholdBin(int startCoalescingThreshold_, boolean isCloningEvents_)
	{
		initialize(startCoalescingThreshold_, isCloningEvents_, false /* ignoreRDStateEvents */, false /* ignoreRDEvents */, false /* ignoreRDInitialEvents */);
	}

	public RDCoalescingRecordEventThresholdBin(int startCoalescingThreshold_, boolean isCloningEvents_, 
			boolean ignoreRDStateEvents_, boolean ignoreRDEvents_, boolean ignoreRDInitialEvents_)	
	{
		initialize(startCoalescingThreshold_, isCloningEvents_, ignoreRDStateEvents_, ignoreRDEvents_, ignoreRDInitialEvents_);
	}
	
	public void initialize(XMLData xmlData_) 
	{
		if (null != xmlData_)
		{
			// The current threshold is the default, so a missing attribute keeps -1 on a fresh
			// bin.
			initialize(xmlData_.getAttributeIntValue(CFG_START_COALESCING_THRESHOLD, getStartCoalescingThreshold()),
					xmlData_.getAttributeBooleanValue(CFG_IS_CLONING_EVENTS, false),
					xmlData_.getAttributeBooleanValue(CFG_IGNORE_RD_STATE_EVENTS, false),
					xmlData_.getAttributeBooleanValue(CFG_IGNORE_RD_EVENTS, false),
					xmlData_.getAttributeBooleanValue(CFG_IGNORE_RD_INITIAL_EVENTS, false));

		}
		else
		{
			initialize(getStartCoalescingThreshold(), false /* isCloningEvents */, false /* ignoreRDStateEvents */, false /* ignoreRDEvents */, false /* ignoreRDInitialEvents */);
		}
	}

	protected void initialize(int startCoalescingThreshold_, boolean isCloningEvents_, 
			boolean ignoreRDStateEvents_, boolean ignoreRDEvents_, boolean ignoreRDInitialEvents_)
	{
		setStartCoalescingThreshold(startCoalescingThreshold_);
		coalescingQueue_ = createQueue(isCloningEvents_, ignoreRDStateEvents_, ignoreRDEvents_, ignoreRDInitialEvents_);
		
		StringBuilder description = new StringBuilder();
		description.append(getClass().getSimpleName());
		// The threshold appears in the description only when it is positive.
		if (0 < getStartCoalescingThreshold())
		{
			description.append(' ').append(CFG_START_COALESCING_THRESHOLD).append(" = ").append(getStartCoalescingThreshold());
		}
		description_ = description.toString();
		
		GlobalSystem.getLogFacility().debug().write(getDescription() + ": debug mode is " + isDebugMode());
	}
	
	protected RDCoalescingRecordEventQueue<T> createQueue(boolean isCloningEvents_, 
			boolean ignoreRDStateEvents_, boolean ignoreRDEvents_, boolean ignoreRDInitialEvents_)
	{
		return new RDCoalescingRecordEventQueue<T>(isCloningEvents_, ignoreRDStateEvents_, ignoreRDEvents_, ignoreRDInitialEvents_);
	}
	
	/**
	 * A description of the bin
	 * @return description
	 */
	@Override
	public String getDescription()
	{
		return description_;
	}
	
	/**
	 * The number of objects inserted.
	 */
	@Override
	public long getCountPosted()
	{
		return countPosted_;
	}
	
	/**
	 * The number of objects popped.
	 */
	@Override
	public long getCountPopped()
	{
		return countPopped_;
	}
	
	/**
	 * Clears and disposes any resources.
	 */
	@Override
	public void close()
	{
		clear();
	}
	
	public int getStartCoalescingThreshold()
	{
		return startCoalescingThreshold_;
	}
	
	public void setStartCoalescingThreshold(int startCoalescingThreshold_)
	{
		this.startCoalescingThreshold_ = startCoalescingThreshold_;
	}

	/**
	 * Removes all of the objects from this bin.
	 */
	@Override
	public void clear() 
	{
		coalescingQueue_.clear();
		nonCoalescingQueue_.clear();
		nonCoalescingQueueWeight_ = 0;
	}

	/**
	 * @return true if no items are in the bin.
	 */
	@Override
	public boolean isEmpty()
	{
		return nonCoalescingQueue_.isEmpty() && coalescingQueue_.isEmpty();
	}

	@Override
	public int size()
	{
		return nonCoalescingQueue_.size() + coalescingQueue_.size();
	}

	/**
	 * The cumulative weight of the objects currently in the bin.
	 */
	@Override
	public int weight()
	{
		return coalescingQueue_.weight() + nonCoalescingQueueWeight_;
	}
	
	/**
	 * Objects get popped from the front so this front element gets processed before the back.
	 */
	@Override
	public T front()
	{
		return get(true /* front */);
	}
	
	/**
	 * Adds the object to the back of the bin.
	 */
	@Override
	public void push(T obj)
	{
		add(obj, false /* front */);
	}

	/**
	 * Adds the object to the front of the bin.
	 */
	@Override
	public void pushFront(T obj)
	{
		add(obj, true /* front */);
	}
	
	protected void add(T obj_param, boolean front)
	{
		if (null == obj_param)
		{		
			throw new IllegalArgumentException("Not permitted to add NULL object");
		}
		
		// Once anything is in the coalescing queue, all new objects go there until it drains,
		// keeping a single ordering.
		if (! coalescingQueue_.isEmpty()) // coalescing active
		{
			coalescingQueue_.add(obj_param, front);
			coalescingActive = true;
		}
		else if (0 <= getStartCoalescingThreshold() && getStartCoalescingThreshold() <= nonCoalescingQueue_.size())  // coalescing activation
		{
			if (isDebugMode()) 
			{
				GlobalSystem.getLogFacility().debug().write(getDescription() + ": starting coalescing at size " + nonCoalescingQueue_.size());
			}
			// A front insert is pushed first so it lands ahead of the moved objects. Using push
			// rather than pushFront keeps it ahead when the moved objects follow.
			if (front)
			{
				coalescingQueue_.push(obj_param);
			}
			if (! nonCoalescingQueue_.isEmpty())
			{
				// Move the already queued objects into the coalescing queue, keeping their order.
				for (Object obj : nonCoalescingQueue_)
				{
					// Moved objects are coalesced against each other as they enter.
					coalescingQueue_.push((T) obj);
				}
				nonCoalescingQueueWeight_ = 0;
				nonCoalescingQueue_.clear();				
			}
			if (! front)
			{
				// Objects not pushed to the front go after the already queued objects.
				coalescingQueue_.push(obj_param);
			}
			coalescingActive = true;
		}
		else
		{
			if (isDebugMode() && coalescingActive)
			{
				coalescingActive = false;
				GlobalSystem.getLogFacility().debug().write(getDescription() + ": stopping coalescing.");
			}
			if (front)
			{
				nonCoalescingQueue_.pushFront(obj_param);
			}
			else
			{
				nonCoalescingQueue_.push(obj_param);				
			}
			// The plain queue weighs WeightedEvent, not ESEventBase as the coalescing queue does;
			// either weighs other objects as 1.
			nonCoalescingQueueWeight_ += obj_param instanceof WeightedEvent ? ((WeightedEvent) obj_param).getWeight() : 1;
		}
		
		++countPosted_;
	}

	/**
	 * Objects at the back will be popped last.
	 */
	@Override
	public T back()
	{
		return get(false /* front */);
	}
	
	/**
	 * Only one queue is non-empty when coalescing is active, so the coalescing queue takes
	 * priority.
	 */
	protected T get(boolean front_)
	{
		Object obj = null;
		if (! coalescingQueue_.isEmpty()) // coalescing state activated
		{
			obj = front_ ? coalescingQueue_.front() : coalescingQueue_.back();
		}
		else if (! nonCoalescingQueue_.isEmpty()) // objects are not coalescing yet
		{
			obj = front_ ? nonCoalescingQueue_.front() : nonCoalescingQueue_.back();
		}
		return (T) obj;
	}	
	
	@Override
	public T pop() 
	{
		Object obj = null;
		if (! coalescingQueue_.isEmpty()) // coalescing state activated
		{
			obj = coalescingQueue_.pop();
		}
		else if (! nonCoalescingQueue_.isEmpty()) // objects are not coalescing yet
		{
			obj = nonCoalescingQueue_.pop();
			nonCoalescingQueueWeight_ -= obj instanceof WeightedEvent ? ((WeightedEvent) obj).getWeight() : 1;
		}
		else
		{
			return null;
		}
		
		if (null != obj)
		{
			++countPopped_;
		}
		
		return (T) obj;
	}
	
	public Iterator<T> popAll()
	{
		// The plain queue's own list becomes the result: coalesced objects are appended after
		// plain ones, and a fresh plain queue replaces it.
		List<T> objs = nonCoalescingQueue_;
		coalescingQueue_.popAll(objs);
		countPopped_ += objs.size();
		nonCoalescingQueue_ = new ArrayQueueList<T>();
		nonCoalescingQueueWeight_ = 0;	
		return objs.iterator();
	}
	
	/**{@inheritDoc}	 */
	@Override
	public Iterator<T> iterator()
	{
		return new BinIterator();
	}
	
	/**
	 * Walks the plain queue first, then the coalescing queue. remove() acts on whichever queue the
	 * last next() came from.
	 */
	protected class BinIterator implements Iterator<T>
	{
		
		protected Iterator<T> coalescingQueueIterator_;
		
		protected Iterator<T> eventQueueIterator_;
		
		protected T prevEventQueueObj_;
		
		/**
		 * Non-static class to access parent class attributes
		 */
		public BinIterator()
		{
			coalescingQueueIterator_ = coalescingQueue_.iterator();
			eventQueueIterator_ = nonCoalescingQueue_.iterator();
		}
		
		@Override
		public boolean hasNext() 
		{
			return eventQueueIterator_.hasNext() || 
			coalescingQueueIterator_.hasNext();
		}

		@Override
		public T next() 
		{
			if (eventQueueIterator_.hasNext())
			{
				prevEventQueueObj_ = eventQueueIterator_.next();
				return prevEventQueueObj_;
			}
			
			prevEventQueueObj_ = null;
			return coalescingQueueIterator_.next();		
		}

		@Override
		public void remove() 
		{
			if (null != prevEventQueueObj_)
			{
				eventQueueIterator_.remove();
				nonCoalescingQueueWeight_ -= prevEventQueueObj_ instanceof WeightedEvent ? ((WeightedEvent) prevEventQueueObj_).getWeight() : 1;
			}
			else
			{
				coalescingQueueIterator_.remove();
			}
		}
		
	}
	
	private boolean isDebugMode()
	{
		return debugMode;
	}
	
}
