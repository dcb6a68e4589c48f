package com.zalrizo.util.array;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Encapsulates a circular array of double, where new values are added to
 * the array until it reaches the size of the array which point older values
 * are "popped off" as new values are added.
 */
public class CircularDoubleArray implements Cloneable, Iterable<Double> {

    /**
     * Creates a new full CircularDoubleArray instance of the given size, filled with a default value.
     *
     * @param arraySize array size
     * @param defaultValue default value
     */
    public CircularDoubleArray(int arraySize, double defaultValue) {
        // Starts full: size equals capacity and tail wraps to 0, so the next add overwrites the
        // oldest slot at head.
        this(arraySize);
        size = elements.length;
        tail = 0;
        Arrays.fill(elements, defaultValue);
    }

    /**
     * Creates a new empty CircularDoubleArray instance with the given capacity.
     * 
     * @param arraySize
     *            array size
     */
    public CircularDoubleArray(int arraySize) {
        if (arraySize <= 0) {
            throw new IllegalArgumentException(
                    "Array capacity must be greater than 0.");
        }
        elements = new double[arraySize];
        clear();
    }

    /**
     * Creates a new CircularDoubleArray instance from an existing array.
     * 
     * @param array
     *            existing array
     */
    public CircularDoubleArray(double[] array) {
        if (array == null) {
            throw new IllegalArgumentException("Source array cannot be null.");
        }
        if (array.length == 0) {
            throw new IllegalArgumentException(
                    "Source array size must be greater than 0.");
        }
        // The source is copied and the buffer starts full, with head and tail both at 0.
        elements = new double[array.length];
        size = elements.length;
        head = 0;
        tail = 0;
        System.arraycopy(array, 0, elements, 0, size);
    }

    /**
     * Adds a new value to the CircularDoubleArray. If the array is already full and
     * is requires a value to be added, the next time the value will be popped
     * off to make room for this new value.
     * 
     * @param value
     *            value to append
     * @return The value "popped off" to make room for the new value or Double#NaN
     *         if no room was needed to make room for the new value.
     */
    public double add(double value) {
        return addLast(value);
    }

    /**
     * Adds a value to the CircularDoubleArray. If the array is already full and
     * is requires a value to be added, the next time the value will be popped
     * off to make room for this new value.
     * 
     * @param value
     *            value to append
     * @return The value "popped off" to make room for the new value or Double#NaN
     *         if no room was needed to make room for the new value.
     */
    public double addLast(double value) {
        // Read before writing, because when full the tail and head point at the same slot and the
        // write would destroy the evicted value.
        double lastValue = elements[head];
        elements[tail] = value;
        // Full means tail == head, so head advances with tail and the oldest value is dropped.
        if (isFull()) {
            head++;
            head = head % elements.length;
        } else {
            // NaN marks "nothing evicted", which cannot be told apart from an evicted value that
            // was itself NaN.
            lastValue = Double.NaN;
            size++;
        }
        tail++;
        tail = tail % elements.length;
        return lastValue;
    }

    /**
     * Returns the element as index i.
     * 
     * @param index
     *            index >= 0 and index < size()
     * @returns element at index i
     */
    public double getAt(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Logical index counts from the oldest element; with capacity 4, head 3 and index 2 reads
        // slot (3 + 2) % 4 = 1.
        return elements[(head + index) % elements.length];
    }

    /**
     * Returns the first element in the CircularDoubleArray.
     * 
     * @return the first element in the array
     */
    public double getFirst() {
        if (size == 0) {
            throw new ArrayIndexOutOfBoundsException(0);
        }
        return elements[head];
    }

    /**
     * Returns the last element in the CircularDoubleArray.
     * 
     * @return the last element in the array
     */
    public double getLast() {
        if (size == 0) {
            throw new ArrayIndexOutOfBoundsException(0);
        }
        // Tail is the next write slot, so the newest value sits one before it, wrapping to the end
        // when tail is 0.
        return elements[tail == 0 ? elements.length - 1 : tail - 1];
    }

    /**
     * Returns the number of elements in the CircularDoubleArray.
     * 
     * @return the number of elements.
     */
    public int size() {
        return size;
    }

    /**
     * Returns true if the circular array is empty, false otherwise.
     * 
     * @return true if the circular array is empty, false otherwise.
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns true if the circular array is full, false otherwise.
     * 
     * @return true if the circular array is full, false otherwise.
     */
    public boolean isFull() {
        return size == elements.length;
    }

    /**
     * Clears the CircularDoubleArray (make size == 0).
     */
    public void clear() {
        // Only the indices are reset; old values stay in the array but are unreachable.
        tail = head = 0;
        size = 0;
    }

    /**
     * Returns a dense array representing the contents of this array in the
     * order added. In other words the first element of the array will be the
     * oldest value that was added to the array and the last element will
     * represent the value added most recently. This is equivalent to a call to getAt(i) for all i
     * between 0 and size() - 1.
     * 
     * @return the contents of this circular array as a dense array.
     */
    public double[] toArray() {
        double[] values = new double[size];
        for (int i = 0; i < values.length; i++) {
            values[i] = getAt(i);
        }
        return values;
    }

    public Iterator<Double> iterator() {
        return new CircularIterator();
    }

    /**
     * Fail-fast iterator: any add or clear after creation changes head, tail or size and makes
     * next() throw.
     */
    private class CircularIterator implements Iterator<Double> {
        private int expectedHead;
        private int expectedTail;
        private int expectedSize;
        private int index;

        CircularIterator() {
            expectedHead = head;
            expectedTail = tail;
            expectedSize = size;
            index = 0;
        }

        public boolean hasNext() {
            return index < expectedSize;
        }

        public Double next() {
            // The modification check runs before the end check, so a changed array throws even
            // when iteration is finished.
            if (expectedHead != head || expectedTail != tail
                    || expectedSize != size) {
                throw new ConcurrentModificationException();
            }
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            int currentIndex = (index + expectedHead) % elements.length;
            index++;
            return elements[currentIndex];
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Performs an explicit clone of this circular array.
     * 
     * @return a clone of this circular array.
     */
    public Object clone() {
        CircularDoubleArray cloned;
        try {
            cloned = (CircularDoubleArray) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
        // The element array is copied so the clone and the original do not share storage; the
        // index fields are copied by super.clone().
        cloned.elements = elements.clone();
        return cloned;
    }

    public String toString() {
        return Arrays.toString(toArray());
    }

    private double[] elements;
    private int head;
    private int tail;
    private int size;
}
