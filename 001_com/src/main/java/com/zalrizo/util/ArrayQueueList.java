/*
 * Stores elements in order in a deque and keeps a running weight beside them. A WeightedEvent adds
 * its getWeight value, and any other element, null included, adds 1. Elements go in only at the
 * front or the back. Nulls are swapped for a private placeholder on the way in and swapped back on
 * the way out, and each removal path adjusts the weight. A main method measures EventQueue
 * throughput by posting timed events and recording dispatch times through a private dispatcher.
 */
package com.zalrizo.util;

import com.zalrizo.collections.list.ArrayDeque;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Queue backed by a deque that also keeps track of the total weight of its
 * elements. Null elements are stored through a placeholder object.
 */

public class ArrayQueueList<T> implements IQueue<T>, List<T>
{
    private static final String NULL_STRING = "null";
    /**
     * A distinct object, so a stored null can be told apart from any real element. It prints as
     * null, so toString output still shows null.
     */
    private static final Object NULL_PLACEHOLDER = new Object() {
        @Override
        public String toString() {
            return NULL_STRING;
        }
    };

    private ArrayDeque<T>   deque = new ArrayDeque<T>();
    /**
     * Must move with every change to deque. Each add and removal below updates it together with
     * the deque.
     */
    private int             weight = 0;

    public ArrayQueueList()
    {
    }

    public ArrayQueueList(Collection<? extends T> other)
    {
        this();
        addAll(other);
    }

    @Override
    public  String toString()
    {
        return getClass().getSimpleName() + "(weight=" + weight + ", " + deque.toString() + ')';
    }

    @Override
    public boolean equals(Object queue)
    {
        return queue instanceof ArrayQueueList && equals((ArrayQueueList<?>)queue);
    }

    public boolean equals(ArrayQueueList<?> other)
    {
        // Elements are compared pairwise in order with nulls unmasked. The weights are not
        // compared.
        Iterator<T>   thisIter = iterator();
        Iterator<?>   thatIter = other.iterator();
        while (thisIter.hasNext() && thatIter.hasNext()) {
            Object   thisObj = thisIter.next();
            Object   thatObj = thatIter.next();
            if (thisObj == null ? thatObj != null : !thisObj.equals(thatObj)) {
                return false;
            }
        }

        // Equal only when both iterators ran out together, so a list that is a prefix of the other
        // is not equal.
        return !thisIter.hasNext() && !thatIter.hasNext();
    }

    @Override
    public void clear()
    {
        deque.clear();
        // Weight is zeroed directly rather than subtracted element by element.
        weight = 0;
    }

    @Override
    public boolean isEmpty()
    {
        return  deque.isEmpty();
    }

    @Override
    public int size()
    {
        return deque.size();
    }

    @Override
    public int weight()
    {
        return weight;
    }

    @Override
    public T front()
    {
        return unmaskNull(deque.peekFirst());
    }

    @Override
    public T back()
    {
        return unmaskNull(deque.peekLast());
    }

    @Override
    public void push(T elem)
    {
        add(elem);
    }

    @Override
    public void pushFront(T elem)
    {
        // Example: pushing a WeightedEvent of weight 5 onto a list of weight 2 makes the weight 7.
        // Pushing a plain String instead makes it 3.
        weight += (elem instanceof WeightedEvent) ? ((WeightedEvent)elem).getWeight() : 1;
        deque.addFirst(maskNull(elem));
    }

    @Override
    public T pop()
    {
        T   elem = null;
        // An empty list returns null, which looks the same as popping a stored null. Callers that
        // store nulls need isEmpty to tell the two apart.
        if (!deque.isEmpty()) {
            elem = unmaskNull(deque.removeFirst());
            // The weight comes from the unmasked element. A stored null is not a WeightedEvent, so
            // it subtracts 1.
            weight -= (elem instanceof WeightedEvent) ? ((WeightedEvent)elem).getWeight() : 1;
        }
        return elem;
    }

    public T popLast()
    {
        T   elem = null;
        if (!deque.isEmpty()) {
            elem = unmaskNull(deque.removeLast());
            weight -= (elem instanceof WeightedEvent) ? ((WeightedEvent)elem).getWeight() : 1;
        }
        return elem;
    }

