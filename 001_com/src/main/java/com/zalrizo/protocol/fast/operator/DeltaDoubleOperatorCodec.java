package com.zalrizo.protocol.fast.operator;

import com.zalrizo.protocol.fast.type.Type;

/**
 * Implements the FAST Delta operator for doubles.
 * 
 * @see Type#DOUBLE
 *
 */
public final class DeltaDoubleOperatorCodec extends DeltaNumericOperatorCodec
{
  /**
   * Public, unlike the integer variant, so it can be built outside this package.
   */
  public DeltaDoubleOperatorCodec()
  {
    super(Operator.DELTA, new Type[] { Type.DOUBLE });
  }

  private static final long serialVersionUID = 1L;
}
