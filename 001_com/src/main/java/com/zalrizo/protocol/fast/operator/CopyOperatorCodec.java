/*
 * Copy operator codec for every field type. It encodes and decodes a field's value directly
 * through the streams, using the instruction's own value holder rather than the dictionary. It
 * clears that holder after each use so no value is left behind for the next field.
 */
package com.zalrizo.protocol.fast.operator;

import com.zalrizo.protocol.fast.IFastTemplateDictionary;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.diagnose.FastInputStream;
import com.zalrizo.protocol.fast.diagnose.FastOutputStream;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

import java.io.IOException;

/**
 * Implements the FAST Copy operator.
 *
 */
public final class CopyOperatorCodec extends OperatorCodec
{
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   */
  protected CopyOperatorCodec()
  {
    super(Operator.COPY, Type.ALL_TYPES);
  }

  public final int encode(final IFastMessage message,
                          final int fieldIndex,
                          final PrimitiveFieldInstruction fi,
                          final FastOutputStream out,
                          final IFastTemplateDictionary dictionary,
                          final boolean reset)
    throws IOException
  {
    final IPrimitiveValue holder = fi.getValueHolder();
    try
    {
      return out.encode(fi, message, fieldIndex, holder);
    }
    finally
    {
      // The clear runs in finally so the shared holder is emptied even when the stream throws an
      // IOException.
      holder.clear();
    }
  }

  public final void decode(final PrimitiveFieldInstruction fi, 
                           final IFastMessage message,
                           final IFastTemplateDictionary dictionary,
                           final FastInputStream in)
    throws IOException
  {
    // The stream returns a holder filled with the decoded value, which is written into the message
    // before the holder is cleared.
    final IPrimitiveValue fv = in.decode(fi);
    fv.putValueToMessage(fi, message);
    fv.clear();
  }
}
