package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;

/**
 * Represents dictionary of message template during last decoding session. The
 * purpose of this interface is allow template instructions to use dictionary
 * without any other dependency. Instruction just need to get value from current
 * dictionary and apply other logic
 *
 */
public interface IFastTemplateDictionary {

    /**
     * Returns current template
     * @return Instance of {@link FastMessageTemplate}
     */
    public FastMessageTemplate getTemplate();

    /**
     * Returns value holder for encoder
     * @see #decoderClear(IFastMessage)
     * @see #getDecoderValueHolder(IFastMessage, PrimitiveFieldInstruction)
     * @param message Current message
     * @param instruction
     * @return Instance of {@link IPrimitiveValue} representing value
     * stored for the given message in given instruction
     */
    public IPrimitiveValue getEncoderValueHolder(
        IFastMessage message,
        PrimitiveFieldInstruction instruction);

    /**
     * Returns value holder for decoder
     * @see #encoderClear(IFastMessage)
     * @see #getEncoderValueHolder(IFastMessage, PrimitiveFieldInstruction)
     * @param message Current message
     * @param instruction
     * @return Instance of {@link IPrimitiveValue} representing value
     * stored for the given message in given instruction
     */
    public IPrimitiveValue getDecoderValueHolder(
        IFastMessage message,
        PrimitiveFieldInstruction instruction);

    /**
     * Clears the current encoder dictionary
     */
    public void encoderClear(IFastMessage message);

    /**
     * Clears the current decoder dictionary
     */
    void decoderClear(IFastMessage message);
}
