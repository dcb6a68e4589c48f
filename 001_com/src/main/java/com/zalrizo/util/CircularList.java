package com.zalrizo.util;

import com.zalrizo.util.growpolicy.FixedSizeGrowPolicy;
import com.zalrizo.util.growpolicy.GeometricGrowPolicy;
import com.zalrizo.util.growpolicy.GrowException;
import com.zalrizo.util.growpolicy.IGrowPolicy;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * <p>Data structure that provides a FIFO capability where the ends are joined to create a circle.  Particularly for
 * handling byte arrays, this is useful for in place manipulation of array elements while know how many bytes to process after
 * having done so.  The byte array is used as a buffer that can be copied to another repository when needed.</p>
 * <p>Adding and removing from the ends is an expense of O(1).</p>
 */
public class CircularList<T> implements Cloneable {
	final private IGrowPolicy growPolicy;

	public static <T> CircularList<T> createFixedSizeCircularList(int capacity) {
		return new CircularList<T>(capacity, new FixedSizeGrowPolicy());
	}

	public static <T> CircularList<T> createGrowingCircularList(int capacity) {
		return new CircularList<T>(capacity, new GeometricGrowPolicy(2));
	}

	/**
	 * <p>Constructor which initializes the array with the given capacity.</p>
	 *
	 * @throws IllegalArgumentException When the capacity is less than 1.
	 */
	public CircularList(int capacity, IGrowPolicy growPolicy) {
		if (capacity < 1) {
			throw new IllegalArgumentException(capacity + " is invalid; capacity must be > 0");
		}

		// Backing array is Object[]; the cast to T[] is unchecked, so toArray(null) builds an
		// Object[].
		data_  = (T[]) new Object[capacity];
		this.growPolicy = growPolicy;
		clear();  // puts back_ to start of array
	}

	/**
	 * <p>Exposes how large our buffer has grown to.</p>
	 *
	 * @return The capacity of the backing array.
	 */
	public int getCapacity() {
		return data_.length;
	}

	/**
	 * <p>Adds an element to the end of the data structure.</p>
	 *
	 * @param element The element to store.
	 * @return <code>false</code> if the grow policy refuses to grow the buffer; <code>true</code> otherwise.
	 */
	public boolean add(T element) {
		if (data_.length < (size_ + 1)) { // buffer needs to grow
			int growSize;
			try {
				// The policy may refuse by throwing GrowException; add then returns false and the
				// list stays unchanged.
				growSize = growPolicy.growSize(data_.length, size_ + 1);
			} catch (GrowException e) {
				return false;
			}
			T[] old = data_;
			data_ = (T[])new Object[growSize];
			// copyElements unrolls a wrapped list to start at 0, so front_ and back_ are reset to
			// match.
			copyElements(old, data_);
			front_ = 0;
			back_ = size_;
		} // if

		data_[back_] = element;

		// back_ wraps to 0 at the end; when full, back_ equals front_.
		if (++back_ == data_.length) {
			back_ = 0;
		}

		size_ += 1;
		return true;
	}

	public void clear() {
		front_ = 0;
		back_ = 0;
		size_ = 0;
		Arrays.fill(data_, null);
	}

	/**
	 * <p>Returns the element at the <code>index</code> position without changing the data structure.</p>
	 *
	 * @param index The offset position of the element to obtain.
	 * @return The value at the indexed position.
	 * @throws IndexOutOfBoundsException if index is invalid
	 */
	public T get(int index) {
		rangeCheck(index);
		return data_[toPhysicalIndex(index)];
	}

	/**
	 * <p>Determines whether or not there are any elements in the data structure.</p>
	 *
	 * @return <code>true</code> if there are no elements in the data structure; <code>false</code> if there is at least one element.
	 */
	public boolean isEmpty() {
		return (0 == size_);
	}

	/**
	 * <p>Retrieves and removes the first element from the data structure.</p>
	 *
	 * @return The first element from the data structure; <code>null</code> if there is no basis for a valid return.
	 */
	public T pop() {
		if (size_ == 0) {
			return null;
		}

		T element = data_[front_];
		data_[front_] = null;  // clear reference to help gc

		front_ = nextFrontIndex(front_);
		size_ -= 1;

		return element;
	}

	/**
	 * <p>Sets the element at the <code>index</code> position with the <code>element</code> value.</p>
	 *
	 * @param index   The offset position of the element to manipulate.
	 * @param element The value to store at the indexed position.
	 * @throws IndexOutOfBoundsException if index is invalid
	 */
	public T set(int index, T element) {
		rangeCheck(index);

		int physicalIndex = toPhysicalIndex(index);

		T old = data_[physicalIndex];
		data_[physicalIndex] = element;
		return old;
	}

	/**
	 * <p>Obtains the number of elements in the data structure.</p>
	 *
	 * @return The number of items in the data structure.
	 */
	public int size() {
		return size_;
	}

	/**
	 * Create an array containing references to each element, or null if there aren't any.
	 */
	public Object[] toArray() {
		return toArray(null);
	}

