/*
 * Base for integer field types: it keeps the minimum and maximum bounds given by the subclass, and
 * its final methods mark every subtype as long-valued, never double.
 */
package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;

public abstract class IntegerType
  extends SimpleType
{
  private static final long serialVersionUID = 1L;
  /**
   * These fields are protected and final, so subclasses can read them but never change them after
   * construction.
   */
  protected final long minValue_;
  protected final long maxValue_;
  
  protected IntegerType(String name, long minValue, long maxValue, TypeCodec codec)
  {
    super(name, codec);
    this.minValue_ = minValue;
    this.maxValue_ = maxValue;
  }
  
  public final boolean isLong()
  {
    return true;
  }
  
  public final boolean isDouble()
  {
    return false;
  }
}
