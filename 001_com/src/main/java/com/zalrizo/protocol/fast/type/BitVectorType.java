/*
 * FAST field type for bit vectors that uses one fixed codec. Each value factory returns a new
 * BitVectorValue around a new BitVector, and the type reports itself as neither long nor double.
 */
package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.util.BitVector;
import com.zalrizo.protocol.fast.value.BitVectorValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

final class BitVectorType
  extends SimpleType
{
  private static final long serialVersionUID = 1L;
  
  BitVectorType()
  {
    super("BIT_VECTOR", TypeCodec.BIT_VECTOR);
  }
  
  public final IPrimitiveValue createDictionaryValue()
  {
    // Each call builds its own BitVector, so dictionary, message and delta values never share one
    // instance.
    return new BitVectorValue(new BitVector());
  }
  
  public final IPrimitiveValue createMessageValue()
  {
    return new BitVectorValue(new BitVector());
  }
  
  public final IPrimitiveValue createDeltaValue()
  {
    return new BitVectorValue(new BitVector());
  }
  
  public final boolean isLong()
  {
    return false;
  }
  
  public final boolean isDouble()
  {
    return false;
  }
}
