package com.zalrizo.timer;

import com.zalrizo.util.GlobalSystem;

/**
 * To conserve resources, timer's are scheduled in a specific resolution (e.g. 1 second).  The user polls the 
 * manager to run timers that are due (even if they are actually due earlier; say. 900 milliseconds in the past). 
 * <p>Special consideration is made for minimizing GC.  
 * 
 * <p>This class uses heap (i.e. priority queue) for scheduling timers. The beauty is that heap 
 * resizes fast (think growing an array several times per second), but it only sorts the timers by 
 * logN operations. There is no need to re-sort thousands of timers, just sift up/down. 
 * 
 * <p>Timers interface consists of 2 methods to schedule timers (single shot and repetitive) with optional delay, 
 * and 2 methods to cancel or reschedule any already scheduled timer (single-shot or repetitive).  Whenever the timer
 * callback is called, it's called with the handle of the timer that just occurred.  The handler can reschedule the timer to 
 * have it run again.
 * 
 *  <p>Timers are of type int to save cycles by not doing boxing and unboxing.  Think 
 *  performance and memory management. 
 *
 */
public class TimersManager implements ITimersManager
{
	/**
	 * Per-handle slot; index is the heap position while scheduled and the next free handle while
	 * on the free list.
	 */
	static class TimerInfo 
	{
		ITimerTask task;
		int index;
		long triggerTime;
		long interval;
	}

	private static final int initialCapacity=50;
	
	/**
	 * Indexed by timer handle; slots are preallocated and reused so scheduling creates no garbage.
	 */
	private TimerInfo timers[];
	
	/**
	 * Head of the free list of released handles, or -1 when it is empty.
	 */
	private int freeHead; 
	private int nextHandle;

	private int heap[]=new int[initialCapacity];   // should we preallocate here or allocate on first insertion into timer queue?
	private int heapSize;


	/**
	 * Creates the manager with timers preallocated for the initial capacity and an empty heap.
	 */
	public TimersManager()
	{
		timers=new TimerInfo[initialCapacity];
		for(int i=0;i<timers.length;i++)
			timers[i]=new TimerInfo();
		heapSize=0;
		freeHead=-1;
		nextHandle=0;
	}

	/** Schedule single-shot timer. */
	public int scheduleTimer(long triggerTime, ITimerTask task)
	{
		return scheduleTimer(triggerTime,-1,task);
	}
	
	/** Reschedule single-shot timer. */
	public void rescheduleTimer(int timerHandle, long triggerTime)
	{
		rescheduleTimer(timerHandle,triggerTime,-1);
	}
	
	/** Schedule periodic timer. */
	public int scheduleTimer(long triggerTime, long interval, ITimerTask task)
	{
		TimerInfo t;
		int timerHandle;
		// Free timers form a list linked through 'index', with 'freeHead' pointing to the first one.
		// When no free timer is left, 'nextHandle' gives the next unused handle, growing the
		// 'timers' and heap arrays first if they are full.
		if (freeHead!=-1)
		{
			timerHandle=freeHead;
			t=this.timers[timerHandle];
			freeHead=t.index;
		}
		else {
			// Handles come from nextHandle only while the free list is empty, so every handle
			// below nextHandle is in the heap or on the free list and heapSize equals nextHandle
			// here.
			ensureCapacity();
			timerHandle=nextHandle++;
			try {
			t=this.timers[timerHandle];
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				t=null;  // to keep the compiler happy, this will crash anyway.
			}
		}

		t.task=task;
		t.triggerTime =triggerTime;
		t.interval=interval;
		// The new timer starts as the last heap leaf and siftUp moves it to its place.
		t.index=heapSize;
		this.heap[this.heapSize]=timerHandle;
		heapSize++;  // the loop in runTimers has stored heap size in oldHeapSize anyways
		siftUp(this.heapSize-1);
		return timerHandle;
	}
	
