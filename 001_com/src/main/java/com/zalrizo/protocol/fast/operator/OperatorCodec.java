package com.zalrizo.protocol.fast.operator;

import com.zalrizo.protocol.fast.IFastTemplateDictionary;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.diagnose.FastInputStream;
import com.zalrizo.protocol.fast.diagnose.FastOutputStream;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.value.IFieldValue;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Applies a FAST operator to the fields of one or more types. Each codec registers itself under
 * its operator for every type it accepts; {@link #getCodec(Operator, Type)} finds it there.
 */
public abstract class OperatorCodec implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Codecs by operator and type; declared above the constants so that it exists when they
   * register.
   */
  private static final Map<String, OperatorCodec> codecsByKey = new HashMap<String, OperatorCodec>();

  public static final WhenChangedOperatorCodec WHEN_CHANGED = new WhenChangedOperatorCodec();
  public static final DictionaryOperatorCodec DICTIONARY = new DictionaryOperatorCodec();
  public static final DeltaIntegerOperatorCodec DELTA_INTEGER = new DeltaIntegerOperatorCodec();
  public static final DeltaDoubleOperatorCodec DELTA_DOUBLE = new DeltaDoubleOperatorCodec();
  public static final OperatorCodec DELTA_STRING = new DeltaStringOperatorCodec();
  public static final CopyOperatorCodec COPY_ALL = new CopyOperatorCodec();

  private final Operator operator;

  protected OperatorCodec(final Operator operator, final Type[] types)
  {
    this.operator = operator;
    for (final Type type : types)
    {
      // Each constant registers itself here as it is built; when two codecs register the same
      // operator and type, the later one replaces the earlier.
      codecsByKey.put(key(operator, type), this);
    }
  }

  private static String key(final Operator operator, final Type type)
  {
    // The two names joined by a slash make the key, so the map holds one entry per pair of
    // operator name and type name.
    return operator.getName() + '/' + type.getName();
  }

  /**
   * Returns the codec registered for the operator and the type; none throws
   * IllegalArgumentException.
   */
  public static OperatorCodec getCodec(final Operator operator, final Type type)
  {
    // Only operator and type pairs that some constructed codec listed can be found.
    final OperatorCodec codec = codecsByKey.get(key(operator, type));
    if (null == codec)
    {
      throw new IllegalArgumentException("The operator \"" + operator + "\" is not compatible with type \"" + type + "\"");
    }
    return codec;
  }

  public final Operator getOperator()
  {
    return operator;
  }

  /**
   * Encodes the field of the message at the given index.
   *
   * @return the number of bytes written; 0 leaves the field's presence map bit clear
   */
  public abstract int encode(IFastMessage message,
                             int fieldIndex,
                             PrimitiveFieldInstruction fi,
                             FastOutputStream out,
                             IFastTemplateDictionary dictionary,
                             boolean reset)
    throws IOException;

  /**
   * Decodes the field from the stream into the message.
   */
  public abstract void decode(PrimitiveFieldInstruction fi,
                              IFastMessage message,
                              IFastTemplateDictionary dictionary,
                              FastInputStream in)
    throws IOException;

  /**
   * Every field of a template has its bit in the presence map: the encoder sets it for each field
   * that wrote bytes and the decoder reads one for each field.
   */
  public boolean usesPresenceMapBit()
  {
    return true;
  }

  /**
   * The bit is set when the field has an encoding.
   */
  public boolean isPresenceMapBitSet(final byte[] encoding, final IFieldValue fieldValue)
  {
    // An empty encoding leaves the bit clear, which is what encode returning 0 signals.
    return 0 != encoding.length;
  }

  public String toString()
  {
    return operator.toString();
  }

  public boolean equals(final Object obj)
  {
    // Codecs compare by class alone, so any two instances of the same codec class are equal
    // whatever their operator; hashCode follows the class to match.
    return null != obj && obj.getClass() == getClass();
  }

  public int hashCode()
  {
    return getClass().hashCode();
  }
}
