/*
 * Keeps a singly linked list of integer entry indices in one int array, where next[entry] holds
 * the following entry and -1 ends a chain. New entries are pushed at the head. Removed entries are
 * pushed onto a separate free chain through the same array and are reused before untouched slots.
 * The abstract hooks take only an entry index, so a subclass must hold the value being added,
 * looked up or removed in its own state before add, getEntry or remove runs.
 */
package com.zalrizo.collections.list;

import java.util.Arrays;

/**
 * Singly linked list of integer entries kept in an array; removed entries
 * are chained for reuse. Values belonging to the entries are held by subclasses.
 */
public abstract class AbstractList
{
    public AbstractList( int initialCapacity )
    {
        // -1 marks both an empty list and an empty free chain; nextUnused is the first slot never
        // handed out.
        head = -1;
        next = new int[initialCapacity];
        nextUnused = 0;
        freeHead = -1;
        sharedIterator = new Iterator();
    }

    public Iterator iterator()
    {
        // Every call resets and returns the same iterator object, so starting a new iteration
        // abandons any one in progress.
        sharedIterator.reset();

        return sharedIterator;
    }

    public void clear()
    {
        // Links are not erased; slots are overwritten as nextUnused hands them out again.
        head = -1;
        freeHead = -1;
        nextUnused = 0;
        count = 0;
    }

    protected int add()
    {
        int entry = -1;

        // A count equal to the length means no free entries remain and nextUnused has reached the
        // end, so the array is doubled first.
        if ( count == next.length )
        {
            growAndRehash();
        }

        // reuse a freed entry if there is one, otherwise take the next unused one
        if ( freeHead != -1 )
        {
            entry = freeHead;
            freeHead = next[freeHead];
        }
        else
        {
            entry = nextUnused++;
        }

        // Links the new entry in front of the old head.
        next[entry] = head;
        head = entry;

        // The subclass stores its pending value at this index.
        copyValueToEntry( entry );

        count++;

        return entry;
    }


    protected final int getEntry()
    {
        int cursor = head;

        while ( cursor != -1 )
        {
            // Linear scan from head; returns the first entry the subclass reports as equal, or -1
            // if none matches.
            if ( equals( cursor ) )
            {
                return cursor;
            }

            cursor = next[cursor];
        }

        return -1;
    }

    public int size()
    {
        return count;
    }

    protected void remove()
    {
        int cursor = head;

        while ( cursor != -1 )
        {
            if ( equals( cursor ) )
            {
                removeByEntry( cursor );
                break;
            }

            cursor = next[cursor];
        }
    }

    public final void removeByEntry( int entry )
    {
        // For a non-head entry, walks with a trailing previous index so the predecessor can be
        // relinked around it; if the entry is not on the chain, nothing changes and count stays.
        if ( head != entry )
        {
            int previous = head;
            int cursor = next[previous];

            while ( cursor != -1 )
            {
                if ( cursor == entry )
                {
                    next[previous] = next[entry];
                    // freed entries are chained through 'next'
                    next[entry] = freeHead;
                    freeHead = entry;

                    count--;

                    break;
                }
                else
                {
                    previous = cursor;
                    cursor = next[cursor];
                }
            }

            return;
        }
        else
        {
            head = next[entry];
            next[entry] = freeHead;
            freeHead = entry;

            count--;
        }
    }


    protected void growAndRehash()
    {
        // E.g. 8 slots become 16; the new tail slots are reached later through nextUnused.
        int newCapacity = next.length * 2;

        // space after old size will be reused
        next = Arrays.copyOf( next, newCapacity );

        growValues( newCapacity );
    }


    public void dump()
    {
        System.out.println( "Dump: " );
        System.out.println( " Capacity: " + next.length );
        System.out.println( " Size: " + size() );
        System.out.println( " Elements (entry/key):" );

        int cursor = head;

        while ( cursor != -1 )
        {
            System.out.format( "  %d\t%s%n", cursor, getValueAsStringForEntry( cursor ) );
            cursor = next[cursor];
        }

        System.out.print( " Chined free entries: " );

        cursor = freeHead;

        while ( cursor != -1 )
        {
            System.out.format( "%s%d", cursor == freeHead ? "" : ", ", cursor );
            cursor = next[cursor];
        }

        System.out.println();
        System.out.println( " Next unused entry: " + nextUnused );
    }

    //
    // Implemented by actual implementation in value structure.
    //

    protected abstract String getValueAsStringForEntry( int entry );

    protected abstract void copyValueToEntry( int entry );

    protected abstract boolean equals( int entry );

    /**
     * Subclasses must enlarge their value storage to the same length as next.
     */
    protected abstract void growValues( int newLength );


    /**
     * Reusable cursor over the list entries; next() returns the current
     * entry index and advances to the following one.
     */
    public class Iterator
    {
        public void reset()
        {
            this.cursor = head;
        }

        /**
         * Call only after hasNext returns true, since the cursor is used as an array index.
         */
        public int next()
        {
            int last = this.cursor;
            this.cursor = next[this.cursor];

            return last;
        }

        public boolean hasNext()
        {
            return ( this.cursor != -1 );
        }

        private int cursor;
    }


    //
    // Attributes.
    //

    private int head;
    private int[] next;
    private int freeHead;
    private int nextUnused;

    private int count;

    private final Iterator sharedIterator;
}