	/**
	 * If the destination array is large enough for the size of the data structure then it is used directly.
	 * Otherwise, a new array of the correct size and data structure component type is allocated and filled with
	 * references to each element.
	 *
	 * @return the destination array is not null and is large enough for the full size of the buffer; otherwise a new array
	 *         or null if the collection was empty
	 */
	public T[] toArray(T[] destination) {
		if (0 < size_) {
			if (null == destination) {  // no destination given, so create new
				destination = (T[]) Array.newInstance(data_.getClass().getComponentType(), size_);

			} else if (destination.length < size_) {  // passed destination not large enough so create new
				destination = (T[]) Array.newInstance(destination.getClass().getComponentType(), size_);
			}

			// Elements are copied in logical order from index 0; extra slots in a larger
			// destination keep their old values.
			copyElements(data_, destination);
		}

		return destination;
	}

	/**
	 * Merely dumps the contents of the object.
	 */
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("size=").append(size_);
		stringBuilder.append("; front=").append(front_);
		stringBuilder.append("; back=").append(back_);
		stringBuilder.append("; capacity=").append(data_.length);

		if (0 < size_) {
			stringBuilder.append("; ");

			int currentDataIndex = front_;

			for (int currentBufferIndex = 0; currentBufferIndex < size_; currentBufferIndex += 1) {
				if (currentDataIndex != front_) {
					stringBuilder.append(',');
				}

				stringBuilder.append('[').append(currentBufferIndex).append("](").append(currentDataIndex).append(")=").append(data_[currentDataIndex]);
				currentDataIndex = nextFrontIndex(currentDataIndex);
			} // for

		} // if

		return stringBuilder.toString();
	}

	@Override
	public Object clone() {
		try {
			CircularList clone = (CircularList) super.clone();
			// deep copy
			clone.data_ = (T[]) Array.newInstance(data_.getClass().getComponentType(), data_.length);
			System.arraycopy(data_, 0, clone.data_, 0, data_.length);
			return clone;
		} catch (CloneNotSupportedException e) {
			// Assertion
			throw new InternalError();
		}
	}

	/**
	 * <p>Convenience method that copies the elements from the internal array to an external array.</p>
	 */
	private void copyElements(T[] source, T[] destination) {
		if (size_ == 0) {
			return; // nothing to get out
		}

		// With back_ equal to front_ and front_ 0 the full array is one run; any other full list
		// wraps and takes the second branch.
		if ((back_ > front_) || (front_ == 0)) {    // elements are contiguous, single copy from front_
			System.arraycopy(source, front_, destination, 0, size_);

		} else // elements wrap around the end of the array
		{
			// Two copies: from front_ to the array end, then from 0 up to back_. With capacity 5,
			// front_ 3 and size 4, slots 3 and 4 are copied, then slots 0 and 1.
			System.arraycopy(source, front_, destination, 0, source.length - front_);
			System.arraycopy(source, 0, destination, source.length - front_, back_);
		} // if-else

	}

	/**
	 * Checks that the index refers to an existing element.
	 *
	 * @throws IndexOutOfBoundsException if the index is negative or not less than the size.
	 */
	protected void rangeCheck(int index) {
		if ((index < 0) || (size_ <= index))
		{
			throw new IndexOutOfBoundsException("Index of " + index + " is invalid; size=" + size_);
		}
	}

	/**
	 * Return the physical index in data_ that corresponds to our logical index being sought.
	 *
	 * @param index the index to lookup.
	 */
	private int toPhysicalIndex(int index) {
		int physicalIndex = front_ + index;

		// A single subtraction is enough because index is below size_, so front_ + index is less
		// than twice the length.
		if (physicalIndex >= data_.length) {
			physicalIndex -= data_.length;
		}

		return physicalIndex;
	}

	/**
	 * <p>Small refactoring method that moves <i>index</i> ahead one element forward and rolls over to 0 when it reaches data_.length</p>
	 *
	 * @param index The element index to move forward one position. Must have a value in the range of 0 to data.length-1.
	 */
	private int nextFrontIndex(int index) {
		return (++index == data_.length) ? 0 : index;
	}

	/**
	 * <p>Small refactoring method that moves <i>index</i> ahead one element back and rolls over to data_.length - 1 when it
	 * reaches 0.</p>
	 *
	 * @param index The element index to move behind one position. Must have a value in the range of 0 to data.length-1.
	 */
	protected int moveBackward(int index) {
		return (index == 0) ? data_.length - 1 : --index;
	}

	public Collection<T> getElementsCopy() {
		Collection<T> result = new ArrayList<T>(size_);
		int p = front_;
		int count = size_;
		while (count > 0) {
			result.add(data_[p++]);
			if (p == data_.length) {
				p = 0;
			}
			--count;
		}
		return result;
	}

	protected T[] data_;      // generated storage array
	protected int front_;      // defines the current "first" element
	protected int back_;       // defines the position after the current "last" element
	protected int size_;       // tracks actual number of elements
}   // class CircularList
