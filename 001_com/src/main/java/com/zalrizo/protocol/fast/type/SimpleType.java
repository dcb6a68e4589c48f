/*
 * Base for types whose codec is fixed when the type is built.
 */
package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.operator.Operator;

public abstract class SimpleType
  extends Type
{
  private static final long serialVersionUID = 1L;
  private final TypeCodec codec;
  
  protected SimpleType(String name, TypeCodec codec)
  {
    super(name);
    this.codec = codec;
  }
  
  /**
   * Ignores the operator and always returns the stored codec, unless a subclass overrides this
   * method as StringType does.
   */
  public TypeCodec getCodec(Operator operator)
  {
    return this.codec;
  }
}
