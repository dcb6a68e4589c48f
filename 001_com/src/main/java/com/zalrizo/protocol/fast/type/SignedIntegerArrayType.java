/*
 * FAST field type for signed integer arrays using the integer-array codec. The dictionary, message
 * and delta factories each return a new NumericArrayValue.
 */
package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.NumericArrayValue;

/**
 * Extends SimpleType, not IntegerType, so it has no bounds and isLong answers false.
 */
final class SignedIntegerArrayType
  extends SimpleType
{
  private static final long serialVersionUID = 1L;
  
  SignedIntegerArrayType()
  {
    super("SIGNED_ARRAY", TypeCodec.INTEGER_ARRAY);
  }
  
  public final IPrimitiveValue createDictionaryValue()
  {
    return new NumericArrayValue();
  }
  
  public final IPrimitiveValue createMessageValue()
  {
    return new NumericArrayValue();
  }
  
  public final IPrimitiveValue createDeltaValue()
  {
    return new NumericArrayValue();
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