	/**
	 * Reschedule the trigger time and of the timer. This code is here to save on timer-cancellation effort 
	 * by user. After firing, for instance, it's typical to reschedule the same timer. Separating this method 
	 * from {@link #scheduleTimer(long, long, ITimerTask)} allows for smaller public interface and less confusion
	 * when to call what.	 
	 */
	public void rescheduleTimer(int timerHandle, long triggerTime, long interval)
	{
		TimerInfo t=this.timers[timerHandle];
		if (t.index<0 || t.index>=heapSize || this.heap[t.index]!=timerHandle)
		{
			// A single-shot timer was released by runTimers before its handler ran: take it off the
			// free list and put it back into the heap as the last leaf.
			unlinkFree(timerHandle);
			t.index=heapSize;
			this.heap[this.heapSize]=timerHandle;
			heapSize++;
		}
		t.triggerTime =triggerTime;
		t.interval=interval;
		// The new time may be earlier or later than before, so sift both ways; at most one of the
		// two moves it.
		siftDown(siftUp(t.index));
	}
	
	/** Cancel timer specified, it's ok to pass in -1 as the timerHandle. */
	public void cancelTimer(int timerHandle)
	{
		if (timerHandle==-1)
			return;

		// Cancellation is lazy: the entry stays in the heap until runTimers pops it at its old
		// trigger time, and the handle is only then freed.
		this.timers[timerHandle].task=null;
		this.timers[timerHandle].interval=-1;
		// the timer now will self remove from the heap the very first time runTimers reaches it.
	}
	
	/** 
	 * Runs timers where {@link TimerInfo#triggerTime} is not later than currentTime. If timer is
	 * repetitive, then adds the {@link TimerInfo#interval} to the triggerTime and resorts the
	 * timer.  Each call runs at most as many timers as were scheduled when the call started.
	 */
	public void runTimers(long currentTime)
	{
		// Bounding the loop by the starting size keeps a periodic timer with interval 0, or one
		// rescheduled into the past, from looping forever in one call.
		int oldheapSize=heapSize;
		int timerHandle;
		TimerInfo t;
		for(int i=0;i<oldheapSize && heapSize>0;i++)
		{
			timerHandle=this.heap[0];
			t=this.timers[timerHandle];

			if (t.triggerTime>currentTime)
				break;

			
			// the task is read before the timer is moved or released, so it can still be called below
			final ITimerTask task=t.task;  // no concurrency, local var 
			// An interval of -1 marks a single-shot or cancelled timer.
			if (t.task!=null && t.interval!=-1)
			{
				// Periodic timers advance by one interval per run, so a timer far behind fires
				// once per call until it catches up.
				t.triggerTime +=t.interval;
				siftDown(0);
			}
			else
			{
				// single-shot or cancelled timer: release it to the free list and remove it from the heap
				// (the task is kept so the handler can still reschedule this timer)
				t.index=freeHead;  // link into the free list
				t.interval=-1;
				
				freeHead=timerHandle;
				this.heapSize--;
				
				// move the last heap element to the top and sift it down to pop the released timer
				if (this.heapSize>0)
				{
					this.heap[0]=this.heap[this.heapSize];
					this.timers[this.heap[0]].index=0;
					siftDown(0);
				}
			}

			if (task!=null)
			{
				try
				{
					task.onTimer(timerHandle,currentTime);
				}
				catch(Throwable e)
				{
					GlobalSystem.getLogFacility().error().write(e);
				}
			}
		}
	}

	/** Returns time of the nearest timer.  If no timers are running, returns {@link Long#MAX_VALUE}. */
	public long getNearestTimerTime()
	{
		// Long.MAX_VALUE when empty lets callers take a min with it without special-casing.
		return (this.heapSize==0) ? Long.MAX_VALUE:this.timers[this.heap[0]].triggerTime;
	}

	/** Cancels all timers. */
	public void cancelAllTimers()
	{
		// Every slot is reset and handles restart at 0, so any handle held from before refers to a
		// slot that may be reused.
		for(TimerInfo t:timers)
		{
			t.task=null;
			t.interval=-1;
		}
		heapSize=0;
		freeHead=-1;
		nextHandle=0;
	}

