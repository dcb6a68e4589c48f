/*
 * Stores long values in a circular array, first in first out. add writes at back_ and pop reads at
 * front_; both indices wrap to 0 at the end of the array, and size_ tells an empty queue from a
 * full one when the two indices meet. When the array is full, add asks the grow policy for a new
 * capacity and unwraps the contents into a new array starting at index 0. get and set address
 * elements by logical position counted from the front.
 */
package com.zalrizo.collections;

import com.zalrizo.util.growpolicy.FixedSizeGrowPolicy;
import com.zalrizo.util.growpolicy.GeometricGrowPolicy;
import com.zalrizo.util.growpolicy.GrowException;
import com.zalrizo.util.growpolicy.IGrowPolicy;

public class LongQueue implements Cloneable
{
    private final IGrowPolicy growPolicy;

    /**
     * front_ is the physical index of the oldest element and back_ is the slot the next add writes
     * to; with size_ they only make sense for the current data_ array.
     */
    protected long[] data_;
    protected int front_;
    protected int back_;
    protected int size_;

    public static LongQueue createFixedSizeQueue( int initialCapacity )
    {
        return new LongQueue( initialCapacity, new FixedSizeGrowPolicy() );
    }

    public static LongQueue createGrowingQueue( int initialCapacity )
    {
        return new LongQueue( initialCapacity, new GeometricGrowPolicy( 2 ) );
    }


    public LongQueue( int initialCapacity, IGrowPolicy growPolicy )
    {
        if ( initialCapacity < 1 )
        {
            throw new IllegalArgumentException( initialCapacity + " is invalid; capacity must be > 0" );
        }

        this.data_ = new long[initialCapacity];
        this.growPolicy = growPolicy;

        // Puts front_, back_ and size_ at zero; the array contents stay as allocated.
        clear();
    }


    public int getCapacity()
    {
        return this.data_.length;
    }

    public boolean add( long value )
    {
        // Grows only when no slot is free, that is when size_ equals the array length.
        if ( this.data_.length < size_ + 1 )
        {
            int capacity;

            try
            {
                // The policy receives the current length and the minimum needed; if it throws
                // GrowException the value is not stored and add reports false instead of throwing.
                capacity = this.growPolicy.growSize( this.data_.length, size_ + 1 );
            }
            catch ( GrowException ignore )
            {
                return false;
            }

            long[] oldData = this.data_;
            this.data_ = new long[capacity];
            // copyData unwraps the old ring so the elements sit in order from index 0, which is
            // why front_ resets to 0 and back_ to size_.
            copyData( oldData, this.data_ );
            this.front_ = 0;
            this.back_ = size_;
        }

        this.data_[back_] = value;

        // Advances back_ and wraps it; e.g. with capacity 4, back_ 3 becomes 0.
        if ( ++back_ == this.data_.length )
        {
            back_ = 0;
        }

        size_++;

        return true;
    }


    public void clear()
    {
        this.front_ = 0;
        this.back_ = 0;
        this.size_ = 0;
    }

    public long get( int index )
    {
        rangeCheck( index );

        return data_[toPhysicalIndex( index )];
    }


    public boolean isEmpty()
    {
        return 0 == size_;
    }

    public long pop()
    {
        if ( size_ == 0 )
        {
            throw new IndexOutOfBoundsException( "Queue is empty" );
        }

        // The popped slot keeps its old value until a later add overwrites it.
        long value = data_[front_];
        front_ = nextIndex( front_ );
        size_--;

        return value;
    }


    public long set( int index, long element )
    {
        rangeCheck( index );
        // Returns the value it replaced at that logical position.
        int toPhysicalIndex = toPhysicalIndex( index );
        long old = data_[toPhysicalIndex];
        data_[toPhysicalIndex] = element;

        return old;
    }


    public int size()
    {
        return size_;
    }

    public long[] toArray()
    {
        return toArray( null );
    }

    public long[] toArray( long[] a )
    {
        // With an empty queue the given array, null included, is returned unchanged.
        if ( 0 < size_ )
        {
            if ( null == a )
            {
                a = new long[size_];
            }
            else if ( a.length < size_ )
            {
                a = new long[size_];
            }

            copyData( this.data_, a );
        }

        return a;
    }


    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();

        b.append( "size=" ).append( size_ );
        b.append( "; front=" ).append( front_ );
        b.append( "; back=" ).append( back_ );
        b.append( "; capacity=" ).append( data_.length );

        if ( 0 < size_ )
        {
            b.append( "; " );

            // Walks size_ slots from front_ with wrap-around, printing logical position, physical
            // index and value.
            int current = front_;

            for ( int i = 0; i < size_; i++ )
            {
                if ( current != front_ )
                {
                    b.append( ',' );
                }

                b.append( '[' ).append( i ).append( "](" ).append( current ).append( ")=" ).append( data_[current] );
                current = nextIndex( current );
            }
        }

        return b.toString();
    }

    @Override
    public Object clone()
    {
        try
        {
            LongQueue queue = (LongQueue)super.clone();
            // The array is copied so that the clone's elements can change without affecting the
            // original.
            queue.data_ = new long[this.data_.length];
            System.arraycopy( this.data_, 0, queue.data_, 0, this.data_.length );

            return queue;
        }
        catch ( CloneNotSupportedException e )
        {
            // Cannot be reached, since the class implements Cloneable.
            throw new InternalError();
        }
    }

    private void copyData( long[] source, long[] target )
    {
        if ( size_ == 0 )
        {
            return;
        }

        // If the contents wrap (back_ at or before a nonzero front_), copies front_ to the array
        // end, then 0 up to back_; e.g. capacity 4, front_ 2, back_ 1, size_ 3 copies source 2..3
        // to target 0..1 and source 0 to target 2. Otherwise the elements are contiguous from
        // front_, which also covers a full queue with front_ 0.
        if ( back_ <= front_ && front_ != 0 )
        {
            System.arraycopy( source, front_, target, 0, source.length - front_ );
            System.arraycopy( source, 0, target, source.length - front_, back_ );
        }
        else
        {
            System.arraycopy( source, front_, target, 0, size_ );
        }
    }

    protected void rangeCheck( int index )
    {
        if ( index < 0 || size_ <= index )
        {
            throw new IndexOutOfBoundsException( "Index of " + index + " is invalid; size=" + size_ );
        }
    }

    /**
     * One subtraction suffices because rangeCheck keeps the index below size_, so front_ plus
     * index stays under twice the length; e.g. capacity 4, front_ 3, index 2 gives 5, then 1.
     */
    private int toPhysicalIndex( int logicalIndex )
    {
        int ret = this.front_ + logicalIndex;

        if ( ret >= data_.length )
        {
            ret -= data_.length;
        }

        return ret;
    }


    private int nextIndex( int physicalIndex )
    {
        int ret = physicalIndex + 1;

        if ( ret == data_.length )
        {
            ret = 0;
        }

        return ret;
    }


    /**
     * Steps one slot toward the front, wrapping 0 to the last index.
     */
    protected int moveBackward( int physicalIndex )
    {
        if ( physicalIndex == 0 )
        {
            return this.data_.length - 1;
        }
        return physicalIndex - 1;
    }
}
