/*
 * FAST field type for string arrays. The name and codec are passed in, so each instance pairs its
 * own name with its own codec. The dictionary, message and delta factories each return a new
 * StringArrayValue.
 */
package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.StringArrayValue;

/**
 * The constructor is package-private, so instances are built inside this package.
 */
final class StringArrayType
  extends SimpleType
{
  private static final long serialVersionUID = 1L;
  
  StringArrayType(String name, TypeCodec codec)
  {
    super(name, codec);
  }
  
  public final IPrimitiveValue createDictionaryValue()
  {
    return new StringArrayValue();
  }
  
  public final IPrimitiveValue createMessageValue()
  {
    return new StringArrayValue();
  }
  
  public final IPrimitiveValue createDeltaValue()
  {
    return new StringArrayValue();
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
