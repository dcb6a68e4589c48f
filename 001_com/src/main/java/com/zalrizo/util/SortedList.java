/*
 * Keeps a singly linked list ordered by a caller-supplied precedence test and holds each element
 * at most once, by reference identity. Entries hang off header_, a sentinel whose object is null.
 * insert places an element before the first entry the comparator says it precedes, moving the
 * element if it is already present. update lets an evaluator choose between insert and remove.
 * Every structural change bumps modCount, which the single shared ObjectIterator checks in next.
 */
package com.zalrizo.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class SortedList<V> implements java.io.Serializable, Iterable<V>
{
    protected IEvaluator<V> evaluator_;
    protected IComparator<V> comparator_;
    protected Entry<V> header_;
    /**
     * There is one iterator instance per list, reset and handed out by every iterator() call, so
     * two loops over the same list share one position. The field is transient, hence it is rebuilt
     * in readObject.
     */
    protected transient ObjectIterator iterator_;


    private int count=0;
    /**
     * Transient, so it restarts at 0 after deserialization, matching the fresh iterator_.
     */
    private transient int modCount;

    private static final long serialVersionUID = 1L;

    private void readObject(java.io.ObjectInputStream in)
        throws java.io.IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        iterator_ = new ObjectIterator();
    }



    protected SortedList()
    {
        header_ = new Entry<V>(null, null);
        iterator_ = new ObjectIterator();
    }

    public SortedList(IComparator<V> comparator)
    {
        this.header_ = new Entry<V>(null, null);
        this.comparator_ = comparator;
        this.iterator_ = new ObjectIterator();
    }

    public SortedList(IEvaluator<V> evaluator, IComparator<V> comparator)
    {
        this.header_ = new Entry<V>(null, null);
        this.evaluator_ = evaluator;
        this.comparator_ = comparator;
        this.iterator_ = new ObjectIterator();
    }

    /**
     * Needs an evaluator, so only lists built with the two-argument constructor support it. true
     * inserts or repositions obj; false removes it if present.
     */
    public void update(V obj)
    {
        if (evaluator_.evaluate(obj))
            insert(obj);
        else
            remove(obj);
    }

    public Iterator<V> iterator()
    {
        iterator_.reset();
        return iterator_;
    }

    public void resetIterator()
    {
        iterator_.reset();
    }

    public boolean isEmpty()
    {
        return header_.next == null;
    }

    /**
     * Unlinks every entry, so dropped entries keep no references. The modCount bump makes an
     * iteration already in progress throw on its next call to next.
     */
    public void clear()
    {
        modCount++;
        Entry<V> current = header_;

        while (current != null)
        {
            Entry<V> previous = current;
            current = current.next;
            previous.next = null;
            previous.object = null;
        }

        count = 0;

        resetIterator();
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        Entry current = header_.next;
        buf.append("[");
        while (current != null)
        {
            buf.append(String.valueOf(current.object));
            current = current.next;
            if (current != null)
                buf.append(", ");
        }
        buf.append("]");
        return buf.toString();
    }

    /**
     * Scans from the front until comparator_.evaluate(obj, entry) returns true. The new position
     * is between previous and current, or at the tail when no entry returns true. An entry for obj
     * seen before that point is remembered in matched; if it is previous, it already sits in place
     * and nothing changes.
     */
    public void insert(V obj)
    {
        modCount++;
        Entry<V> previous = header_;
        Entry<V> current = header_.next;
        Entry<V> matched = null;
        Entry<V> matcherPrevious = null;

        while (current != null)
        {
            if (obj == current.object)
            {
                matched = current;
                matcherPrevious = previous;
            } else
            {
                if (comparator_.evaluate(obj, current.object))
                    break;
            }

            previous = current;
            current = current.next;
        }

        // obj was not seen before the insertion point but may sit further on. In that case
        // remove(obj, current) unlinks it and decrements count, and the count++ below restores the
        // count. Otherwise a new entry is made.
        if (matched == null)
        {
            if (current != null)
            {
                matched = remove(obj, current);
            }

            if (matched == null)
            {
                matched = new Entry<V>(obj, current);
            } else
            {
                matched.next = current;
            }

            previous.next = matched;
            count++;

        } else if (matched != previous)
        {
            //move the already present entry to its sorted position
            matcherPrevious.next = matched.next;
            previous.next = matched;
            matched.next = current;
        }
    }

    /**
     * Bumps modCount even when obj is absent; returns whether an entry was unlinked.
     */
    public boolean remove(Object obj)
    {
        modCount++;
        return remove(obj, header_) != null;
    }

    /**
     * Searches only the entries after sub, comparing by ==. Unlinks the first match and returns
     * it, or returns null when there is no match.
     */
    protected Entry<V> remove(Object obj, Entry<V> sub)
    {
        Entry<V> previous = sub;
        Entry<V> current = sub.next;

        while (current != null)
        {
            if (obj == current.object)
            {
                previous.next = current.next;
                count--;
                break;
            }

            previous = current;
            current = current.next;
        }

        return current;
    }

    public int size()
    {
        return count;
    }

    protected static class Entry<V> implements java.io.Serializable
    {
        V object;
        Entry<V> next;

        private static final long serialVersionUID = 1L;

        Entry(V obj, Entry<V> nxt)
        {
            object = obj;
            next = nxt;
        }
    }

    /**
     * Starts on the header and skips past it lazily in hasNext or next. next assumes hasNext
     * returned true. Only next checks modCount, and remove is not supported.
     */
    protected class ObjectIterator implements java.io.Serializable, Iterator<V>
    {
        Entry<V> current;
        int expectedModCount_;

        private static final long serialVersionUID = 1L;

        ObjectIterator()
        {
            reset();
        }

        void reset()
        {
            current = header_;
            // Re-syncing the expected count is what lets a changed list be iterated again, as long
            // as iterator() or resetIterator() is called first.
            expectedModCount_ = modCount;
        }

        public boolean hasNext()
        {
            if (current == header_)
                current = current.next;

            return current != null;
        }

        public V next()
        {
            if (expectedModCount_ != modCount)
                throw new ConcurrentModificationException();

            if (current == header_)
                current = current.next;

            V obj = current.object;
            current = current.next;
            return obj;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }




    public static interface IEvaluator<V>
    {
        public boolean evaluate(V obj);
    }

    /**
     * evaluate(obj1, obj2) returns true when obj1 should come before obj2.
     */
    public static interface IComparator<V>
    {
        public boolean evaluate(V obj1, V obj2);
    }
}
