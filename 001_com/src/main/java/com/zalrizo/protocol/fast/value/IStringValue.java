/*
 * String field value that can read its string from a message by tag.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.api.IFastMessage;

public interface IStringValue extends IPrimitiveValue {

    String getValueFromMessage(final IFastMessage message, int tag);

}
