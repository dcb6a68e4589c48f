/*
 * Signed integer field type using the integer codec. The dictionary, message and delta factories
 * each return a new NumericValue.
 */
package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.NumericValue;

final class SignedIntegerType
  extends IntegerType
{
  private static final long serialVersionUID = 1L;
  
  SignedIntegerType()
  {
    // The bounds cover the whole long range, from Long.MIN_VALUE up to Long.MAX_VALUE.
    super("SIGNED", Long.MIN_VALUE, 9223372036854775807L, TypeCodec.INTEGER);
  }
  
  public final IPrimitiveValue createDictionaryValue()
  {
    return new NumericValue();
  }
  
  public final IPrimitiveValue createMessageValue()
  {
    return new NumericValue();
  }
  
  public final IPrimitiveValue createDeltaValue()
  {
    return new NumericValue();
  }
}
