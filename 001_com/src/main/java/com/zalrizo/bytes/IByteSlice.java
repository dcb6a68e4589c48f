package com.zalrizo.bytes;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 字节切片的访问接口
 *
 * @see ByteSliceFactory
 */
public interface IByteSlice extends Cloneable, Comparable<IByteSlice> {

  /**
   * @return 数据长度
   */
  int getLength();

  /**
   * @return true如果没有设置字节
   */
  boolean isEmpty();

  /**
   * @return true如果有数据要复制
   */
  boolean hasData();

  /**
   * @see `copyDataTo`
   * @return byte in ` offset`
   */
  byte getByte(int offset);

  /**
   * @return 数据的修剪拷贝
   */
  @Nonnull
  public byte[] getCopyOfData();

  /**
   * 将数据复制到传入的数组中，超出数组长度的部分被截断
   *
   * @return 复制的字节数
   */
  public int copyDataTo(byte[] destArray);

  /**
   * 将最多 length 个字节复制到传入数组的 offset_dest 处，超出目标剩余空间的部分被截断
   *
   * @return 复制的字节数
   */
  public int copyDataTo(byte[] destArray, int offset_dest, int length);

  /**
   * 拷贝数据到发送缓冲区
   */
  void copyDataTo(final ByteBuffer sendBuffer);

  /**
   * 拷贝数据到发送缓冲区指定位置
   */
  public void copyDataTo(final ByteBuffer sendBuffer, int offset, int length);

  /**
   * @return strict ASCII
   */
  public String toAsciiString();

  /**
   * @param data 要比较的字符串
   * @return true 如果内容与该字符串的字节一致
   */
  boolean equalsToAsciiString(@Nullable final String data);

  /**
   * @return 数据的副本
   */
  public IByteSlice clone();

}
