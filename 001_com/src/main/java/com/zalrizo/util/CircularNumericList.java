package com.zalrizo.util;

import com.zalrizo.util.growpolicy.GrowException;
import com.zalrizo.util.growpolicy.IGrowPolicy;

/** The CircularNumericList class allows insertion and deletion of floating-point numbers of type double
 * into a dynamically sized array. It pre-allocates the array at the specified capacity. The array is large
 * enough to hold <i>capacity</i> numbers of type <code>double</code>, and if the capacity is reached, it will
 * expand the array in size by 1.5 times, plus one array element (unless a grow policy is set). The class is
 * implemented as a circular list such that insertion and removal operations on the <code>head</code> or
 * <code>tail</code> of the list need no shifting of the other elements.
 *
 * <p>User of this class can set how to grow the array when it is discovered that the list is out of
 * capacity by assigning the instance of <code>IGrowPolicy</code> with <code>setGrowthPolicy()</code>.
 * </p>
 *
 * <p>Elements may also be inserted in the middle or at the beginning of the list with the <code>add</code> method.
 * Once the size of the array is about to be exceeded, it will expand the underlying size of the array and reset
 * the indices in order to preserve the list ordering.
 * </p>
 *
 * <p>To retrieve the data in the correct order and store it to a <code>double</code> array, it copies the entries
 * via <code>System.arraycopy()</code> based on head and tail indices.
 * </p>
 *
 * <p>This class doesn't pay attention to synchronization issues. User of the class must concentrate on them herself
 * </p>
 */
