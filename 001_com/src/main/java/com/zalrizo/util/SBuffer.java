/*
 * A growable char buffer with StringBuilder-like operations that exposes its backing array
 * directly. Capacity grows to (old capacity + 1) * 2, or to the needed size if that is larger, and
 * only the first count chars are content. prepareToAppend lets a caller reserve space and then
 * write into it through setCharAt or getValue.
 */
package com.zalrizo.util;

public class SBuffer {

  private static final String NULL_STRING = "null";

  /**
   * Positions from count to the end of the array are spare capacity.
   */
  private char[] value;
  private int count;

  public SBuffer() { this(16); }

  public SBuffer(int capacity) {
    value = new char[capacity];
  }

  public int length() { return count; }

  public int capacity() { return value.length; }

  public void ensureCapacity(int minimumCapacity) {
    if (minimumCapacity > value.length)
      grow(minimumCapacity);
  }

  /**
   * Reserves len positions at the end, fills them with spaces and returns where they start.
   * Example: count 5, capacity 16 and len 3 give count 8 and return 5, with positions 5 to 7 set
   * to ' '.
   */
  public int prepareToAppend(int len) {
    int oldCount = count;
    count += len;
    if (count > value.length) {
      int newCapacity = (value.length + 1) * 2;
      if (count > newCapacity) {
        newCapacity = count;
      }
      char newValue[] = new char[newCapacity];
      System.arraycopy(value, 0, newValue, 0, oldCount);
      value = newValue;
    }
    for (int k = oldCount; k < count; k++)
      value[k] = ' ';
    return oldCount;
  }



  /**
   * Example: capacity 16 needing 20 grows to 34, while needing 50 grows to exactly 50. Only the
   * first count chars are copied.
   */
  private void grow(int minCapacity) {
  int newCapacity = (value.length + 1) * 2;
  if (minCapacity > newCapacity)
  newCapacity = minCapacity;
  char newValue[] = new char[newCapacity];
  System.arraycopy(value, 0, newValue, 0, count);
  value = newValue;
}

  /**
   * Shrinking only moves count. Growing past count keeps whatever chars the array already holds
   * there instead of clearing them.
   */
  public void setLength(int newLength) {
    if (newLength > value.length)
      grow(newLength);

    count = newLength;
  }

  public char charAt(int index) {
    return value[index];
  }

  public void getChars(int srcBegin, int srcEnd, char dst[], int dstBegin) {
        System.arraycopy(value, srcBegin, dst, dstBegin, srcEnd - srcBegin);
    }

    public void setCharAt(int index, char ch) {
        value[index] = ch;
    }

  public SBuffer append(char[] chars) {
    int length = chars.length;
    int newCount = count + length;
    if (newCount > value.length)
        grow(newCount);
    System.arraycopy(chars, 0, value, count, length);
    count = newCount;
    return this;
  }

  public SBuffer append(char[] chars, int offset, int len) {
    int newCount = count + len;
    if (newCount > value.length)
    grow(newCount);
    System.arraycopy(chars, offset, value, count, len);
    count = newCount;
    return this;
  }

  public SBuffer append(char ch) {
    int newCount = count + 1;
    if (newCount > value.length)
    grow(newCount);
    value[count++] = ch;
    return this;
  }

  public SBuffer append(String str) {
        // A null string is appended as the four characters "null".
        if (str == null) str = NULL_STRING;
    int length = str.length();
        int newCount = count + length;
        if (newCount > value.length)
            grow(newCount);
        str.getChars(0, length, value, count);
        count = newCount;
        return this;
    }

    /**
     * An end beyond count is clamped; a start below zero or after end throws. Example: "abcdef"
     * with delete(1,3) moves "def" to index 1, giving "adef".
     */
    public SBuffer delete(int start, int end) {
    if (start < 0)
    throw new StringIndexOutOfBoundsException(start);
    if (end > count)
    end = count;
    if (start > end)
     throw new StringIndexOutOfBoundsException();
    int len = end - start;
    if (len > 0) {
    System.arraycopy(value, start + len, value, start, count - end);
    count -= len;
}
    return this;
}



