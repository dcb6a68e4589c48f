/*
 * Static array helpers: minimum and maximum searches, bracketed text rendering of any array,
 * intersection of two object arrays, allocation that reuses shared empty arrays for size zero,
 * sub-array search in char arrays, and conversion of arrays or collections into lists, sorted or
 * not. The comparator-taking min and max and the one-argument sortedCopy forms fall back on the
 * shared defaultComparator, and every sortedCopy path ends in sortList.
 */
package com.zalrizo.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArrayUtilityFunctions {

	/**
	 * Each deprecated constant holds the same array object as its EmptyArrays counterpart.
	 */
	@Deprecated
	public final static boolean[] EMPTY_BOOLEAN_ARRAY = EmptyArrays.BOOLEAN_ARRAY;
	@Deprecated
	public final static byte[] EMPTY_BYTE_ARRAY = EmptyArrays.BYTE_ARRAY;
	@Deprecated
	public final static short[] EMPTY_SHORT_ARRAY = EmptyArrays.SHORT_ARRAY;
	@Deprecated
	public final static int[] EMPTY_INT_ARRAY = EmptyArrays.INT_ARRAY;
	@Deprecated
	public final static char[] EMPTY_CHAR_ARRAY = EmptyArrays.CHAR_ARRAY;
	@Deprecated
	public final static long[] EMPTY_LONG_ARRAY = EmptyArrays.LONG_ARRAY;
	@Deprecated
	public final static float[] EMPTY_FLOAT_ARRAY = EmptyArrays.FLOAT_ARRAY;
	@Deprecated
	public final static double[] EMPTY_DOUBLE_ARRAY = EmptyArrays.DOUBLE_ARRAY;
	@Deprecated
	public final static String[] EMPTY_STRING_ARRAY = EmptyArrays.STRING_ARRAY;
	@Deprecated
	public final static Object[] EMPTY_OBJECT_ARRAY = EmptyArrays.OBJECT_ARRAY;

	/**
	 * Keeps the first element and replaces it only on a strictly greater value, so ties return the
	 * earliest: for {3, 7, 7} it is the 7 at index 1. Null or empty input throws
	 * IllegalArgumentException instead of returning a value.
	 */
	public static <T extends Object & Comparable<? super T>> T max(T[] values) {
		if (values == null || values.length == 0)
			throw new IllegalArgumentException("values=" + values);
		T maxValue = values[0];
		for (int i = 1; i < values.length; i++) {
			if (values[i].compareTo(maxValue) > 0)
				maxValue = values[i];
		}
		return maxValue;
	}

	/**
	 * Same scan as max with a strict less-than, so the first of several equal minima wins.
	 */
	public static <T extends Object & Comparable<? super T>> T min(T[] values) {
		if (values == null || values.length == 0)
			throw new IllegalArgumentException("values=" + values);
		T minValue = values[0];
		for (int i = 1; i < values.length; i++) {
			if (values[i].compareTo(minValue) < 0)
				minValue = values[i];
		}
		return minValue;
	}
	public static int min(int[] values){
		if (values == null || values.length == 0)
			throw new IllegalArgumentException("values=" + values);
		int minValue = values[0];
		for (int i = 1; i < values.length; i++) {
			if (values[i] < minValue)
				minValue = values[i];
		}
		return minValue;
	}
	/**
	 * Raw shared comparator substituted when max or min receive a null comparator, and used by the
	 * one-argument sortedCopy forms.
	 */
	private static final Comparator defaultComparator = new DefaultComparator();

	public static <T> T max(T[] values, Comparator<? super T> comparator) {
		if (values == null || values.length == 0)
			throw new IllegalArgumentException("values=" + values);
		if (comparator == null)
			comparator = defaultComparator;
		T maxValue = values[0];
		for (int i = 1; i < values.length; i++) {
			if (comparator.compare(values[i], maxValue) > 0)
				maxValue = values[i];
		}
		return maxValue;
	}

	public static <T> T min(T[] values, Comparator<? super T> comparator) {
		if (values == null || values.length == 0)
			throw new IllegalArgumentException("values=" + values);
		if (comparator == null)
			comparator = defaultComparator;
		T minValue = values[0];
		for (int i = 1; i < values.length; i++) {
			if (comparator.compare(values[i], minValue) < 0)
				minValue = values[i];
		}
		return minValue;
	}

	public static String arrayToString(Object array) {
		return appendArray(array, new StringBuilder()).toString();
	}

	/**
	 * Reads elements reflectively so primitive arrays work too, boxing each and appending its
	 * string form: int[]{1, 2} gives "[1, 2]". Null or non-array input appends nothing, so
	 * arrayToString(null) returns an empty string.
	 */
	public static StringBuilder appendArray(Object array, StringBuilder sb) {
		if (array != null && array.getClass().isArray()) {
			sb.append('[');
			int n = Array.getLength(array);
			for (int i = 0; i < n; i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(Array.get(array, i));
			}
			sb.append(']');
		}

		return sb;
	}

	/**
	 * Keeps array1's order and duplicates, retaining each element that
	 * UtilityFunctions.indexOfInArray finds in array2. A null array1 yields null, and a null or
	 * empty array2 yields EmptyArrays.OBJECT_ARRAY without scanning.
	 */
	public static Object[] retainAll(Object[] array1, Object[] array2) {
		if (array1 == null)
			return null;

		if (array2 == null || array2.length == 0)
			return EmptyArrays.OBJECT_ARRAY;

		List result = new ArrayList(array2.length);
		for(Object v : array1)
			if (UtilityFunctions.indexOfInArray(v, array2) >= 0)
				result.add(v);
		return result.toArray(new Object[result.size()]);
	}

	/**
	 * Size zero returns the shared EmptyArrays instance rather than a new array; a negative size
	 * still throws NegativeArraySizeException.
	 */
	public static int[] intArray(int size) {
		return 0 == size ? EmptyArrays.INT_ARRAY : new int[size];
	}

	public static double[] doubleArray(int size) {
		return 0 == size ? EmptyArrays.DOUBLE_ARRAY : new double[size];
	}

	public static long[] longArray(int size) {
		return 0 == size ? EmptyArrays.LONG_ARRAY : new long[size];
	}

	public static String[] stringArray(int size) {
		return 0 == size ? EmptyArrays.STRING_ARRAY : new String[size];
	}
/**
	 * Работает как String.indexOf
	 * @param original Массив, в котором происходит поиск
	 * @param pattern Искомый массив
	 * @return Если pattern не найден в original, возвращает -1,
	 * в противном случае возвращает место, с которого pattern в original начинается
	 */
	public static int indexOf(char[] original, char[] pattern) {
		boolean found = false;
		int i = 0;
        int patternLength = pattern.length - 1;
        int originalLength = original.length - 1;
		for(; i <= originalLength && !found; ++i) {
            // After a full match the inner loop can only end through the caught
            // ArrayIndexOutOfBoundsException, when pattern[j] or original[i + j] runs past its
            // end; partial matches that overrun original end the same way.
            try {
                for(int j = 0; original[i + j] == pattern[j]; ++j)
                    if(j == patternLength)
                        found = true;
            } catch(ArrayIndexOutOfBoundsException e) { }
		}
		// The outer ++i runs once more before !found stops the loop, hence i - 1: for "xab" and
		// "ab", found is set at i = 1, i becomes 2, and 1 is returned.
		return found ? i - 1 : -1;
	}
	public static <T> List<T> sortedCopy( T[] col) {
		return sortedCopy( col, (IComparator)defaultComparator);
	}
	public static <T> List<T> sortedCopy( T[] col, IComparator<T> comp){	
		// The collection overload sorts a copy, so the array stays unchanged.
		return sortedCopy(Arrays.asList(col), comp);
	}
	public static <T> List<T> sortedCopy(Collection<T> col){
		return sortedCopy(col, (IComparator) defaultComparator);
	}
	public static <T> List<T> sortedCopy(Collection<T> col,IComparator<T> comp) {		
		return sortList(new ArrayList<T>(col), comp);
	}
	/**
	 * Sorts the list in place with the stable Collections.sort and returns it; its one caller
	 * hands it a new ArrayList copy.
	 */
	private static <T> List<T> sortList(List<T> col,IComparator<T> comp){
		Collections.sort(col,comp);
		return col;
	}
	
	/**
	 * Null or empty input returns the immutable Collections.emptyList(), while other input gets a
	 * new mutable ArrayList, so the result's mutability depends on the input length.
	 */
	public static <T> List<T> asList(T[] values){
		if (values == null || values.length == 0) {
			return (List<T>) Collections.emptyList();
		}

		ArrayList<T> list = new ArrayList<T>(values.length);
		for (T v : values) {
			list.add(v);
		}
		return list;
	}
	
	/**
	 * Autoboxes each int under the same empty-input rule.
	 */
	public static List<Integer> asList(int[] values){
		if (values == null || values.length == 0) {
			return Collections.emptyList();
		}

		ArrayList<Integer> list = new ArrayList<Integer>(values.length);
		for (int v : values) {
			list.add(v);
		}
		return list;
	}
	
	public static List<Long> asList(long[] values){
		if (values == null || values.length == 0) {
			return Collections.emptyList();
		}

		ArrayList<Long> list = new ArrayList<Long>(values.length);
		for (long v : values) {
			list.add(v);
		}
		return list;
	}
		
}
