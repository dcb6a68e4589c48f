package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.api.IFastMessage;

/**
 * Marker interface for all the encoding messages.
 *
 */
public interface IRPTFastEncoderMessage extends IFastMessage {

}
