/*
 * Builds iterators over int, long, double and object arrays, int ranges, boolean flag arrays,
 * long-keyed maps, enumerations and reflectively driven numeric iterators, and renders any of them
 * as text. Null or empty arrays passed to the typed factories give shared empty iterators whose
 * hasNext is false and whose next throws IllegalStateException. The array-backed iterators share
 * ArrayIterator's cursor, which runs from minIndex_ toward maxIndex_ and goes back to minIndex_ on
 * reset. createIterator picks an adapter by runtime type, and toString drains an iterator while
 * recursing into every element that isIteratable accepts.
 */
package com.zalrizo.util.iterator;

import com.zalrizo.util.IDoubleIterator;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.ILongIterator;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.ReflectionUtils;
import com.zalrizo.util.map.ILongToObjectMap;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class is used as a main factory for creation iterator on different
 * data types.
 *
 */
public class IteratorUtils
{
    /**
     * Shared singletons: they hold no state, reset does nothing and clone returns the same
     * instance, so one object serves every caller.
     */
    public static final Iterator EMPTY_ITERATOR = new EmptyIterator();
    public static final ISizedIterator EMPTY_SIZED_ITERATOR = new EmptySizedIterator();
    public static final IIntResettableSizedIterator EMPTY_INT_ITERATOR = new EmptyIntIterator();
    public static final ILongIterator EMPTY_LONG_ITERATOR = new EmptyLongIterator();
    public static final IDoubleIterator EMPTY_DOUBLE_ITERATOR = new EmptyDoubleIterator();
    
    /**
     * Package-private backing object for emptyIterable. EmptyIterable.readResolve returns it, so
     * deserialization does not leave a second instance in use.
     */
    static final Iterable<?> EMPTY_ITERABLE =
    	new EmptyIterable<Object>();

    /**
     * Its iterator yields no element, so the unchecked cast below never exposes a wrongly typed
     * value.
     */
    public static <T> Iterable<T> emptyIterable()
    {
		@SuppressWarnings("unchecked")					// typed wrapper to "universal" empty iterable EMPTY_ITERABLE object
		Iterable<T> it = (Iterable<T>) EMPTY_ITERABLE; 
		return it;
    }
    
    /**
     * The raw EMPTY_ITERATOR is reused for every T. Its next throws IllegalStateException.
     */
    @SuppressWarnings("unchecked")
	public static <T> Iterator<T> emptyIterator()
    {
        return EMPTY_ITERATOR;
    }

    @SuppressWarnings("unchecked")
    public static <T> ISizedIterator<T> emptySizedIterator()
    {
        return EMPTY_SIZED_ITERATOR;
    }

    /**
     * Null or zero-length input returns EMPTY_INT_ITERATOR. Otherwise IntIterator walks indices 0
     * to length-1 of the same array, so later writes to it show up in values not yet read.
     */
    public static IIntResettableSizedIterator createIntIterator(int[] data)
    {
        if ((data == null) ||
            (data.length == 0))
        {
            return EMPTY_INT_ITERATOR;
        }

        return new IntIterator(data);
    }

    /**
     * Yields the indices of the true entries, so {false, true, true, false} gives 1 then 2. The
     * declared result is not sized.
     */
    public static IIntResettableIterator createIntIterator(final boolean[] flags)
    {
        if ((flags == null) || (flags.length == 0))
        {
            return EMPTY_INT_ITERATOR;
        }

        return new IntFlagsIterator(flags);
    }

    /**
     * Both bounds are included, so (3, 5) yields 3, 4, 5 and (5, 5) yields 5 alone. A min greater
     * than max throws IllegalArgumentException from the ArrayIterator constructor.
     */
    public static IIntResettableSizedIterator createIntIterator(int min, int max)
    {
        return new IntRangeIterator(min, max);
    }

