/*
 * FAST field type for byte vectors with a fixed codec. The dictionary, message and delta factories
 * each return a new ByteVectorValue, and the type reports itself as neither long nor double.
 */
package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.value.ByteVectorValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

/**
 * Package-private, so instances can be created only inside this package.
 */
final class ByteVectorType
  extends SimpleType
{
  private static final long serialVersionUID = 1L;
  
  ByteVectorType()
  {
    super("BYTE_VECTOR", TypeCodec.BYTE_VECTOR);
  }
  
  public final IPrimitiveValue createDictionaryValue()
  {
    return new ByteVectorValue();
  }
  
  public final IPrimitiveValue createMessageValue()
  {
    return new ByteVectorValue();
  }
  
  public final IPrimitiveValue createDeltaValue()
  {
    return new ByteVectorValue();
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
