package com.zalrizo.util;

import java.util.Iterator;
import java.util.List;

/**
 * This queue works similar to the std::queue in C++. I.e. push() operation
 * will place an element at the end of queue, pop operation will return the
 * top element and remove it.
 * <p>
 * Most public methods are synchronized. Elements implementing <code>WeightedEvent</code>
 * add their weight to the queue's weight, other elements count as 1.
 * <code>ArrayQueueList</code> is used as the default list storage.
 */
public class Queue<T> implements IQueue<T>
{
	/**
	 * Backing storage; weight_ must match the sum of element weights held in it.
	 */
	protected List<T> list_;
	/**
	 * Total weight: WeightedEvent elements add getWeight(), all others add 1.
	 */
	protected int weight_;

	/**
	 * The default constructor. Creates the queue based on
	 * the ArrayQueueList.
	 */
	public Queue()
	{
		list_=new ArrayQueueList<T>();
	}

	/**
	 * Constructor.
	 * @param list The list storing the elements.
	 */
	public Queue(List<T> list)
	{
		list_=list;
		// Weight is computed from elements already in a supplied list, so it starts consistent.
		for(int i=list_.size()-1;0<=i;--i)
		{
			Object obj=list_.get(i);
			weight_+=obj instanceof WeightedEvent?((WeightedEvent)obj).getWeight():1;
		}
	}

	/** {@inheritDoc}. */
	@Override
	public synchronized String toString()
	{
		return "Queue ( "+list_.toString()+" )";
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equal only to another Queue holding an equal list; weight is not compared.
		return	obj instanceof Queue<?> &&
				equals((Queue<?>)obj);
	}

	public synchronized boolean equals(Queue<?> dmtq)
	{
		return	list_.equals(dmtq.list_);
	}

	/** {@inheritDoc}. */
	public synchronized void clear() {list_.clear(); weight_=0;}
	/** {@inheritDoc}. */
	public boolean isEmpty() {return list_.isEmpty();}
	/** {@inheritDoc}. */
	public int size() {return list_.size();}
	/** {@inheritDoc}. */
	public int weight(){return weight_;}
	/** {@inheritDoc}. */
	public synchronized T front(){return list_.get(0);}
	/** {@inheritDoc}. */
	public synchronized T back() {return list_.get(list_.size()-1);}

	/**
	 * Adds the element at the end of the queue.
	 * @param dmpt The element to add at the end of the queue.
	 * @return true if the underlying list accepted the element.
	 */
	public synchronized boolean add(T dmpt)
	{
		boolean rv;
		// Weight is added only if the list accepted the element.
		if(rv=list_.add(dmpt))
			weight_+=dmpt instanceof WeightedEvent?((WeightedEvent)dmpt).getWeight():1;
		return rv;
	}

	/** Duplicates the add() method. {@inheritDoc}. */
	public void push(T dmpt) {add(dmpt);}

	/** {@inheritDoc}. */
	public synchronized void pushFront(T dmpt)
	{
		list_.add(0,dmpt);
		weight_+=dmpt instanceof WeightedEvent?((WeightedEvent)dmpt).getWeight():1;
	}

	/** {@inheritDoc}. */
	public synchronized T pop()
	{
		T elt=list_.remove(0);
		// Subtracts the same weight that was added for this element.
		weight_-=elt instanceof WeightedEvent?((WeightedEvent)elt).getWeight():1;
		return elt;
	}

	/**
	 * Replaces the storage with a new empty list of the same class and
	 * returns an iterator over the removed elements, or null on failure.
	 */
	public synchronized Iterator<T> popAll()
	{
		try
		{
			List<T> list=list_;
			// Needs a public no-arg constructor on the list class; on failure the old list and
			// weight stay.
			list_=list_.getClass().newInstance();
			weight_=0;
			return list.iterator();
		}catch(Exception e){e.printStackTrace();return null;}
	}


	/** {@inheritDoc}. */
	public synchronized Iterator<T> iterator()
	{
		return new QueueIterator<T>(list_.iterator());
	}

	/** An iterator for the <tt>Queue</tt>. */
	protected class QueueIterator<E> implements Iterator<E>
	{
		/**
		 * Removal through this iterator keeps weight_ in step with the list.
		 */
		protected Iterator<E> iterator_;
		protected E prevObj_;

		/** The constructor. */
		public QueueIterator(Iterator<E> iterator){iterator_=iterator;}
		/** {@inheritDoc}. */
		public boolean hasNext(){return iterator_.hasNext();}
		/** {@inheritDoc}. */
		public E next(){prevObj_=iterator_.next(); return prevObj_;}
		/** {@inheritDoc}. */
		public void remove()
		{
			iterator_.remove();
			// Must run after the underlying remove succeeds so a failed remove leaves weight
			// untouched.
			weight_-=prevObj_ instanceof WeightedEvent?((WeightedEvent)prevObj_).getWeight():1;
			prevObj_=null;
		}
	}
}
