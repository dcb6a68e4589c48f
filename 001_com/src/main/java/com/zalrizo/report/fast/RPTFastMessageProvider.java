package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastMessageProviderBase;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.api.IFastMessage;

/**
 * Implementation for an FAST report message provider. Re-used objects for
 * decoding FAST report messages.
 *
 */
public class RPTFastMessageProvider extends FastMessageProviderBase
{
    /**
     * Finds or creates a new FAST message.
     *
     * @param templateKey temp key
     * @param fastMsgId fast id
     * @return matching FAST message
     */
    public final IFastMessage obtainDecoderMessage(FastMessageTemplate templateKey, long fastMsgId)
    {
        // Decoder messages are per thread and reused, so the identity is overwritten on each call;
        // callers must not keep the returned message across calls.
        final IFastMessage msg = getThreadLocalDecoderMessage(templateKey);
        if (msg instanceof IRPTFastDecoderMessage)
        {
            ((IRPTFastDecoderMessage)msg).setIdentity(fastMsgId);
        }
        else
        {
            ((DefaultFastMessage)msg).setIdentity(fastMsgId);
        }
        return msg;
    }
}