    /**
     * Uses the same null and empty handling as the int array factory, returning
     * EMPTY_LONG_ITERATOR.
     */
    public static ILongIterator createLongIterator(long[] data)
    {
        if ((data == null) ||
            (data.length == 0))
        {
            return EMPTY_LONG_ITERATOR;
        }

        return new LongIterator(data);
    }

    /**
     * Iterates all keys in given map.
     */
    public static ILongIterator createLongKeyIterator(final ILongToObjectMap<?> map)
    {
        if (map == null)
        {
            return EMPTY_LONG_ITERATOR;
        }

        // The anonymous iterator keeps only the current entry. next returns that entry's key after
        // fetching the following entry through map.getNextEntry, which receives no position, so
        // the walk relies on the map's own traversal state.
        return new ILongIterator()
        {
            // This is read when the iterator is created, so the walk starts at construction rather
            // than at the first hasNext.
            private ILongToObjectMap.Entry<?> entry = map.getFirstEntry();

            public boolean hasNext()
            {
                return (entry != null);
            }

            public long next()
            {
                final ILongToObjectMap.Entry entry_ = entry;
                entry = map.getNextEntry();
                return entry_.getKey();
            }
        };
    }

    public static IDoubleIterator createDoubleIterator(double[] data)
    {
        if ((data == null) ||
            (data.length == 0))
        {
            return EMPTY_DOUBLE_ITERATOR;
        }

        return new DoubleIterator(data);
    }

    /**
     * A null or empty array yields the shared empty iterator, cast to T.
     */
    public static <T> Iterator<T> createObjectIterator(T[] data)
    {
        if ((data == null) ||
            (data.length == 0))
        {
            return emptyIterator();
        }

        return new ObjectIterator<T>(data);
    }

    /**
     * This method supports the next iterator types:
     * <ul>
     *      <li><tt>java.util.Iterator</tt>
     *      <li><tt>java.util.Collection</tt>
     *      <li><tt>java.util.Enumeration</tt>
     *      <li>int, long and double iterators
     *      <li>array class is used as generic array and tries to iterate by cells
     * </ul>
     *
     * @param object iterator to iterate
     * @return not null iterator
     */
    public static Iterator<Object> createIterator(Object object)
    {
    	if (object == null) {
    		return emptyIterator();
    	}

        // Checks run in this order, so an object that is both an Iterator and a Collection, or
        // both an Iterator and a numeric iterator, is returned as the Iterator itself.
        if (object instanceof Iterator) {
            return (Iterator<Object>) object;
        }

        if (object instanceof Collection) {
            // Returns the collection's own iterator, so its remove behaves as the collection
            // defines.
            return ((Collection<Object>) object).iterator();
        }
        
        if (object instanceof java.util.Enumeration) {
        	// The adapter's remove comes from ConstIterator and throws
        	// UnsupportedOperationException.
        	return (new EnumerationIterator(((java.util.Enumeration) object)));
        }

        if ((object instanceof IIntIterator) ||
            (object instanceof ILongIterator) ||
            (object instanceof IDoubleIterator))
        {
            // Numeric iterators are driven by reflection, so each value comes back boxed; an
            // IIntIterator, for example, yields Integer objects.
            return new NumericIterator(object);
        }

        if (object.getClass().isArray()) {
            // A zero-length array of any component type returns EMPTY_ITERATOR. Other arrays are
            // read through java.lang.reflect.Array, which boxes primitive cells.
            if (Array.getLength(object) == 0) {
                return EMPTY_ITERATOR;
            }
            return new UniversalArrayIterator(object);
        }

        // Any object not matched above reaches this line. Array.getLength in the
        // UniversalArrayIterator constructor throws IllegalArgumentException for a non-array.
        return new UniversalArrayIterator(object);
    }

    /**
     * Java picks this overload at compile time when the argument is statically a String[]. Unlike
     * createObjectIterator, it builds a new ObjectIterator even for an empty array.
     */
    public static Iterator<String> createIterator(String[] object)
    {
        return new ObjectIterator<String>(object);
    }

