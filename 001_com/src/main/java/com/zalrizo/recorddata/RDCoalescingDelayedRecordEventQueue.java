/*
 * Coalescing event queue that spaces out front pops per record. Before popping, it looks up when
 * the front event's record was last popped, and if less than the pop delay has passed, it waits in
 * short slices until it has. It then stores the new pop time and lets the inherited pop do the
 * work.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.map.ObjectToLongHashMap;

/**
 * RDCoalescingDelayedRecordEventQueue based on RDCoalescingRecordEventQueue delays popping
 * an event from the front until the pop delay has passed since the previous pop of the same
 * record, waiting on an optional lock object meanwhile.
 */
public class RDCoalescingDelayedRecordEventQueue<T> extends RDCoalescingRecordEventQueue<T>
{
	protected final long MIN_DELAY=10;
	protected final long MIN_SLEEP_TIME=10;
	
	protected ObjectToLongHashMap<String> recordNameToLastUpdateTime_=new ObjectToLongHashMap<String>();
	
	protected long popDelay_;
	protected long sleepQuantum_;
	
	protected Object lockObject_;

	public RDCoalescingDelayedRecordEventQueue(Object lockObject, long popDelay)
	{
		initDelay(lockObject, popDelay);
	}
	
	public RDCoalescingDelayedRecordEventQueue(Object lockObject, long popDelay, boolean isCloning)
	{
		super(isCloning);
		initDelay(lockObject, popDelay);
	}
	
	public RDCoalescingDelayedRecordEventQueue(Object lockObject, long popDelay, boolean isCloning, boolean ignoreRDStateEvent, boolean ignoreRDEvent, boolean ignoreRDInitialEvent)
	{
		super(isCloning, ignoreRDStateEvent, ignoreRDEvent, ignoreRDInitialEvent);
		initDelay(lockObject, popDelay);
	}
	
	public void setLockObject(Object lockObject_ ){ this.lockObject_ = lockObject_; }
	
	protected void initDelay(Object lockObject, long popDelay)
	{
		popDelay_ = popDelay;
		sleepQuantum_ = calculateSleepQuantum(popDelay);
		setLockObject(lockObject);
	}
	
	/**
	 * Waits in slices of one tenth of the delay, clamped to 10..300 ms: a delay of 500 gives 50,
	 * 5000 gives 300, and 50 gives 10.
	 */
	protected long calculateSleepQuantum( long popDelay )
	{
		return Math.max(MIN_SLEEP_TIME, Math.min(300, popDelay/10));
	}
	
	@Override
	protected T pop( boolean isFromFront )
	{
		String            recordName  = null;
		long         recordLastUpdate = Long.MIN_VALUE;
		long              popperTime  = System.currentTimeMillis();
		long             sleepAmount  = 0;
		long waitAndUncongestQueueEnd = 0;
		
		// Back pops and a zero or negative delay skip all waiting and leave recordName null, so no
		// pop time is stored for them.
		if( isFromFront && popDelay_>0 )
		{
			recordName = peekEventRecordName(isFromFront);
			if(recordName!=null)
				recordLastUpdate = recordNameToLastUpdateTime_.get(recordName);
			
			// Example: last pop at 1000, delay 500, now 1200 gives 300 ms to wait; now 1600 gives
			// -100, so there is no wait.
			if(recordLastUpdate!=Long.MIN_VALUE)
				sleepAmount = (recordLastUpdate+popDelay_)-popperTime; // can be negative - in this case will not sleep at all

			// Remaining waits of MIN_DELAY or less are not worth a wait and are skipped.
			if(sleepAmount>MIN_DELAY)
			{
				waitAndUncongestQueueEnd = popperTime+sleepAmount;
				do
				{
					try
					{
						// Object.wait requires the caller to hold lockObject_'s monitor and
						// releases it while waiting; without a lock object the thread just sleeps.
						if(lockObject_==null)
							Thread.sleep(sleepQuantum_);
						else
							lockObject_.wait(sleepQuantum_);
					}
					catch (InterruptedException e)
					{
						//eat it
					}
					// Interrupts are swallowed, so the loop ends only when the deadline is
					// reached.
					popperTime = System.currentTimeMillis();
				}while(popperTime<waitAndUncongestQueueEnd);
			}
		}
		
		// The stored time is when waiting ended, so the next pop of the same record is measured
		// from here.
		if( null!=recordName ) { recordNameToLastUpdateTime_.put(recordName, popperTime); }
		return super.pop(isFromFront);
	}
	
	protected String peekEventRecordName( boolean isFromFront ) 
	{
		return peekEventRecordName(isFromFront?list_.front():list_.back());
	}
	
	protected String peekEventRecordName( Object evt ) 
	{
		String peekedRecName = null;
		if(evt instanceof IRDRecord)
		{
			peekedRecName = ((IRDRecord)evt).getName();
		}
		else if(evt instanceof RDEvent)
		{
			// State events yield no record name, so they are never delayed.
			if(!(evt instanceof RDStateEvent))
			{
				peekedRecName = ((RDEvent)evt).getRecord().getName();
			}
		}
        return peekedRecName; 
	}
}
