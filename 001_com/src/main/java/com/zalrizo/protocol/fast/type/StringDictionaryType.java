/*
 * String field type that uses the ASCII codec and gives each value role a different holder.
 * Dictionary slots get a StringDictionaryValue, message fields get a plain StringValue, and delta
 * values get a StringDictionaryEntryHolder.
 */
package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.StringDictionaryEntryHolder;
import com.zalrizo.protocol.fast.value.StringDictionaryValue;
import com.zalrizo.protocol.fast.value.StringValue;

final class StringDictionaryType
  extends SimpleType
{
  private static final long serialVersionUID = 1L;
  
  StringDictionaryType()
  {
    super("ASCII_DICTIONARY", TypeCodec.ASCII);
  }
  
  public final IPrimitiveValue createDictionaryValue()
  {
    return new StringDictionaryValue();
  }
  
  /**
   * Message values are plain strings, unlike the dictionary and delta values of this type.
   */
  public final IPrimitiveValue createMessageValue()
  {
    return new StringValue();
  }
  
  /**
   * Deltas use an entry holder instead of a StringDeltaValue as StringType does.
   */
  public final IPrimitiveValue createDeltaValue()
  {
    return new StringDictionaryEntryHolder();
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
