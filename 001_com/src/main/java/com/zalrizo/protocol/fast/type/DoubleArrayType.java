/*
 * FAST field type for double arrays with a fixed codec. The dictionary, message and delta
 * factories each return a new DoubleArrayValue.
 */
package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.value.DoubleArrayValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

final class DoubleArrayType
  extends SimpleType
{
  private static final long serialVersionUID = 1L;
  
  DoubleArrayType()
  {
    super("DOUBLE_ARRAY", TypeCodec.DOUBLE_ARRAY);
  }
  
  public final IPrimitiveValue createDictionaryValue()
  {
    return new DoubleArrayValue();
  }
  
  public final IPrimitiveValue createMessageValue()
  {
    return new DoubleArrayValue();
  }
  
  public final IPrimitiveValue createDeltaValue()
  {
    return new DoubleArrayValue();
  }
  
  public final boolean isLong()
  {
    return false;
  }
  
  /**
   * Answers false even though the elements are doubles; the array type is not treated as a scalar
   * double.
   */
  public final boolean isDouble()
  {
    return false;
  }
}