public class CircularNumericList
        implements Cloneable
{
    /** Policy that is applied to the array grow algorithms. Can be changed via assignment. */
    protected IGrowPolicy growPolicy_;
    /** The underlying array for this class */
    protected double[] data_;
    /** Max array capacity */
    protected int maxSize_;
    /** Pointer for the head (or first index) of the list */
    protected int front_;
    /** Pointer for the tail (or last index) of the list */
    protected int back_;
    /** Counter that keeps track of the size of the array */
    protected int size_;

    /**
     * Constructs the array and allocates the capacity of the array.
     *
     * @param capacity initial capacity allocated for the numeric array.
     */
    public CircularNumericList(int capacity)
    {
        this(capacity, null);
    }

    /**
     * Constructs the array and allocates the capacity of the array. List elements array growth is regulated by
     * provided policy
     *
     * @param capacity   initial capacity allocated for the numeric array.
     * @param growPolicy elements growth policy
     * @see #setGrowthPolicy(IGrowPolicy)
     */
    public CircularNumericList(int capacity, IGrowPolicy growPolicy)
    {
        // Capacity must be at least one because moveForward takes the index modulo data_.length,
        // and a zero-length array would divide by zero there.
        if (capacity < 1)
        {
            throw new IllegalArgumentException(capacity + " is invalid; capacity must be > 0");
        }
        this.growPolicy_ = growPolicy;
        this.data_ = new double[capacity];
        // reset() alone defines the empty state; front_ and back_ both point at slot 0 and size_
        // is 0.
        reset();
    }

    /**
     * Sets specific growth algorithm. Let to leave it to <code>null</code> to use default policy.
     * Default policy grows the array by 50% plus one element, or to the required size if that is more.
     *
     * @param growPolicy the policy of resizing function to be applied. Null is acceptable
     */
    public void setGrowthPolicy(IGrowPolicy growPolicy)
    {
        this.growPolicy_ = growPolicy;
    }

    /**
     * Adds number to tail of the list.
     *
     * @param aValue add element as the list tail
     * @return true, or false if the list could not be grown.
     */
    public boolean add(double aValue)
    {
        if (!ensureCapacity(this.size_ + 1))
        {
            return false;
        }
        // When the list is empty back_ already names the free slot (front_ == back_), so it
        // advances only once an element occupies it.
        if (0 < this.size_)
        {
            this.back_ = moveForward(this.back_);
        }
        this.data_[this.back_] = aValue;
        this.size_++;
        return true;
    }

    /**
     * Inserts element to the list at the given logical position.
     *
     * @param anIndex where to insert (indexated from 0)
     * @param aValue  value to insert
     * @return true, or false if the list could not be grown
     */
    public boolean add(int anIndex, double aValue)
    {
        if (anIndex < 0 || this.size_ < anIndex)
        {
            throw new IndexOutOfBoundsException("Index: " + anIndex + ", Size: " + this.size_);
        }

        // An empty list needs no shifting or growth, because capacity is at least one and back_ is
        // already the free slot.
        if (0 == this.size_)
        {
            this.data_[this.back_] = aValue;
            this.size_++;
            return true;
        }

        final int newSize = this.size_ + 1;
        if (this.data_.length < newSize)
        {
            int capacity;
            // Need to grow array
            if (null != this.growPolicy_)
            {
                try
                {
                    capacity = this.growPolicy_.growSize(this.data_.length, newSize);
                }
                catch (GrowException e)
                {
                    GlobalSystem.getLogFacility().error().write(e);
                    return false;
                }
            }
            else
            {
                // If no policy was specified, set to size + 50% + 1
                capacity = (this.data_.length * 3 / 2) + 1;
                if (capacity < newSize)
                {
                    capacity = newSize;
                }
            }

            // Get proper physical index of the element to be inserted (insertion point)
            final int insertPosition = convertIndex(anIndex);
            // Save pointer to current data
            final double[] oldData = this.data_;
            // Create - allocate new data
            this.data_ = new double[capacity];
            // This write lands at the new logical position, since the rebuilt array starts at
            // index 0; the later copies skip that slot and leave the value in place.
            this.data_[anIndex] = aValue;
            // Copy from old data contents
            int frontIndex = this.front_;
            int backIndex = 0;
            int i;
            // Inserting at the head leaves slot 0 for the new value, so copying of old data starts
            // at index 1.
            if (0 == anIndex)
            {
                backIndex++;
            }
            // For a middle insertion, the elements from front_ up to the insertion point are
            // copied first, and one slot is skipped for the new value.
            if ((this.front_ < insertPosition) && (anIndex < this.size_))
            {
                // Insertion position somewhere in the middle of the actual data (including new insertion point)
                i = insertPosition - frontIndex;
                System.arraycopy(oldData, frontIndex, this.data_, backIndex, i);
                frontIndex = insertPosition;
                backIndex += i + 1;
            }
            // A wrapped list (back_ < front_) is copied in two pieces: from front_ to the end of
            // the old array, then from index 0 up to back_.
            if (this.back_ < this.front_)
            {
                // Copy data up to the end of the old array
                i = oldData.length - frontIndex;
                System.arraycopy(oldData, frontIndex, this.data_, backIndex, i);
                frontIndex = 0;
                backIndex += i;

                // The insertion point lies in the wrapped part, so the elements before it are
                // copied and one slot is left free for the value.
                if (insertPosition <= this.back_)
                {
                    // Copy data before insertion point
                    if (0 != insertPosition)
                    {
                        i = insertPosition - frontIndex;
                        System.arraycopy(oldData, frontIndex, this.data_, backIndex, i);
                        frontIndex = insertPosition;
                        backIndex += i;
                    }
                    backIndex++;
                }
            }
            // Copy last part of old data till end
            i = this.back_ - frontIndex + 1;
            System.arraycopy(oldData, frontIndex, this.data_, backIndex, i);
            // After the rebuild the data runs from 0 to size_, because size_ is still the count
            // before this insertion.
            this.front_ = 0;
            this.back_ = this.size_;
            this.size_++;
        }
        else
        {
            // Array is big enough; no need to allocate new data
            final int insertPosition = convertIndex(anIndex);
            // anIndex == size_ is an append: no element shifts, and the value goes into the slot
            // after back_.
            if (anIndex < this.size_)
            {
                final int arrayIndex;
                final int delta;
                final int last = this.data_.length - 1;
                // There are some data against which insertion is to be performed
                if (this.back_ == last)
                {
                    // End of data is physically at the end of allocated array of data
                    this.data_[0] = this.data_[last]; // Move last position to start of array
                    if (insertPosition != last)
                    {
                        // Insertion point is somewhere in the middle
                        arrayIndex = last - insertPosition;
                        System.arraycopy(this.data_, insertPosition, this.data_, insertPosition + 1, arrayIndex);
                    }
                }
                else if ((this.back_ < this.front_) && (this.front_ <= insertPosition))
                {
                    // End of data has gone to array beginning but insertion point has not
                    delta = (this.back_ + 1);
                    System.arraycopy(this.data_, 0, this.data_, 1, delta);
                    this.data_[0] = this.data_[last];
                    if (insertPosition != last)
                    {
                        // Insertion point is somewhere in the middle
                        arrayIndex = last - insertPosition;
                        System.arraycopy(this.data_, insertPosition, this.data_, insertPosition + 1, arrayIndex);
                    }
                }
                else
                {
                    // End of data and insertion point rest on one side: start or end
                    arrayIndex = this.back_ - insertPosition + 1;
                    // The insertion point and back_ are on the same contiguous run, so the
                    // elements from the insertion point through back_ shift right by one. The
                    // spare capacity guarantees room for back_ + 1 in this case.
                    System.arraycopy(this.data_, insertPosition, this.data_, (insertPosition + 1), arrayIndex);
                }
            }
            this.data_[insertPosition] = aValue;
            // back_ advances modulo the capacity, which puts it at index 0 when it was on the last
            // slot.
            this.back_ = moveForward(this.back_);
            this.size_++;
        }
        return true;
    }

    /** Clears the list for re-usability */
    public void clear()
    {
        reset();
    }

    /**
     * Retrieves data according to index. Index <code>0</code> translates to head of list.
     *
     * @param anIndex position of data (relative to head of list)
     * @return data at the index position
     * @see #rangeCheck(int)
     */
    public double get(int anIndex)
    {
        rangeCheck(anIndex);

        // This maps the logical index to a physical slot with one wrap. For example, with capacity
        // 8, front_ 6 and index 3, the element is at slot 1.
        final int position = this.front_ + anIndex;
        return
                (position < this.data_.length)
                        ? this.data_[position]
                        : this.data_[anIndex - (this.data_.length - this.front_)];
    }

    /**
     * Tells if list is empty.
     *
     * @return true in case <code>size()</code> is <code>0</code>
     */
    public boolean isEmpty()
    {
        return (0 == this.size_);
    }

    /**
     * Removes and retrieves data from an index. Head of list translates to <code>0</code> index.
     *
     * @param anIndex index where to remove from
     * @return value that was just removed from the list
     * @see #rangeCheck(int)
     */
    public double remove(int anIndex)
    {
        rangeCheck(anIndex);

        final int location = convertIndex(anIndex);
        double data = this.data_[location];
        // Removing from the nearer end minimizes shifting. Indexes up to floor(size/2) shift the
        // head part forward, and larger ones shift the tail part back.
        double arMidPoint = Math.floor(this.size_ / 2.0);

        if (anIndex <= (int) arMidPoint)
        {
            // The element lies in the wrapped part at the array start. Closing the gap takes three
            // steps: shift 0..location-1 right, carry the last slot into 0, then shift the front_
            // run right.
            if (this.back_ < this.front_ && location <= this.back_)
            {
                // Location lies in the wrapped part at the beginning of the array; shift the elements before it,
                // then move the last array element to the beginning and shift the head part
                if (0 != location)
                {
                    System.arraycopy(this.data_, 0, this.data_, 1, location);
                }
                this.data_[0] = this.data_[this.data_.length - 1];
                if (this.front_ < this.data_.length - 1)
                {
                    System.arraycopy(this.data_, this.front_, this.data_, (this.front_ + 1),
                            (this.data_.length - 1 - this.front_));
                }
            }
            else
            {
                // Shift all elements between head and current location forward by one
                if (this.front_ != location)
                {
                    int length = location - this.front_;
                    System.arraycopy(this.data_, this.front_, this.data_, (this.front_ + 1), length);
                }
            }
            // Removing the last element resets the indices instead of advancing front_, so an
            // empty list always has front_ == back_ == 0.
            if (1 < this.size_)
            {
                this.front_ = moveForward(this.front_);
                this.size_--;
            }
            else
            {
                reset();
            }
        }
        else
        {
            // The element lies before the wrap, so the gap is closed leftward: slot 0 wraps to the
            // last slot, then the wrapped part shifts left.
            if (this.back_ < this.front_ && this.front_ <= location)
            {
                // Location lies before the wrap; shift the rest of that part back, then move the first array
                // element to the end and shift the wrapped part
                if (((this.data_.length - 1) != location))
                {
                    System.arraycopy(this.data_, (location + 1), this.data_, location, (this.data_.length - 1 - location));
                }
                this.data_[this.data_.length - 1] = this.data_[0];
                if (0 < this.back_)
                {
                    // Need to copy to beginning
                    System.arraycopy(this.data_, 1, this.data_, 0, this.back_);
                }
            }
            else
            {
                // Shift all elements between current location and tail backward by one
                if (this.back_ != location)
                {
                    // Trimming on tail
                    System.arraycopy(this.data_, (location + 1), this.data_, location, (this.back_ - location));
                }
            }
            // On this path back_ retreats, and moveBackward wraps from 0 to the last slot.
            if (1 < this.size_)
            {
                this.back_ = moveBackward(this.back_);
                this.size_--;
            }
            else
            {
                reset();
            }
        }

        return data;
    }

    /**
     * Replaces content of position with given value.
     *
     * @param anIndex position of replacement (indexation as usual by head)
     * @param aData   data value to replace entry with
     * @return value which was replaced
     */
    public double set(int anIndex, double aData)
    {
        rangeCheck(anIndex);

        final int location = convertIndex(anIndex);
        final double replaced = this.data_[location];
        this.data_[location] = aData;
        return replaced;
    }

    /**
     * Tells how many elements there is in list.
     *
     * @return element count
     */
    public int size()
    {
        // This is the logical element count, not the capacity; capacity is data_.length.
        return this.size_;
    }

    /**
     * Stores to the new buffer the list data.
     *
     * @return array of numbers, one-to-one with elements of the list
     */
    public double[] toArray()
    {
        return toArray(null);
    }

    public double[] toArray(double ret[])
    {
        // With an empty list the given array comes back unchanged, which may be null.
        if (0 < this.size_)
        {
            // A passed array that is large enough is reused and filled from index 0, and any slots
            // past size() keep their old contents.
            if (ret == null || ret.length < this.size_)
            {
                ret = new double[this.size_];
            }
            copyData(this.data_, ret);
        }
        return ret;
    }

    /**
     * Prints the elements of the list in a formatted String object. Very useful for debugging, and checking validity of
     * the user through <code>add()</code>, <code>remove()</code>, and <code>clear()</code> methods.
     *
     * @return String representation of the list contents.
     */
    @Override
    public String toString()
    {
        final StringBuilder result = new StringBuilder();
        result.append("size=").append(this.size_);
        result.append("; front=").append(this.front_);
        result.append("; back=").append(this.back_);
        result.append("; capacity=").append(this.data_.length);
        if (0 < this.size_)
        {
            result.append("; ");
            // The loop follows the physical slots from front_ with wrap-around. Each entry prints
            // as [logical](physical)=value.
            for (int i = 0, idx = this.front_; i < this.size_; i++)
            {
                if (idx != this.front_)
                {
                    result.append(',');
                }
                result.append('[').append(i).append("](").append(idx).append(")=").append(this.data_[idx]);
                idx = moveForward(idx);
            }
        }
        return result.toString();
    }

    /**
     * Copies the original <code>CircularNumericList</code> to the newly allocated memory.
     *
     * @return clone of instance that invokes this method.
     */
    @Override
    public Object clone()
    {
        try
        {
            // super.clone() copies the fields shallowly. data_ is duplicated so the copies do not
            // share storage, while growPolicy_ is still shared.
            CircularNumericList copy = (CircularNumericList) super.clone();
            copy.data_ = new double[this.data_.length];
            System.arraycopy(this.data_, 0, copy.data_, 0, this.data_.length);
            return copy;
        }
        catch (CloneNotSupportedException e)
        { // this shouldn't happen, since we are Cloneable
            throw new InternalError();
        }
    }

    /**
     * Ensures that capacity is no less when needed. Reallocates data if necessary.
     *
     * @param capacity minimal capacity
     * @return <tt>true</tt> in case there are no problem, and <tt>false</tt> where the grow policy failed
     *         with a {@link GrowException}
     * @see #setGrowthPolicy(IGrowPolicy)
     */
    public boolean ensureCapacity(int capacity)
    {
        // The array grows only when it is too small. It never shrinks.
        if (this.data_.length < capacity)
        {
            int newCapacity;
            // Need to grow array
            if (null != this.growPolicy_)
            {
                try
                {
                    newCapacity = this.growPolicy_.growSize(this.data_.length, capacity);
                }
                catch (GrowException e)
                {
                    GlobalSystem.getLogFacility().error().write(e);
                    return false;
                }
            }
            else
            {
                // If no policy was specified, set to size + 50% + 1
                newCapacity = (this.data_.length * 3 / 2) + 1;
                if (newCapacity < capacity)
                {
                    newCapacity = capacity;
                }
            }

            // Reallocate data
            final double[] oldData = this.data_;
            data_ = new double[newCapacity];
            // copyData unwraps the contents into the new array starting at 0, so afterwards the
            // list is contiguous and front_ is 0.
            if (0 < this.size_)
            {
                // Copy only if something is stored in old data
                copyData(oldData, this.data_);
                this.back_ = this.size_ - 1;
            }
            else
            {
                this.back_ = 0;
            }
            this.front_ = 0;
        }

        return true;
    }

    /**
     * Does the actual copying from one array to another. This encompasses the circular aspect of this class.
     *
     * @param src - source array
     * @param dst - destination array, filled from index 0
     */
    protected void copyData(final double[] src, final double[] dst)
    {
        int frontIndex = this.front_;
        int backIndex = 0;
        int copyLength = this.size_;
        // A wrapped layout copies from front_ to the end of src first. The rest, starting at index
        // 0, fills in after it.
        if (this.back_ < this.front_)
        {
            final int firstLength = src.length - this.front_;
            System.arraycopy(src, frontIndex, dst, backIndex, firstLength);
            frontIndex = 0;
            backIndex = firstLength;
            copyLength = this.size_ - firstLength;
        }
        // This copy uses size_ and front_ from this instance, so src must have the same layout as
        // data_.
        System.arraycopy(src, frontIndex, dst, backIndex, copyLength);
    }

    /**
     * Range check for array access via index converted
     *
     * @param anIndex the index to check for containment
     */
    protected void rangeCheck(int anIndex)
    {
        if (anIndex < 0 || this.size_ <= anIndex)
        {
            throw new IndexOutOfBoundsException("Index of " + anIndex + " is invalid; size=" + this.size_);
        }
    }

    /** Resets data then to the clean state */
    protected void reset()
    {
        this.size_ = 0;
        this.back_ = 0;
        this.front_ = 0;
    }

    /**
     * Conversion of logical index to the real place index of data_
     *
     * @param anIndex index from whose position we take data
     * @return actual (converted and corrected) index of data_ element
     */
    protected int convertIndex(int anIndex)
    {
        // This is the same wrap rule as in get(). It assumes 0 <= anIndex <= size_, which callers
        // check beforehand.
        final int location = ((this.front_ + anIndex < this.data_.length) ? this.front_ + anIndex : anIndex - (this.data_.length - this.front_));
        return (location);
    }

    /**
     * Forward movement of the the list
     *
     * @param arg - integer to be incremented or cycled
     */
    protected int moveForward(int arg)
    {
        // The index wraps to 0 past the last slot, so indices stay in [0, data_.length).
        return (arg + 1) % this.data_.length;
    }

    /**
     * Backward movement of the the list
     *
     * @param arg - integer to be decremented or cycled
     */
    protected int moveBackward(int arg)
    {
        return (0 == arg) ? (this.data_.length - 1) : (arg - 1);
    }
}
