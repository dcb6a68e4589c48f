/*
 * Turns int and long keys into fixed-length paths of digits, most significant first, and turns
 * paths back into keys. It also steps paths up or down in odometer order and compares them. Each
 * digit comes from sizePower_ bits of the key, and every path of an instance has
 * lastDimensionIndex_ + 1 digits.
 */
package com.zalrizo.util.map;

public abstract class ArrayMapBase {
  final ArrayMapDimensionSize dimensionSize_;
  final int lastDimensionIndex_;
  final Object[] firstDimension_;

  volatile int size_ = 0;
  volatile int modCount_ = 0;

  final int[] firstEntryPath_;
  final int[] lastEntryPath_;
  volatile int currentModCount_ = 0;

  // current entry of the fast iterator
  final int[] currentEntryPath_;

  // current entry for get operation
  final int[] currentEntryPathForGetting_;

  ArrayMapBase(ArrayMapDimensionSize dimensionSize, int minimumCapacity) {
    dimensionSize_ = dimensionSize;

    // For example, a minimumCapacity of 32 with a sizePower_ of 8 gives 4, so every path holds 5
    // digits.
    lastDimensionIndex_ = (minimumCapacity / dimensionSize_.sizePower_);

    firstDimension_ = createDimension(dimensionSize_);

    // createPath reads lastDimensionIndex_, so that field must be assigned before any path is
    // created here.
    firstEntryPath_ = createPath(this);
    lastEntryPath_ = createPath(this);

    currentEntryPath_ = createPath(this);
    currentEntryPathForGetting_ = createPath(this);
  }

  static int[] createPath(ArrayMapBase instance) {
    return new int[instance.lastDimensionIndex_ + 1];
  }

  static void longKeyToPath(ArrayMapBase instance, long key, int path[]) {
    long k = key;
    ArrayMapDimensionSize dimensionSize = instance.dimensionSize_;
    int mask = dimensionSize.mask_;
    int sizePower = dimensionSize.sizePower_;
    for (int i = instance.lastDimensionIndex_; i >= 0; i--) {
      // The last digit takes the lowest bits, and the unsigned shift keeps a negative key from
      // filling the high digits with sign bits.
      path[i] = ((int) (k & 0xffffffffL)) & mask;
      k = k >>> sizePower;
    }
  }

  static void intKeyToPath(ArrayMapBase instance, int key, int path[]) {
    int k = key;
    ArrayMapDimensionSize dimensionSize = instance.dimensionSize_;
    int mask = dimensionSize.mask_;
    int power = dimensionSize.sizePower_;
    for (int i = instance.lastDimensionIndex_; i >= 0; i--) {
      path[i] = k & mask;
      k = k >>> power;
    }
  }

  static long pathToLongKey(ArrayMapBase instance, int[] path) {
    int power = instance.dimensionSize_.sizePower_;
    long retKey = 0;
    for (int i : path) {
      // This undoes longKeyToPath only while every digit fits within power bits; a larger digit
      // would overlap its neighbour.
      retKey = (retKey << power) | i;
    }
    return retKey;
  }

  static int pathToIntKey(ArrayMapBase instance, int[] path) {
    int power = instance.dimensionSize_.sizePower_;
    int retKey = 0;
    for (int i : path) {
      retKey = (retKey << power) | i;
    }
    return retKey;
  }

  /**
   * Adds one to the last digit with carry: with a dimension size of 4, {0,3} becomes {1,0}. When
   * every digit is already at its maximum, all are reset to 0 and false is returned.
   */
  static boolean incrementPath(int[] path, int arrayDimensionSize) {
    final int maxValueForEntry = arrayDimensionSize - 1;
    for (int i = path.length - 1; i >= 0; i--) {
      if (path[i] < maxValueForEntry) {
        path[i]++;
        return true;
      }
      // Reset value for the given dimension
      path[i] = 0;
    }
    return false;
  }

  /**
   * Subtracts one with borrow: with size 4, {1,0} becomes {0,3}. From all zeros the later digits
   * become 3, the first stays 0, and false is returned.
   */
  static boolean decrementPath(int[] path, int arrayDimensionSize) {
    final int maxValueForEntry = arrayDimensionSize - 1;
    for (int i = path.length - 1; i >= 0; i--) {
      if (path[i] > 0) {
        path[i]--;
        return true;
      } else if (i != 0) {
        // Set the value to the max value for non-zero dimensions
        path[i] = maxValueForEntry;
      }
    }
    return false;
  }

  /**
   * Returns the difference of the first differing pair of digits; l2 must be at least as long as
   * l1.
   */
  static int comparePaths(int[] l1, int[] l2) {
    for (int i = 0, size = l1.length; i < size; i++) {
      int i1 = l1[i];
      int i2 = l2[i];
      if (i1 != i2) {
        return i1 - i2;
      }
    }
    return 0;
  }

  static Object[] createDimension(ArrayMapDimensionSize arrayDimensionSize) {
    return new Object[arrayDimensionSize.size_];
  }
}
