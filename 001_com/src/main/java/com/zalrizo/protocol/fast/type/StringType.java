/*
 * String field type whose name and codec are passed in. It uses StringValue for dictionary and
 * message values and StringDeltaValue for deltas, and it changes codec when the field operator is
 * DELTA.
 */
package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.operator.Operator;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.StringDeltaValue;
import com.zalrizo.protocol.fast.value.StringValue;

final class StringType
  extends SimpleType
{
  private static final long serialVersionUID = 1L;
  
  StringType(String name, TypeCodec codec)
  {
    super(name, codec);
  }
  
  public final IPrimitiveValue createDictionaryValue()
  {
    return new StringValue();
  }
  
  public final IPrimitiveValue createMessageValue()
  {
    return new StringValue();
  }
  
  public final IPrimitiveValue createDeltaValue()
  {
    // The delta holder differs from the message value, so delta decoding works on its own value
    // type.
    return new StringDeltaValue();
  }
  
  public final TypeCodec getCodec(Operator operator)
  {
    // Example: with Operator.DELTA the result is STRING_DELTA, while any other operator gets the
    // codec passed to the constructor.
    return operator == Operator.DELTA ? TypeCodec.STRING_DELTA : super.getCodec(operator);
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
