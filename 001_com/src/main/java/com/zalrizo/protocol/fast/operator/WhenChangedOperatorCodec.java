/*
 * Implements the when-changed field operator. Encoding writes a field only when it differs from
 * the dictionary's held value, or when a final write is forced. Decoding copies whatever the
 * stream yields straight into the message.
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

public final class WhenChangedOperatorCodec extends OperatorCodec
{
    private static final long serialVersionUID = 1L;

    public WhenChangedOperatorCodec()
    {
        super(Operator.WHEN_CHANGED, Type.WHEN_CHANGED_TYPES);
    }

    public final int encode(IFastMessage dmsg, int fieldIndex,
            PrimitiveFieldInstruction instruction, FastOutputStream output,
            IFastTemplateDictionary dictionary, boolean finalOut)
            throws IOException
    {
        IPrimitiveValue value = dictionary.getEncoderValueHolder(dmsg,
                instruction);
        if (finalOut)
        {
            // A final write skips the change check and writes the field through the stream's
            // regular encode path.
            return output.encode(instruction, dmsg, fieldIndex, value);
        }
        // Compares the held dictionary value with the message's field at fieldIndex; when they
        // match, nothing is written and 0 is returned.
        return !value.equals(dmsg, fieldIndex) ? output.encodeDictionaryValue(
                instruction, dmsg, fieldIndex, value) : 0;
    }

    public final void decode(PrimitiveFieldInstruction instruction,
            IFastMessage dmsg, IFastTemplateDictionary dictionary,
            FastInputStream input) throws IOException
    {
        IPrimitiveValue value = input.decode(instruction);
        value.putValueToMessage(instruction, dmsg);
        // The holder is cleared only after its value has been copied into the message.
        value.clear();
    }

}
