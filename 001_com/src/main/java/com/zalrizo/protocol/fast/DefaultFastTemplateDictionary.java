/*
 * Keeps FAST dictionary state per message. It maps each message identifier to an array of
 * IPrimitiveValue holders indexed by the field instruction's template index, and it creates the
 * array and each holder the first time they are asked for. The encoder and decoder getters and
 * clears all go through the same two private methods, so both sides work on one set of holders per
 * identifier.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.util.map.LongToObjectArrayMap;

/**
 * Associates {@link IPrimitiveValue} holders with a specific message identifier and the template index of a
 * {@link PrimitiveFieldInstruction}. Encoder and decoder share the same holders.
 */
public final class DefaultFastTemplateDictionary implements IFastTemplateDictionary
{
    /**
     * Holds one holder array per message identifier. Entries are added on first access and are
     * never removed by this class; clearing only resets the holders.
     */
    private final LongToObjectArrayMap<IPrimitiveValue[]> valueHolders = new LongToObjectArrayMap<>();
    
    private final FastMessageTemplate template;

    public DefaultFastTemplateDictionary( FastMessageTemplate template )
    {
        this.template = template;
    }
    
    @Override
    public final FastMessageTemplate getTemplate()
    {
	return this.template;
    }

	
    @Override
    public final IPrimitiveValue getEncoderValueHolder(IFastMessage message, PrimitiveFieldInstruction instruction)
    {
        return this.valueHolder(message, instruction);
    }

    @Override
    public final IPrimitiveValue getDecoderValueHolder(IFastMessage message, PrimitiveFieldInstruction instruction)
    {
        return this.valueHolder(message, instruction);
    }
    
    private final IPrimitiveValue valueHolder(IFastMessage message, PrimitiveFieldInstruction instruction)
    {
        // Only the message identifier selects the array, so two message objects with equal
        // identifiers read and write the same holders.
        long                      identifier   = message.getIdentifier();
        IPrimitiveValue[]         values       = this.valueHolders.get(identifier);
        if (null == values)
        {
            // The array length is the template's field count, so an instruction's template index
            // must be below that count or the array access below throws
            // ArrayIndexOutOfBoundsException.
            values = new IPrimitiveValue[this.template.getFieldCount()];
            valueHolders.put(identifier, values);
        }
        
        int           templateIndex = instruction.getTemplateIndex();
        IPrimitiveValue holder        = values[templateIndex];
        if (null == holder)
        {
            // The holder kind comes from the instruction's type, and it is made once per
            // identifier and index; later calls return the same object.
            values[templateIndex] = holder = instruction.getType().createDictionaryValue();
        }
        return holder;
    }

    @Override
    public final void encoderClear(IFastMessage message)
    {
        this.clearValues(message);
    }

    @Override
    public final void decoderClear(IFastMessage message)
    {
        this.clearValues(message);
    }

    private final void clearValues(IFastMessage message)
    {
        // An identifier with no holders yet is skipped. Otherwise each holder that exists is reset
        // in place, and slots that were never used stay null.
        IPrimitiveValue[] values = this.valueHolders.get(message.getIdentifier());
        if (null != values)
        {
            for (IPrimitiveValue value : values)
            {
                if (null != value)
                {
                    value.clear();
                }
            }
        }
    }
}
