/*
 * FAST field type for single double values with a fixed codec. The dictionary, message and delta
 * factories each return a new DoubleValue.
 */
package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.value.DoubleValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

final class DoubleType
  extends SimpleType
{
  private static final long serialVersionUID = 1L;
  
  DoubleType()
  {
    super("DOUBLE", TypeCodec.DOUBLE);
  }
  
  public final IPrimitiveValue createDictionaryValue()
  {
    return new DoubleValue();
  }
  
  public final IPrimitiveValue createMessageValue()
  {
    return new DoubleValue();
  }
  
  public final IPrimitiveValue createDeltaValue()
  {
    return new DoubleValue();
  }
  
  public final boolean isLong()
  {
    return false;
  }
  
  /**
   * Together with isLong returning false, this puts the type on the double path for callers that
   * check these flags.
   */
  public final boolean isDouble()
  {
    return true;
  }
}
