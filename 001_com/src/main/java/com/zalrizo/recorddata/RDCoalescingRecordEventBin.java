/*
 * Bin adapter that keeps its items in a coalescing record event queue and counts posts and pops.
 * All other operations go straight to the queue.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.IQueue;
import com.zalrizo.util.multibin.IBin;
import com.zalrizo.util.xml.XMLData;

import java.util.Iterator;

public class RDCoalescingRecordEventBin<T> implements IBin<T>
{
	public static final String CFG_IS_CLONING_EVENTS="isCloningEvents";

	protected IQueue<T>					 queue_;
	protected long countPosted_;
	protected long countPopped_;

	public RDCoalescingRecordEventBin()				                                          { this(null);             } 
	
	public RDCoalescingRecordEventBin(XMLData config)                                  { initialize(config);             }	
	
	/**
	 * A null config or a missing attribute gives a non-cloning queue.
	 */
	public void initialize(XMLData config)                                             { queue_ = createQueue(null==config?false:config.getAttributeBooleanValue(CFG_IS_CLONING_EVENTS, false)); }

	/**
	 * Overriding this swaps the queue type while keeping the counting done by add and pop.
	 */
	protected IQueue<T> createQueue(boolean isCloning_)  { return new RDCoalescingRecordEventQueue<T>(isCloning_);}	

	public String getDescription()                                                     { return getClass().getSimpleName(); }

	public long getCountPosted()                                                       { return countPosted_;            }
	
	public long getCountPopped()                                                       { return countPopped_;            }

	/**
	 * Clearing empties the queue but leaves both counters unchanged.
	 */
	public void close()                                                                { clear(); }

	public void clear()                                                                { queue_.clear();                 }

	public boolean isEmpty()                                                           { return queue_.isEmpty();        }

	public int size()                                                                  { return queue_.size();           }

	public int weight()                                                                { return queue_.weight();         }

	public T front()                                                                   { return queue_.front();          }

	public T back()                                                                    { return queue_.back();           }

	public void push(T obj)                                                            { add(obj, false);                }

	public void pushFront(T obj)                                                       { add(obj, true);                 }

	protected void add(T obj, boolean isAtFront)
	{
		if ( isAtFront )
			queue_.pushFront(obj); 
		else
			queue_.push(obj); 
		
		// Each call is counted, whatever the queue does with the item, so countPosted_ need not
		// equal size() plus countPopped_.
		++countPosted_;
	}
	
	public T pop() 
	{
		T rv = queue_.pop();
		// Only non-null results are counted as popped.
		if( null!=rv ) { ++countPopped_; }
		return rv;
	}

	public Iterator<T> iterator()
	{
		return queue_.iterator();
	}
}