	/** 
	 * Heap operation in which the current element is moved up the heap until it's triggerTime is not later than that of it's parent.
	 * @return index of where the item is placed.
	 */
	private int siftUp(int k)
	{
		int currentElementHandle=this.heap[k];  // moving up currentElement, so keep it's index in current element handle
		// Parent of k is (k-1)/2; for k=5 it is 2.
		int kParent=(k-1)>>>1;

		long currentElementTriggerTime=this.timers[currentElementHandle].triggerTime;
		// Strict comparison stops at equal times, so equal timers are not swapped needlessly.
		while(k>0 && this.timers[this.heap[kParent]].triggerTime> currentElementTriggerTime)  // parent[k] & currentElement  indx of parent and current element, respectively
		{
			this.heap[k]=this.heap[kParent];  // move element up the heap
			this.timers[this.heap[k]].index=k;  
			k=kParent;  // the index of the currentElement, have to update before executing code in kParent
			kParent=(k-1)>>>1;
		}		
		this.heap[k]=currentElementHandle;  
		this.timers[currentElementHandle].index=k;
		return k;
	}

	/** 
	 * Heap operation in which the current element is moved down the heap until it's timerTriggerTime is not later than that of it's children.
	 * @return index of where the element is placed.
	 */
	private int siftDown(int k)
	{
		int currentElementHandle=this.heap[k];  // moving down currentElement, so keep it's index in current element handle
		// Only indexes below heapSize/2 have children; with heapSize 7, nodes 3 to 6 are leaves.
		int siftTo=heapSize>>>1;
		int kFirstChild1, kFirstChild2;
		while(k<siftTo)
		{
			kFirstChild1=(k<<1)+1;
			kFirstChild2=kFirstChild1+1;

			// Picks the earlier of the two children; children of k are 2k+1 and 2k+2.
			if ((kFirstChild2<this.heapSize) && this.timers[this.heap[kFirstChild2]].triggerTime <this.timers[this.heap[kFirstChild1]].triggerTime)
				kFirstChild1=kFirstChild2;
			
			if(this.timers[currentElementHandle].triggerTime <= this.timers[this.heap[kFirstChild1]].triggerTime)
				break;
            
			this.heap[k]=this.heap[kFirstChild1];  // move one of the smallest child up
			this.timers[this.heap[k]].index=k;
			k=kFirstChild1;

			siftTo=heapSize>>>1; 
		}
		this.heap[k]=currentElementHandle;
		this.timers[currentElementHandle].index=k;
		return k; 
	}
	
	private void unlinkFree(int timerHandle)
	{
		if (freeHead==timerHandle)
		{
			freeHead=this.timers[timerHandle].index;
			return;
		}
		int h=freeHead;
		while (this.timers[h].index!=timerHandle)
			h=this.timers[h].index;
		this.timers[h].index=this.timers[timerHandle].index;
	}

	private void ensureCapacity()
	{
		if (heapSize < heap.length)
		{
			return;
		}
		// Double the size
		int newCapacity = heapSize * 2;
		int[] newheap=new int[newCapacity];
		
		TimerInfo[] newtimers=new TimerInfo[newCapacity];
		System.arraycopy(heap,0,newheap,0,heapSize);
		// Existing TimerInfo objects are moved, not recreated, so handles keep their slots.
		System.arraycopy(timers,0,newtimers,0,heapSize);
		this.heap=newheap;
		this.timers=newtimers;
		for(int i=heapSize;i<timers.length;i++)
			timers[i]=new TimerInfo();
	}
	
	/** 
	 * Number of levels of the heap.
	 * @return  floor(log2(heapSize))+1, or 0 for an empty heap 
	 */
	private int heapHeight()
	{
	    return height(heapSize);
	}

