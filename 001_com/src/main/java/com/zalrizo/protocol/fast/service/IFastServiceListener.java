/*
 * Extends the FAST listener with callbacks reporting whether sending an output message succeeded
 * or failed.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastMessage;

public interface IFastServiceListener extends IFastListener {

    void sendMessageOk(IFastMessage outputMessage);

    void sendMessageException(IFastMessage outputMessage, Exception e);
}
