/*
 * FAST field type for decimal arrays with a fixed codec. Each value factory returns a new
 * DecimalArrayValue.
 */
package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.value.DecimalArrayValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

final class DecimalArrayType
  extends SimpleType
{
  private static final long serialVersionUID = 1L;
  
  DecimalArrayType()
  {
    super("DECIMAL_ARRAY", TypeCodec.DECIMAL_ARRAY);
  }
  
  public final IPrimitiveValue createDictionaryValue()
  {
    return new DecimalArrayValue();
  }
  
  public final IPrimitiveValue createMessageValue()
  {
    return new DecimalArrayValue();
  }
  
  public final IPrimitiveValue createDeltaValue()
  {
    return new DecimalArrayValue();
  }
  
  public final boolean isLong()
  {
    return false;
  }
  
  /**
   * Array types answer false here even though their elements are decimals; only the scalar decimal
   * and double types answer true.
   */
  public final boolean isDouble()
  {
    return false;
  }
}
