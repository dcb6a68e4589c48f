/*
 * Represents a range of a byte array as data_, offset_ and length_, which wrapping and assigning
 * share rather than copy, so both slices see the same bytes. New backing arrays come from
 * makeTrimmedCopy, getCopyOfData, clone, and assign from a CharSequence when the current array
 * lacks room. Text is handled as one byte per char, keeping the low eight bits, both when building
 * a slice and when comparing it with a string. equals and hashCode depend only on the bytes in
 * range, and compareTo orders by signed byte, then by length.
 */
package com.zalrizo.bytes;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 字节数组的一段（数据、偏移量、长度），默认不复制底层数组
 */
public final class ByteSlice implements IByteSlice {

  /**
   * May be null for an empty slice; offset_ and length_ index into it, and offset_ + length_ is
   * expected not to exceed its length.
   */
  @Nullable
  byte[] data_;

  int offset_;

  int length_;

  /**
   * 内部使用
   */
  ByteSlice() {}

  /**
   * 用数组初始化
   */
  ByteSlice(@Nullable final byte[] data) {
    this(data, 0, data == null ? 0 : data.length);
  }

  /**
   * @param data 基础数据
   */
  ByteSlice(@Nullable final byte[] data, final int offset, final int length) {
    data_ = data;
    offset_ = offset;
    length_ = length;
  }

  /**
   * 用STRING初始化
   */
  ByteSlice(@Nullable final CharSequence data) {
    assign(data);
  }

  /**
   * 不复制 ` data`，直接共享其数据
   */
  public void assign(@Nonnull final IByteSlice data) {
    data_ = ((ByteSlice) data).data_;
    offset_ = ((ByteSlice) data).offset_;
    length_ = ((ByteSlice) data).length_;
  }

  /**
   * 不复制 ` data`，直接引用
   */
  public void assign(@Nonnull final byte[] data) {
    assign(data, 0, data.length);
  }

  /**
   * 不复制 ` data[offset..offset+length-1]`，直接引用
   */
  public void assign(@Nonnull final byte[] data, final int offset, final int length) {
    data_ = data;
    offset_ = offset;
    length_ = length;
  }

  /**
   * 按每个字符的低8位写入字节；空或 null 时清除
   *
   * @param data 要写入的字符序列
   */
  public void assign(@Nullable final CharSequence data) {
    if (data == null || data.length() == 0) {
      clear();
      return;
    }
    final int length = data.length();
    // The existing array is reused when it has room from offset_: a 10-byte array at offset 4
    // takes a 6-char string, but a 7-char string gets a new 7-byte array at offset 0. Reuse writes
    // into an array that other slices may share, and an empty slice always allocates because its
    // data_ may be null.
    if (isEmpty() || data_.length - offset_ < length) {
      data_ = new byte[length];
      offset_ = 0;
    }
    length_ = length;
    for (int i = 0; i < length; ++i) {
      // Masking keeps the low byte; for example, 0xE9 stays 0xE9 while 0x4E2D becomes 0x2D.
      data_[offset_ + i] = (byte) (data.charAt(i) & 0xFF);
    }
  }

  /**
   * 清除并重置，以释放分配的内存
   */
  public void clear() {
    data_ = null;
    offset_ = 0;
    length_ = 0;
  }

  /**
   * 将切片的修剪版本创建为新实例
   *
   * @return 仅保留最少内存的新实例
   */
  @Nonnull
  public ByteSlice makeTrimmedCopy() {
    if (length_ == 0) {
      // An empty slice gets no array at all, leaving data_ null.
      return new ByteSlice();
    }
    final byte[] destArray = new byte[length_];
    System.arraycopy(data_, offset_, destArray, 0, length_);
    return new ByteSlice(destArray);
  }

  /**
   * @return 切片长度
   */
  @Override
  public int getLength() {
    return length_;
  }

  /**
   * @return `true` 如果没有设置字节
   */
  @Override
  public boolean isEmpty() {
    return length_ < 1;
  }

  /**
   * @return `true` 如果有数据要复制
   */
  @Override
  public boolean hasData() {
    return length_ > 0;
  }

  /**
   * 获取特定字节的值
   *
   * @see `copyDataTo()`
   */
  @Override
  public byte getByte(final int offset) {
    // offset is relative to the slice start; for example, offset_ 4 and offset 1 read data_[5].
    return data_[offset_ + offset];
  }

  /**
   * @return 该类内部数组中的初始偏移量
   */
  public int getOffset() {
    return offset_;
  }

  /**
   * @return 内部数组本身（非副本）
   */
  public byte[] getUnderlyingData() {
    return data_;
  }

  /**
   * @return 内部数据的精简精确副本
   */
  @Override
  @Nonnull
  public byte[] getCopyOfData() {
    if (data_ == null) {
      return new byte[0];
    }
    return Arrays.copyOfRange(data_, offset_, offset_ + length_);
  }

  /**
   * 将数据复制到传入的数组中，超出数组长度的部分被截断
   *
   * @return 复制的字节数
   */
  @Override
  public int copyDataTo(final byte[] destArray) {
    // Treats possibly zero length data and destArray
    if (destArray == null || length_ < 1) {
      return 0;
    }
    // Copies the smaller of the destination length and length_; for example, 10 slice bytes into a
    // 4-byte array copies 4.
    final int copyLength = destArray.length < length_ ? destArray.length : length_;
    System.arraycopy(data_, offset_, destArray, 0, copyLength);
    return copyLength;
  }