    public SBuffer deleteCharAt(int index) {
    if ((index < 0) || (index >= count) )
     throw new StringIndexOutOfBoundsException();
    System.arraycopy(value, index + 1, value, index, count - index - 1);
        count--;
    return this;
    }

  /**
   * The tail is shifted before the new text is copied in, so unmoved chars are not overwritten.
   * Example: "abcdef" with replace(1,3,"XYZ") gives newCount 6+3-2 = 7, moves "def" from index 3
   * to 4, then writes "XYZ" at 1, giving "aXYZdef".
   */
  public SBuffer replace(int start, int end, String str) {
  if (start < 0)
   throw new StringIndexOutOfBoundsException(start);
  if (end > count)
    end = count;
  if (start > end)
    throw new StringIndexOutOfBoundsException();
  int length = str.length();
  int newCount = count + length - (end - start);
    if (newCount > value.length)
      grow(newCount);
  System.arraycopy(value, end, value, start+length, count-end);
    str.getChars(0, length, value, start);
    count = newCount;
  return this;
}


  public String substring(int begin) { return substring(begin, count); }


  /**
   * Unlike delete and replace, an end beyond count throws instead of being clamped.
   */
  public String substring(int begin, int end) {
    if (begin < 0)
      throw new StringIndexOutOfBoundsException(begin);
    if (end > count)
      throw new StringIndexOutOfBoundsException(end);
    if (begin > end)
      throw new StringIndexOutOfBoundsException(end - begin);
    return new String(value, begin, end - begin);
  }







    /**
     * Both the target offset and the source slice are checked before anything moves. The tail is
     * then shifted right by len, and the slice is copied into the gap.
     */
    public SBuffer insert(int offset, char str[], int str_offset, int len) {
    if ((offset < 0) || (offset > count))
       throw new StringIndexOutOfBoundsException();
    if ((str_offset < 0) || (str_offset + len < 0) || (str_offset + len > str.length))
      throw new StringIndexOutOfBoundsException(str_offset);
  if (len < 0)
      throw new StringIndexOutOfBoundsException(len);
    int newCount = count + len;
    if (newCount > value.length)
      grow(newCount);
    System.arraycopy(value, offset, value, offset+len, count-offset);
    System.arraycopy(str, str_offset, value, offset, len);
    count = newCount;
    return this;
    }


    /**
     * String.valueOf turns a null object into "null".
     */
    public SBuffer insert(int offset, Object obj) {
    return insert(offset, String.valueOf(obj));
  }



  public SBuffer insert(int offset, String str) {
  if ((offset < 0) || (offset > count))
  throw new StringIndexOutOfBoundsException();
  // A null str becomes "null" here.
  if (str == null)
  str = String.valueOf(str);
  int length = str.length();
  int newCount = count + length;
  if (newCount > value.length)
  grow(newCount);
  System.arraycopy(value, offset, value, offset + length, count - offset);
  str.getChars(0, length, value, offset);
  count = newCount;
  return this;
  }

  public SBuffer insert(int offset, char[] str) {
  if ((offset < 0) || (offset > count))
  throw new StringIndexOutOfBoundsException();
  int length = str.length;
  int newCount = count + length;
  if (newCount > value.length)
  grow(newCount);
  System.arraycopy(value, offset, value, offset + length, count - offset);
  System.arraycopy(str, 0, value, offset, length);
  count = newCount;
  return this;
  }



  /**
   * The offset range is left to System.arraycopy, which throws IndexOutOfBoundsException for a
   * value below zero or beyond count.
   */
  public SBuffer insert(int offset, char c) {
  int newCount = count + 1;
  if (newCount > value.length)
  grow(newCount);
  System.arraycopy(value, offset, value, offset + 1, count - offset);
  value[offset] = c;
  count = newCount;
  return this;
  }

  public String toString() {
    return new String(value, 0, count);
  }

  /**
   * Returns the backing array itself, not a copy: writes go straight into the buffer, and the
   * array may be longer than length().
   */
  public char[] getValue() {
    return value;
  }
}