    /**
     * Each iterator call on the returned ObjectIterable starts a new walk over the same array, so
     * it can be iterated many times.
     */
    public static <T> Iterable<T> createIterable(final T[] data)
    {
        if (data == null || data.length == 0)
        {
        	return emptyIterable();
        }

        return new ObjectIterable<T>(data);
    }

    /**
     * Mirrors the branches of createIterator except its last fallback, so toString only hands
     * createIterator values it can iterate. Null gives false.
     */
    public static boolean isIteratable(Object object)
    {
        return ((object instanceof Iterator)        ||
                (object instanceof Collection)      ||
                (object instanceof java.util.Enumeration)        ||
                (object instanceof IIntIterator)    ||
                (object instanceof ILongIterator)   ||
                (object instanceof IDoubleIterator) ||
                ((object != null) && (object.getClass().isArray())));
    }

    /**
     * Drains the given iterator, leaving it exhausted. An iterator over "a", new int[]{1, 2} and
     * null gives [a, [1, 2], null]. A null iterator gives [null].
     */
    public static String toString(Iterator<?> iterator)
    {
        final StringBuilder sb = new StringBuilder(1000);
        sb.append('[');

        if (iterator == null)
        {
            // The cast selects append(Object), which writes null. An uncast null would match
            // several append overloads and not compile.
            sb.append((Object) null);
        }
        else
        {
            // flag is true only before the first element, so separators go between elements and
            // never before the first one.
            boolean flag = true;
            while (iterator.hasNext())
            {
                if (!flag)
                {
                    sb.append(", ");
                }
                Object object = iterator.next();
                if (object == null)
                {
                    sb.append(object);
                }
                else if (isIteratable(object))
                {
                    // Nested iterables, arrays included, are rendered recursively in their own
                    // brackets.
                    sb.append(toString(createIterator(object)));
                }
                else
                {
                    sb.append(object);
                }
                flag = false;
            }
        }

        sb.append(']');

        return sb.toString();
    }

    /**
     * Non-iterable values, including null, are wrapped as a single item, so 42 gives [42] and null
     * gives [null].
     */
    public static String toString(Object array)
    {
        if (isIteratable(array))
        {
            return toString(createIterator(array));
        }
        else
        {
            final StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(array);
            sb.append(']');
            return sb.toString();
        }
    }

    //
    // Auxiliary classes
    //

