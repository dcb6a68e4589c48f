/*
 * Common contract for primitive field holders: copy from another holder or from a message tag,
 * write into a message for a field instruction, compare with a message field, parse a string, and
 * hold a null state.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;

/**
 * Basic interface of primitive field value
 */
public interface IPrimitiveValue {

    void copyValueFrom(IPrimitiveValue source);

    void copyValueFrom(final IFastMessage message, final int tag);

    void putValueToMessage(final PrimitiveFieldInstruction field, IFastMessage message);

    boolean equals(IFastMessage message, int tag);

    public String toString();

    public void set(String value);

    public boolean isNull();

    public void setToNull();

    public void clear();

}
