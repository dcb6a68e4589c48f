package com.zalrizo.bytes;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ByteSlice 的工厂方法
 */
public final class ByteSliceFactory {

  /**
   * 按字符串缓存的驻留字节切片
   */
  private static final ConcurrentHashMap<String, IByteSlice> internedSlices =
      new ConcurrentHashMap<String, IByteSlice>();

  /**
   * 静态类，不应实例化
   */
  private ByteSliceFactory() {}

  /**
   * @return 空切片
   */
  public static final ByteSlice newEmpty() {
    return new ByteSlice();
  }

  /**
   * @param data 包装数据
   * @return 引用该数组的切片（不复制）
   */
  @Nonnull
  public static final ByteSlice wrap(final byte[] data) {
    return new ByteSlice(data);
  }

  /**
   * @param data 包裹
   * @param offset 偏移量
   * @param length 长度
   * @return 引用该数组区段的切片（不复制）
   */
  @Nonnull
  public static final ByteSlice wrap(final byte[] data, final int offset, final int length) {
    return new ByteSlice(data, offset, length);
  }

  /**
   * 包装缓冲区的底层数组，从 arrayOffset 到数组末尾
   */
  @Nonnull
  public static final ByteSlice wrap(final ByteBuffer src) {
    // Position and limit are ignored; the slice runs from arrayOffset to the end of the array.
    // array() throws for buffers without an accessible array.
    return new ByteSlice(src.array(), src.arrayOffset(), src.array().length - src.arrayOffset());
  }

  /**
   * Shares the data of the original slice without copying
   */
  @Nonnull
  public static final ByteSlice wrap(final ByteSlice original) {
    return new ByteSlice(original.data_, original.offset_, original.length_);
  }

  @Nonnull
  public static final IByteSlice makeImmutableFromAsciiString(@Nullable final String content) {
    return new ByteSlice(content);
  }

  /**
   * Returns one cached slice per string, creating it on first use
   */
  @Nonnull
  public static final IByteSlice makeImmutableInternedFromAsciiString(
      @Nullable String content) {
    // null shares the cache entry for "".
    if (content == null) {
      content = "";
    }
    // Optimized version first checks not-locked/synchronized
    IByteSlice internee = internedSlices.get(content);
    if (internee == null) {
      // Checks again under the lock and creates the slice only if still missing
      synchronized (internedSlices) {
        internee = internedSlices.get(content);
        if (internee == null) {
          final IByteSlice newString = makeImmutableFromAsciiString(content);
          internedSlices.put(content, newString);
          internee = newString;
        }
      }
    }
    return internee;
  }

  /**
   * 单字节切片
   */
  @Nonnull
  public static final IByteSlice makeImmutableFromByte(byte content) {
    return new ByteSlice(new byte[] {content});
  }

  /**
   * 从 ASCII 字符串创建切片
   */
  @Nonnull
  public static final ByteSlice makeFromAsciiString(@Nullable final String content) {
    return new ByteSlice(content);
  }

  /**
   * Deep copy of toCopy, or fallback when toCopy is null
   */
  @Nonnull
  public static IByteSlice makeNpeSafeDeepCopy(
      @Nullable final IByteSlice toCopy, @Nonnull final IByteSlice fallback) {
    // clone copies the bytes, but fallback is returned as is, not copied.
    return toCopy == null ? fallback : toCopy.clone();
  }

  /**
   * length is a short, so at most 32767 bytes are copied. The result never shares data.
   */
  public static ByteSlice makeImmutableFromBytes(byte[] data, int offset, short length) {
    byte[] newData = new byte[length];
    System.arraycopy(data, offset, newData, 0, length);
    return new ByteSlice(newData, 0, length);
  }
}