  /**
   * 将最多 length 个字节复制到传入数组的 offset_dest 处，超出目标剩余空间的部分被截断
   *
   * @return 复制的字节数
   */
  @Override
  public int copyDataTo(final byte[] destArray, final int offset_dest, final int length) {
    // Treats possibly zero length data and destArray
    if (destArray == null || length_ < 1) {
      return 0;
    }
    final int destAvailableLength = destArray.length - offset_dest;
    final int copyLength = length < length_ ? length : length_;
    // Takes the smallest of length, length_ and the room after offset_dest; for example, dest 8,
    // offset_dest 5, length 6 and length_ 4 copy 3 bytes.
    final int realCopyLength = copyLength < destAvailableLength ? copyLength : destAvailableLength;
    System.arraycopy(data_, offset_, destArray, offset_dest, realCopyLength);
    return realCopyLength;
  }

  /**
   * 将此切片的数据写入缓冲区
   */
  @Override
  public void copyDataTo(final ByteBuffer sendBuffer) {
    if (length_ < 1) {
      return;
    }
    sendBuffer.put(data_, offset_, length_);
  }

  /**
   * 将此切片的一部分数据写入缓冲区
   */
  @Override
  public void copyDataTo(final ByteBuffer sendBuffer, final int offset, final int length) {
    // offset counts from the slice start, so the bytes from data_[offset_ + offset] onward are
    // put.
    sendBuffer.put(data_, offset_ + offset, length);
  }

  @Nonnull
  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder();
    buffer.append("[");
    for (int i = offset_, e = offset_ + length_; i < e; ++i) {
      // Prints each byte as an unsigned decimal, e.g. [1, 255].
      buffer.append(data_[i] & 0xFF);
      if (i + 1 < e) {
        buffer.append(", ");
      }
    }
    buffer.append("]");
    return buffer.toString();
  }

  @Override
  public boolean equals(@Nullable final Object object) {
    if (this == object) {
      return true;
    }
    if (object instanceof ByteSlice) {
      final ByteSlice other = (ByteSlice) object;
      // If for some reason the arrays are the same object at same offset,
      // then return early
      if (data_ == other.data_ && offset_ == other.offset_ && length_ == other.length_) {
        return true;
      }
      // Slices with different arrays or offsets still compare equal when the bytes in range match.
      if (length_ != other.length_) {
        return false;
      }
      for (int i = length_, offset_z = offset_, offset_t = other.offset_, j = 0; j < i;
          ++j) if (data_[offset_z + j] != other.data_[offset_t + j]) {
        return false;
      }
      return true;
    }
    return false;
  }

  public static int hashCode(final byte data[], final int fromIndex, final int length) {
    int result = 1;
    for (int i = fromIndex, e = fromIndex + length; i < e; i++) {
      // Same 31-based formula over signed bytes as Arrays.hashCode, reading only the range so
      // equal slices hash alike; for example, {1, 2} gives 31 * 32 + 2 = 994.
      result = 31 * result + data[i];
    }

    return result;
  }

  @Override
  public int hashCode() {
    return hashCode(data_, offset_, length_);
  }

  @Override
  public int compareTo(@Nonnull final IByteSlice obj) {
    final ByteSlice other = (ByteSlice) obj;
    if (data_ == other.data_ && offset_ == other.offset_ && length_ == other.length_) {
      return 0;
    }

    // Compare bytes over the common length
    final int len = length_ < other.length_ ? length_ : other.length_;
    for (int i = offset_, t_off = other.offset_, e = i + len, diff; i < e; ++i) {
      // Differences are of signed bytes, so 0x80 (-128) sorts before 0x01; when one slice is a
      // prefix of the other, the length difference puts the shorter first.
      diff = data_[i] - other.data_[t_off++];
      if (diff != 0) {
        return diff;
      }
    }
    return length_ - other.length_;
  }

  @Override
  @Nonnull
  public String toAsciiString() {
    if (data_ == null || length_ == 0) {
      return "";
    }
    return ByteUtils.createString(data_, offset_, length_);
  }

  @Override
  public boolean equalsToAsciiString(@Nullable String other) {
    if (other == null || other.isEmpty()) {
      // A null or empty string matches only an empty slice.
      if (data_ == null || length_ == 0) {
        return true;
      }
      return false;
    }
    if (other.length() != length_) {
      return false;
    }
    for (int i = 0; i < length_; ++i) {
      if (data_[offset_ + i] != (byte) (other.charAt(i) & 0xFF)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public ByteSlice clone() {
    try {
      final ByteSlice copy = (ByteSlice) super.clone();
      // super.clone copies the fields shallowly, so the array is replaced with a copy of just the
      // range and offset_ is reset to 0, while length_ carries over.
      copy.data_ = data_ == null ? null : Arrays.copyOfRange(data_, offset_, offset_ + length_);
      copy.offset_ = 0;
      return copy;
    } catch (Exception e) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    }
  }
}
