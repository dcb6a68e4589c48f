/*
 * FAST field type for single decimals with a fixed codec. The dictionary, message and delta
 * factories each return a new DecimalValue.
 */
package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.value.DecimalValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

final class DecimalType
  extends SimpleType
{
  private static final long serialVersionUID = 1L;
  
  DecimalType()
  {
    super("DECIMAL", TypeCodec.DECIMAL);
  }
  
  public final IPrimitiveValue createDictionaryValue()
  {
    return new DecimalValue();
  }
  
  public final IPrimitiveValue createMessageValue()
  {
    return new DecimalValue();
  }
  
  public final IPrimitiveValue createDeltaValue()
  {
    return new DecimalValue();
  }
  
  public final boolean isLong()
  {
    return false;
  }
  
  /**
   * Answers true, so decimals are grouped with doubles and not with longs wherever callers branch
   * on these flags.
   */
  public final boolean isDouble()
  {
    return true;
  }
}