    @Override
    public Iterator<T> iterator()
    {
        // Wrapped so that nulls come back unmasked and a removal through the iterator also lowers
        // the weight.
        return new WeightedIterator<T>(deque.iterator(), true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean add(T elem)
    {
        weight += (elem instanceof WeightedEvent) ? ((WeightedEvent)elem).getWeight() : 1;
        // The weight is added before masking, so a null counts as 1.
        return deque.add(maskNull(elem));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeAll(Collection<?> collection)
    {
        // Calls remove(Object) once per element of the argument and reports true if any call
        // removed something.
        boolean result = false;
        for (Object object : collection) {
            if (remove(object)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsAll(Collection<?> collection)
    {
        for (Object e : collection) {
            if (!contains(e)) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean remove(Object elem)
    {
        // The subtracted weight is read from the argument rather than from the element found in
        // the deque.
        boolean   removed = deque.remove(maskNull(elem));
        if (removed) {
            weight -= (elem instanceof WeightedEvent) ? ((WeightedEvent) elem).getWeight() : 1;
        }
        return removed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(int index, T element)
    {
        // Only the two ends accept inserts: index 0 goes to the front and index size goes to the
        // back. For example, with 3 elements index 3 appends and index 1 throws.
        if (index == 0) {
            pushFront(element);
        }
        else if (index == deque.size()) {
            push(element);
        }
        else {
            throw new IllegalArgumentException("Only first or last element can be added.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T get(int index)
    {
        // Positional access reads the deque directly and unmasks a stored null.
        return unmaskNull(deque.get(index));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T set(int index, T element)
    {
        throw new UnsupportedOperationException("Element cannot be set.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int lastIndexOf(Object o)
    {
        throw new UnsupportedOperationException("Element index cannot be get.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addAll(int index, Collection<? extends T> c)
    {
        throw new UnsupportedOperationException("Cannot add collection at specified position.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean retainAll(Collection<?> c)
    {
        boolean   modified = false;
        Iterator<T>   it = iterator();
        // Removal goes through the weighted iterator, so the weight is lowered for each dropped
        // element.
        while (it.hasNext()) {
            if (!c.contains(it.next())) {
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] toArray()
    {
        Object[] array = deque.toArray();

        // The deque's copy still holds placeholders, which are replaced with null before the array
        // is returned.
        for (int i = 0; i < array.length; i++) {
            if (array[i] == NULL_PLACEHOLDER) {
                array[i] = null;
            }
        }

        return array;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <Y> Y[] toArray(Y[] array)
    {
        Y[]   targetArray = deque.toArray(array);

        for (int i = 0; i < targetArray.length; i++) {
            if (targetArray[i] == NULL_PLACEHOLDER) {
                targetArray[i] = null;
            }
        }

        return targetArray;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addAll(Collection<? extends T> collection)
    {
        boolean   result = false;
        for (T object : collection) {
            // Each element goes through add, so it is masked and its weight counted. The result is
            // true if any add reported true.
            if (add(object)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int indexOf(Object o)
    {
        throw new UnsupportedOperationException("Element index cannot be get.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T remove(int i)
    {
        // Unmasks before subtracting, so a removed null lowers the weight by 1.
        T   elem = unmaskNull(deque.remove(i));
        weight -= (elem instanceof WeightedEvent) ? ((WeightedEvent)elem).getWeight() : 1;
        return elem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<T> subList(int i, int i1)
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListIterator<T> listIterator(int i)
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListIterator<T> listIterator()
    {
        return null;
    }

    @Override
    @SuppressWarnings("SuspiciousMethodCalls")
    public boolean contains(Object o)
    {
        return deque.contains(maskNull(o));
    }

    private <W> W unmaskNull(W object)
    {
        return object == NULL_PLACEHOLDER? null : object;
    }

    private <W> W maskNull(W object)
    {
        // Unchecked cast: the placeholder lives typed as W only inside the deque. The read paths
        // above pass values through unmaskNull before handing them out.
        return object == null? (W)NULL_PLACEHOLDER : object;
    }

    /**
     * This iterator adjusts the weight of the parent collection when an element
     * is removed through it.
     */
    protected class WeightedIterator<W> implements Iterator<W>
    {
        protected Iterator<W>   iterator_;
        /**
         * Holds the raw, still masked element last returned by next, so remove can find its
         * weight. It is cleared after removal.
         */
        protected W             prevObj_;
        protected boolean       changeWeight_;

        public WeightedIterator(Iterator<W> parentIter, boolean changeWeight)
        {
            iterator_ = parentIter;
            changeWeight_ = changeWeight;
        }

        @Override
        public boolean hasNext()
        {
            return iterator_.hasNext();
        }

        @Override
        public W next()
        {
            prevObj_ = iterator_.next();
            return unmaskNull(prevObj_);
        }

        @Override
        public void remove()
        {
            // The underlying iterator removes first, so if it throws, the weight is left as it
            // was.
            iterator_.remove();
            //************************************************************************
            // Adjust the weight of the parent collection.
            //************************************************************************
            if (changeWeight_) {
                // prevObj_ is still masked here, but the placeholder is not a WeightedEvent, so a
                // removed null subtracts 1.
                weight -= (prevObj_ instanceof WeightedEvent) ? ((WeightedEvent)prevObj_).getWeight() : 1;
            }
            prevObj_ = null;
        }

    } // WeightedIterator


///////////////////////////////////////////////////////////////////////////////////////

    private static final class CustomDispatcher implements IEventDispatcher<long[]>
    {
        /**
         * One slot per dispatched event, filled at pos. pos is reset for each iteration, so the
         * array must hold at least the events posted in one iteration.
         */
        public final long[]         time_at_dispatch_;
        public final EventQueue<long[]> queue_;
        public int                  pos = 0;
        public int                  maxQueueSize_ = 0;

        public CustomDispatcher(long[] array_to_save, EventQueue<long[]> event_queue)
        {
            time_at_dispatch_ = array_to_save;
            queue_ = event_queue;
        }

        @Override
        public void dispatchEvent(long[] event)
        {
            // Queue size is sampled at each dispatch, and the largest value seen is kept.
            int     size = queue_.getSize();
            if (size > maxQueueSize_) {
                maxQueueSize_ = size;
            }
            time_at_dispatch_[pos++] = System.nanoTime();
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Each of the 20 iterations posts 1,000,000 events, matching the length of the timing
        // arrays.
        int     event_count = 1000000;
        int     test_iterations = 20;

        long[]  time_at_posted = new long[event_count];
        long[]  time_at_locked = new long[event_count];
        long[]  time_at_dispatched = new long[event_count];
        long[]  time_at_unlocked = new long[event_count];

        // populate and start the queue
        Queue<long[]>           queue = new Queue<long[]>();
        EventQueue<long[]>      event_queue = new EventQueue<long[]>(null, "test queue", queue);
        CustomDispatcher        custom_dispathcer = new CustomDispatcher(time_at_dispatched, event_queue);
        event_queue.setEventDispatcher(custom_dispathcer);
        // Dispatching starts before posting, so events are consumed while the loop below is still
        // adding them.
        event_queue.startDispatching();

        long[]    times = new long[test_iterations];
        long    min_time = 0;
        long    max_time = 0;
        long    total_time = 0;
        for (int ix = 0; ix < test_iterations; ix++) {
            custom_dispathcer.pos = 0;
            custom_dispathcer.maxQueueSize_ = 0;
            long    start_time = System.currentTimeMillis();
            for (int jx = 0; jx < event_count; jx++) {
                // Time is read before taking the queue's monitor, after taking it and after
                // posting, so lock wait and post cost can be told apart.
                time_at_posted[jx] = System.nanoTime();
                synchronized (event_queue) {
                    time_at_locked[jx] = System.nanoTime();
                    event_queue.postEvent(new long[] {System.nanoTime()});
                    time_at_unlocked[jx] = System.nanoTime();
                }
                for (int kx = 0; kx < 1000; kx++)
                    ;
            }

            // Polls every millisecond until the queue is drained, so the iteration time covers
            // dispatch as well as posting.
            while (event_queue.getSize() > 0)
                Thread.sleep(1);

            times[ix] = System.currentTimeMillis() - start_time;
            total_time += times[ix];
            // The first iteration seeds min and max, and later iterations only widen them.
            if (ix == 0) {
                min_time = times[ix];
                max_time = times[ix];
            }
            else {
                if (min_time > times[ix])
                    min_time = times[ix];
                if (max_time < times[ix])
                    max_time = times[ix];
            }

            System.out.println(queue.getClass().getSimpleName() + ": Iteration time = " + times[ix] +
                " ms, max queue size = " + custom_dispathcer.maxQueueSize_);
        }
        
        // The average uses integer division of the total milliseconds. For example, a total of
        // 2010 over 20 iterations prints 100.
        System.out.println(queue.getClass().getSimpleName() + ": Test completed. Min time = " + min_time + ", Avg time = " + (total_time / test_iterations) +
            ", Max time = " + max_time);
    }
//////////////////////////////////////////////////////////////////////////////////
}
