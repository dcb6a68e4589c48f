/*
 * Builds int-array lookup tables between field tags and compact 1-based indexes, with 0 meaning
 * "absent" in every table. A primary table maps a tag to its index, a secondary table maps an
 * index to a 1-based position within a sub-list, and a reverse table maps an index back to its
 * tag. Several loops run without bounds checks and stop when the ArrayIndexOutOfBoundsException
 * thrown at the array's end is caught, so those catch blocks mark normal completion. Duplicates
 * are found by sorting and comparing neighbours, and the two uniteArrays overloads fold any number
 * of arrays through UtilityFunctions.uniteArrays.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Utility class with methods to create different indexes and other enhanced data structures for metadata objects.
 */

/*package*/final class ELTIndexingUtilityFunctions {
    private ELTIndexingUtilityFunctions() {}

    public static int[] createPrimaryIndexesList(final int[] tagsList) {
        // sort a copy of the tags; the last one is the max tag
        final int[] sortedTagsList = new int[tagsList.length];
        System.arraycopy(tagsList, 0, sortedTagsList, 0, sortedTagsList.length);
        Arrays.sort(sortedTagsList);

        int duplicationTag;
        // A nonzero return is the duplicated tag; the check runs on the sorted copy, while the
        // message lists the tags in their original order.
        if (0 != (duplicationTag = doesItHaveDuplication(sortedTagsList))) {
            throw new IllegalStateException("List of field tags should not contain duplications (tag '"+duplicationTag
                                            +"' is duplicated)."+ArrayUtilityFunctions.asList(UtilityFunctions.toStringArray(tagsList)));
        }
        // The table has one slot per tag value from 0 up to the largest tag; for example, tags
        // {5,2,9} give a table of length 10.
        final int[] indexesList = new int[sortedTagsList[sortedTagsList.length - 1] + 1];
        int currTag, currIndex;
        Arrays.fill(indexesList, 0);
        try {
            // Indexes start at 1 so that 0 can mean "no such tag". With {5,2,9}, slot 2 gets 1,
            // slot 5 gets 2, slot 9 gets 3, and every other slot stays 0; the loop ends when slot
            // 10 is reached.
            currIndex = 1;
            currTag   = sortedTagsList[0];
            while (true) {
                indexesList[currTag] = 0;
                if (Arrays.binarySearch(sortedTagsList, currTag) >= 0) {
                    indexesList[currTag] = currIndex++;
                }
                ++currTag;
            }
        } catch (final ArrayIndexOutOfBoundsException e) {
            /* end of array reached */
        }
        return indexesList;
    }

    public static int[] createSecondaryIndex(final int[] primaryList, final int[] primaryIndexes, final String comment) {
        int duplicationTag;
        if (0 != (duplicationTag = doesItHaveDuplicationWithClone(primaryList))) {
            throw new IllegalStateException("List of field tags should not contain duplications (tag '"+duplicationTag
                                            +"' is duplicated). "+comment
                                            +ArrayUtilityFunctions.asList(UtilityFunctions.toStringArray(primaryList)));
        }
        // Sized by the largest primary index, so any index can be used directly as a slot.
        final int[] secondaryIndexes = new int[getMaxIndex(primaryIndexes) + 1];
        Arrays.fill(secondaryIndexes, 0);

        // Maps each tag's primary index to its 1-based position in primaryList; with the primary
        // table above and primaryList {9,2}, slot 3 gets 1 and slot 1 gets 2.
        for (int i = 0, secIndex = 1; i < primaryList.length; i++, secIndex++) {
            secondaryIndexes[primaryIndexes[primaryList[i]]] = secIndex;
        }
        return secondaryIndexes;
    }

    public static int[] createSecondaryIndex(final int[] primaryList, final int[] primaryIndexes) {
        return createSecondaryIndex(primaryList, primaryIndexes, "");
    }

    /**
     * Inverts an index table, so each nonzero value v at slot s gives reverse[v] = s; for the
     * primary table above, slots 1, 2 and 3 get 2, 5 and 9.
     */
    public static int[] createReverseIndexesList(final int[] indexesList) {
        final int[] secondaryIndexes = new int[getMaxIndex(indexesList) + 1];
        int currTag, currSecondaryIndex;
        Arrays.fill(secondaryIndexes, 0);
        try {
            currSecondaryIndex = 0;
            while (true) {
                if (0 != (currTag = indexesList[currSecondaryIndex]))
                    secondaryIndexes[currTag] = currSecondaryIndex;
                ++currSecondaryIndex;
            }
        } catch (final ArrayIndexOutOfBoundsException e) {
            /* end of array reached */
        }
        return secondaryIndexes;
    }

    /**
     * Translates each tag to its index in the same order; a tag beyond the table, or one whose
     * index is 0, throws IllegalStateException.
     */
    public static int[] createIndexesListForTagsList(final int[] tagList, final int[] indexesList) {
        final int[] result = new int[tagList.length];
        int index;
        try {
            int j = 0;
            while (true) {
                if (tagList[j] < indexesList.length && 0 != (index = indexesList[tagList[j]])) {
                    result[j] = index;
                } else {
                    throw new IllegalStateException("Unknown tag: '"+tagList[j]+"'.");
                }
                ++j;
            }
        } catch (final ArrayIndexOutOfBoundsException e) {
            /* end of array reached */
        }
        return result;
    }

    /**
     * Scans from slot 1, skipping slot 0, and returns the largest value found; an array of length
     * 0 or 1 gives 0.
     */
    public static int getMaxIndex(final int[] indexesList) {
        int max = 0, value;
        try {
            int i = 1;
            while (true) {
                if (max < (value = indexesList[i])) {
                    max = value;
                }
                ++i;
            }
        } catch (final ArrayIndexOutOfBoundsException e) {
            /* end of array reached */
        }
        return max;
    }

    /**
     * Sorts a copy, so the caller's array keeps its order.
     */
    public static int doesItHaveDuplicationWithClone(final int[] tagsArray) {
        final int[] sortedTagsList = tagsArray.clone();
        Arrays.sort(sortedTagsList);
        return doesItHaveDuplication(sortedTagsList);
    }

    /**
     * Expects sorted input and compares each element with the next one; it returns the first value
     * that repeats, or 0 when it reaches the end (including on an empty array).
     */
    public static int doesItHaveDuplication(final int[] sortedTagsList) {
        int j = 0, k = 1;
        try {
            while (sortedTagsList[j] != sortedTagsList[k]) {
                ++j;
                ++k;
            }
            return sortedTagsList[j];
        } catch(final ArrayIndexOutOfBoundsException ex) {
            return 0;
        }
    }

    /**
     * Starts from an empty array and joins the inputs in order.
     */
    public static int[] uniteArrays(final int[][] co2UniteArrays) {
        int[] result = new int[0];
        for (int i = 0; i < co2UniteArrays.length; i++) {
            result = UtilityFunctions.uniteArrays(result, co2UniteArrays[i]);
        }
        return result;
    }

    /**
     * At least one input array is required, because the first array's component type sets the type
     * of the result array.
     */
    public static Object[] uniteArrays(final Object[][] co2UniteArrays) {
        Object[] result = (Object[])(Array.newInstance(co2UniteArrays[0].getClass().getComponentType(), 0));
        for (int i = 0; i < co2UniteArrays.length; i++) {
            result = UtilityFunctions.uniteArrays(result, co2UniteArrays[i]);
        }
        return result;
    }



}
