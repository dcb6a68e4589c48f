/*
 * String field holding a delta paired with an index, with separate null and empty states besides a
 * set value.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.api.IFastMessage;

public interface IStringDeltaValue extends IPrimitiveValue {

    public boolean isEmpty();
    
    public void setToEmpty();

    public int getIndex();

    public String getDelta();

    public String getValueFromMessage(final IFastMessage message, final int tag);

    void set(final int index, final String value);

}