	static int height(int x) 
	{

	  int count=0;
	    while (x>0) 
	    {
	      x >>= 1;
	      ++count;
	    }

	    return count;

	  
	} // height
	
	/**
	 * Debug output of the heap as arrays and as trees; layout assumes values fit in four
	 * characters.
	 */
	void dump()
	{
		System.out.println("==== dump timers ================");
		System.out.println("---- as array of triggerTimes, count: "+heapSize+" ----");
		for(int i=0;i<heapSize;i++)
			System.out.print(this.timers[heap[i]].triggerTime+" ");
		System.out.println();
		System.out.println("---- as array of timerHandles  ----");
		for(int i=0;i<heapSize;i++)
			System.out.print(this.heap[i]+" ");
		System.out.println();
		
		System.out.print("---- as tree if triggerTimes, height: "+heapHeight()+" ----");
		int gapCnt=0;
		int rowLastItemNodeIndex=0;
		int curheight=0;
		int gap=0;
		for(int i=0;i<heapSize;i++)
		{
			if (i==rowLastItemNodeIndex)
			{
				System.out.println();
				rowLastItemNodeIndex=((rowLastItemNodeIndex+1)<<1)-1;
				curheight++;
				
				gapCnt=heapHeight();
				gap=0;
				for(int li=0;li<gapCnt-curheight;li++)
					gap+=(int)Math.round(Math.pow(2, li));  // in items
				for(int li=0;li<gap;li++)
					System.out.print("    "); // width of one item

				gap=gap+(int)Math.round(Math.pow(2, gapCnt-curheight)); // move to the next node
			}
			System.out.format("%4d", this.timers[heap[i]].triggerTime);
			for(int li=0;li<gap;li++)
				System.out.print("    ");
		}		
		System.out.println();

		System.out.print("---- as tree of timerHandles, height: "+heapHeight()+" ----");
		rowLastItemNodeIndex=0;
		curheight=0;
		gap=0;
		for(int i=0;i<heapSize;i++)
		{
			if (i==rowLastItemNodeIndex)
			{
				System.out.println();
				rowLastItemNodeIndex=((rowLastItemNodeIndex+1)<<1)-1;
				curheight++;
				
				gapCnt=heapHeight();
				gap=0;
				for(int li=0;li<gapCnt-curheight;li++)
					gap+=(int)Math.round(Math.pow(2, li));  // in items
				for(int li=0;li<gap;li++)
					System.out.print("    "); // width of one item

				gap=gap+(int)Math.round(Math.pow(2, gapCnt-curheight)); // move to the next node
			}
			System.out.format("%4d", heap[i]);
			for(int li=0;li<gap;li++)
				System.out.print("    ");
		}		
		System.out.println();
	}

	int getCapacity()
	{
		return heap.length;
	}
	
	/**
	 * Test helper that checks heap order, index back-links and duplicate handles, exiting the
	 * process on any failure.
	 */
	void checkConsistency()
	{
		for(int i=0;i<heapSize;i++)
		{
			if (i>0)
			{
				final int kParent=(i-1)>>>1;
				if ( timers[heap[kParent]].triggerTime >  timers[heap[i]].triggerTime )
				{
					dump();
					System.out.println("OOPS..."+timers[heap[kParent]].triggerTime+">"+timers[heap[i]].triggerTime);
					Thread.dumpStack();
					System.exit(1);
				}
			}
			if (timers[heap[i]].index!=i)
			{
				dump();
				System.out.println("OOPS... timer is referencing wrong heap node!!! timerHandle="+heap[i]);
				Thread.dumpStack();
				System.exit(1);
			}
		}
		
		for(int i=0;i<timers.length;i++)
		{
			int nodesFound=0;
			for(int li=0;li<heapSize;li++)
				if (i==heap[li] && ++nodesFound>1)
				{
					dump();
					System.out.println("OOPS... same timer referenced twice!!! timerHandle="+heap[li]);
					Thread.dumpStack();
					System.exit(1);
				}
		}
	}
}