    /**
     * Base for all iterator.
     */
    private static abstract class ConstIterator
        implements IIterator    {
        /**
         * This is final, so every iterator derived from ConstIterator rejects remove with
         * UnsupportedOperationException.
         */
        public final void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Base iterator for arrays (Object or numeric data).
     */
    private static abstract class ArrayIterator
        extends  ConstIterator
        implements IResettableAbstractIterator, ISizedAbstractIterator, Cloneable
    {
        /**
         * currIndex_ is the next index to hand out. The range is [minIndex_, maxIndex_), except in
         * IntRangeIterator, which includes maxIndex_.
         */
        protected int currIndex_;
        protected int minIndex_;
        protected int maxIndex_;

        protected ArrayIterator(int minIndex, int maxIndex)
        {
            // Equal bounds give an empty walk. A min above max is rejected before any field is
            // set.
            if (minIndex > maxIndex)
            {
                throw new IllegalArgumentException("Minimum value is greater than maximum. Min:" + minIndex + "; max:" + maxIndex);
            }

            minIndex_  = minIndex;
            maxIndex_  = maxIndex;
            currIndex_ = minIndex_;
        }

        public boolean hasNext()
        {
            return (currIndex_ < maxIndex_);
        }

        /**
         * This is final, so every array-backed iterator restarts at minIndex_. IntFlagsIterator
         * does not extend this class and keeps its own reset.
         */
        public final void reset()
        {
            currIndex_ = minIndex_;
        }

        /**
         * Counts maxIndex_ as excluded, like hasNext: a 3-element array reports 3.
         * IntRangeIterator overrides this to count its inclusive bound.
         */
        public int size()
        {
            return (maxIndex_ - minIndex_);
        }

        /**
         * Because this class implements Cloneable, Object.clone copies the fields. The copy gets
         * its own cursor at the same position but shares the backing array.
         */
        public Object clone()
        {
            try {
                return super.clone();
            } catch (CloneNotSupportedException ignore) {
                return null;
            }
        }
    }

    private static final class UniversalArrayIterator
        extends ArrayIterator
        implements Iterator<Object>
    {
        private final Object array;

        private UniversalArrayIterator(Object array)
        {
            super(0, Array.getLength(array));

            if ((array != null) && (!array.getClass().isArray()))
            {
                throw new IllegalArgumentException("Array is expected but received: '" + array + "'.");
            }

            this.array = array;
        }

        public Object next()
        {
            // Array.get boxes primitive cells, so an int[] yields Integer values. There is no
            // hasNext check, so reading past the end throws ArrayIndexOutOfBoundsException.
            return Array.get(array, currIndex_++);
        }
    }

    private static class IntIterator
        extends ArrayIterator
        implements IIntResettableSizedIterator
    {
        private int[] values;

        public IntIterator(int[] values)
        {
            super(0, values.length);
            this.values = values;
        }

        public int next()
        {
            // Uses the array in place: no copy is made and no bounds check is done beyond the
            // array access itself.
            return values[currIndex_++];
        }
    }

    private static class IntRangeIterator
        extends ArrayIterator
        implements IIntResettableSizedIterator
    {
        /**
         * min and max are the values produced, not array bounds, stored as minIndex_ and
         * maxIndex_.
         */
        public IntRangeIterator(int min, int max)
        {
            super(min, max);
        }

        @Override
        public boolean hasNext()
        {
            // The bound is inclusive, unlike in ArrayIterator. For 3..5 the walk stops once the
            // cursor reaches 6.
            return (currIndex_ <= maxIndex_);
        }

        /**
         * Counts the inclusive max: IntRangeIterator 3..5 reports 3.
         */
        @Override
        public int size()
        {
            return (maxIndex_ - minIndex_ + 1);
        }

        public int next()
        {
            // The cursor itself is the value, so 3..5 returns 3, 4, 5 in turn.
            return currIndex_++;
        }
    }

    /**
     * Prefetches the index of the next true flag into nextIndex. cursor is the last index examined
     * and starts at -1, so the first scan begins at 0.
     */
    private static class IntFlagsIterator
        extends ConstIterator
        implements IIntResettableIterator
    {
        private boolean[] flags;
        private int nextIndex;
        private boolean notStarted = true;
        private int cursor = -1;

        public IntFlagsIterator(boolean[] flags)
        {
            this.flags = flags;
        }

        public boolean hasNext()
        {
            if (notStarted)
            {
                // The first hasNext after construction or reset runs the initial scan. Later calls
                // reuse nextIndex until next moves it.
                nextIndex = findNextFlagIndex();
                notStarted = false;
            }

            // findNextFlagIndex returns flags.length when no true flag remains, and that value
            // acts as the end marker.
            return (nextIndex < flags.length);
        }

        /**
         * Clears the scan state, so the next hasNext or next call rescans from index 0.
         */
        public void reset()
        {
            notStarted = true;
            cursor = -1;
        }

        public int next()
        {
            if (!hasNext())
            {
                throw new NoSuchElementException();
            }

            final int res = nextIndex;
            nextIndex = findNextFlagIndex();

            return res;
        }

        /**
         * Steps past the last examined index, then scans forward. For {false, true, true} the
         * first call returns 1, the second 2, and the third 3, which equals flags.length and ends
         * the iteration.
         */
        private int findNextFlagIndex()
        {
            cursor++;
            while (cursor < flags.length)
            {
                if (flags[cursor])
                {
                    break;
                }
                cursor++;
            }
            return cursor;
        }

        public Object clone()
        {
            // This iterator throws UnsupportedOperationException instead of copying its scan
            // state.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Uses the same cursor scheme as IntIterator over a long array held by reference.
     */
    private static class LongIterator
        extends ArrayIterator
        implements ILongIterator
    {
        private long[] values;

        public LongIterator(long[] values)
        {
            super(0, values.length);
            this.values = values;
        }

        public long next()
        {
            return values[currIndex_++];
        }
    }

    /**
     * Uses the same cursor scheme as IntIterator over a double array held by reference.
     */
    private static class DoubleIterator
        extends ArrayIterator
        implements IDoubleIterator
    {
        private double[] values;

        public DoubleIterator(double[] values)
        {
            super(0, values.length);
            this.values = values;
        }

        public double next()
        {
            return values[currIndex_++];
        }
    }

    /**
     * Uses the same cursor scheme as IntIterator over an object array held by reference.
     */
    private final static class ObjectIterator<T>
        extends ArrayIterator
        implements Iterator<T>
    {
        private T[] values;

        public ObjectIterator(T[] values)
        {
            super(0, values.length);
            this.values = values;
        }

        public T next()
        {
            return values[currIndex_++];
        }
    }

    /**
     * Common base for the shared empty iterators: hasNext is always false and size is 0. The
     * subclasses add no fields, so one instance can serve all callers.
     */
    private abstract static class AbstractEmptyIterator
        extends ConstIterator
        implements IIterator, IResettableAbstractIterator, ISizedAbstractIterator
    {
        /**
         * The constructor is private, yet the nested subclasses inside IteratorUtils can still
         * call it.
         */
        private AbstractEmptyIterator()
        {
        }

        public final boolean hasNext()
        {
            return false;
        }

        /**
         * This method throws instead of returning. The RuntimeException return type only lets
         * callers write throw makeNoDataException(), so the compiler treats their next method as
         * ending there.
         */
        protected final RuntimeException makeNoDataException()
        {
            throw new IllegalStateException("Wrong call for empty iterator.");
        }

        public void reset()
        {
            // nothing
        }

        public int size()
        {
            return 0;
        }

        /**
         * Returning the same object is enough because there is no state to copy.
         */
        public Object clone()
        {
            return this;
        }
    }

    private static final class EmptyIterator
        extends AbstractEmptyIterator
        implements Iterator<Object>
    {
        public Object next()
        {
            throw makeNoDataException();
        }
    }

    private static final class EmptyIntIterator
        extends AbstractEmptyIterator
        implements IIntResettableSizedIterator
    {
        public int next()
        {
            throw makeNoDataException();
        }
    }

    private static final class EmptyLongIterator
        extends AbstractEmptyIterator
        implements ILongIterator
    {
        public long next()
        {
            throw makeNoDataException();
        }
    }

    private static final class EmptyDoubleIterator
        extends AbstractEmptyIterator
        implements IDoubleIterator
    {
        public double next()
        {
            throw makeNoDataException();
        }
    }

    /**
     * Adapts an Enumeration to Iterator. remove is inherited from ConstIterator and throws.
     */
    private static final class EnumerationIterator<T>
        extends ConstIterator
        implements Iterator<T>
    {
        private final java.util.Enumeration<T> enumeration;

        private EnumerationIterator(java.util.Enumeration<T> enumeration)
        {
            this.enumeration = enumeration;
        }
        public boolean hasNext()
        {
            return enumeration.hasMoreElements();
        }

        public T next()
        {
            return enumeration.nextElement();
        }
    }

    /**
     * Package-private, with a package-private constructor, so the EMPTY_SIZED_ITERATOR constant is
     * built from it.
     */
    static class EmptySizedIterator
        extends AbstractEmptyIterator
        implements ISizedIterator<Object>
    {
        EmptySizedIterator()
        {
        }

        public Object next()
        {
            // makeNoDataException throws IllegalStateException itself, so this return never
            // completes.
            return makeNoDataException();
        }
    }

    /**
     * Adapts IIntIterator, ILongIterator and IDoubleIterator to Iterator<Object> by calling their
     * hasNext and next through reflection.
     */
    private static final class NumericIterator
        extends ConstIterator
        implements Iterator<Object>
    {
        private static final String hasNextMethodName = "hasNext";
        private static final String nextMethodName = "next";
        private static final Class<?>[] noParamTypes = new Class<?>[0];
        private static final Object[] noArgs = new Object[0];

        private Object target;
        private Method hasNextMethod;
        private Method nextMethod;

        private NumericIterator(Object object)
        {
            try {
                this.target = object;
                // Both methods are looked up once here. Any lookup failure becomes
                // IllegalStateException, so a bad target fails at construction rather than on
                // first use.
                hasNextMethod = ReflectionUtils.getMethod(object.getClass(), hasNextMethodName, noParamTypes);
                nextMethod = ReflectionUtils.getMethod(object.getClass(), nextMethodName, noParamTypes);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }

        public boolean hasNext()
        {
            try {
                // Method.invoke boxes the primitive result, and the cast unboxes the boolean
                // returned by hasNext.
                return (Boolean) hasNextMethod.invoke(target, noArgs);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public Object next()
        {
            try {
                // The primitive from next comes back boxed, such as a long as a Long. Exceptions
                // thrown by the target arrive wrapped and are wrapped again in
                // IllegalStateException.
                return nextMethod.invoke(target, noArgs);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
    
	/**
	 * Public adapter whose iterator() returns itself. A for-each can therefore drain the
	 * enumeration only once, and a second loop sees no elements.
	 */
	public static class IterableEnumeration<E> extends ConstIterator implements Iterable<E>, Iterator<E>
	{
	    private java.util.Enumeration<E> enumeration;
	
	    public IterableEnumeration(java.util.Enumeration<E> enumeration)
	    {
	        this.enumeration = enumeration;
	    }

	    public Iterator<E> iterator() {
	    	return this;
	    }
	    
	    public boolean hasNext()
	    {
	        return enumeration.hasMoreElements();
	    }
	
	    public E next()
	    {
	        return enumeration.nextElement();
	    }
	}

    /**
     * Serializable empty Iterable: clone returns the same object, and readResolve replaces
     * deserialized copies with EMPTY_ITERABLE.
     */
    static final class EmptyIterable<T> implements Serializable, Cloneable, Iterable<T>
    {
    	private static final long	serialVersionUID	= 5147528756453511080L;

    	public Iterator<T> iterator() {
            return IteratorUtils.emptyIterator();
		}
    	

        public Object clone()
        {
            return this;
        }

        private Object readResolve()
        {
            return EMPTY_ITERABLE;
        }
    }

    
	/**
	 * Iterable over a fixed array kept by reference. Each iterator call starts a new walk, and
	 * createObjectIterator turns an empty array into the shared empty iterator.
	 */
	static final class ObjectIterable<T> implements Serializable, Cloneable, Iterable<T>
    {
    	private static final long	serialVersionUID	= -6757730513353875653L;
    	
        private final T[] elements;

        ObjectIterable(T[] elements)
        {
            this.elements = elements;
        }

        public Iterator<T> iterator() {
            return IteratorUtils.createObjectIterator(elements);
		}

        public Object clone()
        {
            return this;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        public int hashCode()
        {
        	// Content-based to match equals, so ObjectIterables over arrays with equal elements
        	// hash alike.
        	return Arrays.hashCode(elements);
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (!(obj instanceof ObjectIterable<?>))
            {
                return false;
            }
            @SuppressWarnings("rawtypes")
            ObjectIterable other = (ObjectIterable) obj;
            // Compares elements with equals one level deep, so distinct array objects with equal
            // contents count as equal.
            if (!Arrays.equals(elements, other.elements))
            {
                return false;
            }
            return true;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
            // deepToString prints nested arrays by content rather than by identity.
            return Arrays.deepToString(elements);
        }
    }
}
