/*
 * Converts between MQ payload strings and ELTMessage objects by handing both directions straight
 * to ELTMessage: reading goes through ELTMessage.valueOf with the protocol version, and writing
 * goes through stringValueUnordered. It keeps no state, so the one instance from getInstance can
 * serve every caller.
 */
package com.zalrizo.eltrader.engine.mq;

import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.value.datetime.SubSecondPrecision;

import java.io.IOException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ELTDefaultMqMessageConverter implements IELTMqMessageConverter {

    private static final @Nonnull ELTDefaultMqMessageConverter INSTANCE = new ELTDefaultMqMessageConverter();

    public static @Nonnull ELTDefaultMqMessageConverter getInstance() {
        return INSTANCE;
    }

    @Override
    public @CheckForNull ELTMessage mqStringToMessage(String mqString, String protocolVersion) {
        return ELTMessage.valueOf(mqString, protocolVersion);
    }

    @Override
    public @Nonnull String messageToMqString(ELTMessage message, SubSecondPrecision subSecondPrecision, @Nullable String mqPutTimestampFieldTag, int[] excludedTags) throws IOException {
        // The put-timestamp tag, which may be null, and the excluded tags are passed to ELTMessage
        // unchanged.
        return message.stringValueUnordered(subSecondPrecision, mqPutTimestampFieldTag, excludedTags);
    }
}
