/*
 * Delta operator codec for ASCII and Unicode strings, using the dictionary's string value as the
 * reference. On reset it stores the whole message string as the new reference and sends it in
 * full. Otherwise, when the message differs, it computes a prefix/suffix delta against the
 * reference, encodes it, then copies the message value into the dictionary. Decoding reads a delta
 * and has the input stream apply it to the decoder's reference. The instruction's delta holder is
 * shared scratch space and is cleared after every use.
 */
package com.zalrizo.protocol.fast.operator;

import com.zalrizo.protocol.fast.IFastTemplateDictionary;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.diagnose.FastInputStream;
import com.zalrizo.protocol.fast.diagnose.FastOutputStream;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.util.Util;
import com.zalrizo.protocol.fast.value.IStringDeltaValue;
import com.zalrizo.protocol.fast.value.IStringValue;

import java.io.IOException;

/**
 * Implements the FAST Delta operator for strings.
 *
 */
final class DeltaStringOperatorCodec extends OperatorCodec
{
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   */
  DeltaStringOperatorCodec()
  {
    super(Operator.DELTA, new Type[] {Type.ASCII, Type.UNICODE});
  }

  /**
   * @see com.zalrizo.protocol.fast.operator.OperatorCodec#encode
   * (com.zalrizo.protocol.fast.api.IFastMessage, int,
   * com.zalrizo.protocol.fast.PrimitiveFieldInstruction, com.zalrizo.protocol.fast.diagnose.FastOutputStream,
   * com.zalrizo.protocol.fast.IFastTemplateDictionary, boolean)
   */
  public final int encode(final IFastMessage message,
                          final int fieldIndex,
                          final PrimitiveFieldInstruction fi,
                          final FastOutputStream out,
                          final IFastTemplateDictionary dictionary,
                          final boolean reset)
    throws IOException
  {
    final IStringValue encoderValueHolder = (IStringValue)dictionary.getEncoderValueHolder(message, fi);

    if (reset)
    {
      final IStringDeltaValue delta = (IStringDeltaValue)fi.getDeltaValueHolder();

      try
      {
        final String sourceString = delta.getValueFromMessage(message, fieldIndex);

        // Encode the complete string.
        encoderValueHolder.set(sourceString);
        // A delta whose first part is 0, paired with the whole source string, carries the value in
        // full; the reference has already been replaced by that string.
        delta.set(0, sourceString);
        return out.encode(fi, message, fieldIndex, delta);
      }
      finally
      {
        // Runs even if encoding throws, so the shared delta holder never carries this field's
        // string into a later call.
        delta.clear();
      }
    }
    else
    {
      // check whether the value in the message equals the
      // reference value in the dictionary.
      if (!encoderValueHolder.equals(message, fieldIndex))
      {
        final IStringDeltaValue delta = (IStringDeltaValue)fi.getDeltaValueHolder();
        try
        {
          // determine the suffix and prefix to encode.
          Util.calculateDelta(encoderValueHolder, message, fieldIndex, delta);

          // Encoding happens before the dictionary copy below, so the stream still sees the old
          // reference the delta was computed against.
          final int result =
            out.encode(fi, encoderValueHolder, message, fieldIndex, delta);

          // copy outgoing value to dictionary.
          encoderValueHolder.copyValueFrom(message, fieldIndex);

          return result;
        }
        finally
        {
          delta.clear();
        }
      }
      // A message equal to the reference, such as both "ABC", writes nothing and leaves the
      // dictionary as it is.
      return 0;
    }
  }

  /**
   * @see com.zalrizo.protocol.fast.operator.OperatorCodec#decode
   * (com.zalrizo.protocol.fast.PrimitiveFieldInstruction, com.zalrizo.protocol.fast.api.IFastMessage,
   * com.zalrizo.protocol.fast.IFastTemplateDictionary, com.zalrizo.protocol.fast.diagnose.FastInputStream)
   */
  public final void decode(final PrimitiveFieldInstruction fi,
                           final IFastMessage message,
                           final IFastTemplateDictionary dictionary,
                           final FastInputStream in)
    throws IOException
  {
    final IStringValue targetValue = (IStringValue)dictionary.getDecoderValueHolder(message, fi);

    final IStringDeltaValue deltaValue =
      (IStringDeltaValue)fi.getTypeCodec().decode(in, fi.getDeltaValueHolder());

    try
    {
      in.applyDeltaToValue(fi, targetValue, deltaValue, message);
    }
    finally
    {
      // Clearing in finally empties the delta holder even when applying the delta fails.
      deltaValue.clear();
    }
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(final Object obj)
  {
    // Any two instances of this class compare equal; null and objects of other classes do not.
    return null != obj && obj.getClass() == this.getClass();
  }
}
