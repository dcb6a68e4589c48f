/*
 * Converts FIXML payloads carried over MQ to and from ELTMessage objects. On read, the raw XML
 * string is wrapped in a field group as tag 213, with its length in tag 212. That group goes
 * through the FixmlFormatConverter for the protocol version, and ELTMessage.valueOf parses the FIX
 * result. On write, excluded tags are cleared, the message fields are converted back, and tag 213
 * of the result is returned. Converters are built lazily and cached per protocol version in a
 * concurrent map, so concurrent callers share one converter per version.
 */
package com.zalrizo.eltrader.engine.mq;

import com.zalrizo.eltrader.engine.ELTBadMessageFormatException;
import com.zalrizo.eltrader.engine.IELTMessageFormatConverter;
import com.zalrizo.eltrader.engine.fix.fixml.FixmlFormatConverter;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.value.datetime.SubSecondPrecision;
import com.zalrizo.util.xml.XMLBadDataException;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This implementation of the message converter is used to process XML-based FIX messages in accordance with the FIXML
 * schema, but transferred via MQ.
 */
@ParametersAreNonnullByDefault
public class ELTFixmlOnlyMqMessageConverter implements IELTMqMessageConverter {

    /**
     * Keyed by protocol version; computeIfAbsent builds a version's converter at most once, even
     * when calls race.
     */
    private final @Nonnull ConcurrentHashMap<String, IELTMessageFormatConverter> converterCache = new ConcurrentHashMap<>();

    @Override
    public @CheckForNull ELTMessage mqStringToMessage(String mqString, String protocolVersion) throws Exception {

        ELTFieldGroup taggedMsg = new ELTFieldGroup();
        taggedMsg.setFieldValue(213, mqString);              // XmlData
        // The length is the string's Java char count, not a byte count in any character set.
        taggedMsg.setFieldValue(212, mqString.length());     // XmlDataLen

        return ELTMessage.valueOf(getConverter(protocolVersion).convertToFix(taggedMsg), protocolVersion);
    }

    @Override
    public @Nonnull String messageToMqString(ELTMessage message, SubSecondPrecision subpSecondsPrecision, @Nullable String mqPutTimestampFieldTag, int[] excludedTags) {

        ELTMessage clearedMsg = withClearedFields(message, excludedTags);
        // The converter is chosen by the message's own protocol version, not by a parameter.
        return convertToMqString(clearedMsg, getConverter(message.protocolVersion()));
    }

    private @Nonnull IELTMessageFormatConverter getConverter(String protocolVersion) {
        return converterCache.computeIfAbsent(protocolVersion, version -> {
            try {
                return new FixmlFormatConverter(version);

            } catch (XMLBadDataException e) {
                // The mapping function can't throw checked exceptions, so a schema failure is
                // rethrown unchecked. Because the function threw, nothing is cached, and the next
                // call for that version tries again.
                throw new RuntimeException(e);
            }
        });
    }

    private static @Nonnull ELTMessage withClearedFields(ELTMessage message, int[] excludedTags) {

        // With no excluded tags the caller's message is used as is; otherwise the message is
        // cloned and the clone's fields are the ones cleared.
        ELTMessage clearedMsg = excludedTags.length == 0 ? message : (ELTMessage) message.clone();

        for (int fixTag : excludedTags) {
            ELTValue fieldValue = clearedMsg.getFieldValueIfSet(fixTag);

            // Tags the message doesn't hold are skipped; held ones are cleared in place rather
            // than removed.
            if (fieldValue != null) {
                fieldValue.clear();
            }
        }

        return clearedMsg;
    }

    private static @Nonnull String convertToMqString(ELTMessage message, IELTMessageFormatConverter converter) {
        try {

            ELTFieldGroup taggedMsg = converter.convertFromFix(message.getFields());
            // The FIXML text comes back in tag 213, the same field the read path fills.
            return taggedMsg.getFieldValue(213).stringValue();   // XmlData

        } catch (ELTBadMessageFormatException e) {
            // messageToMqString declares no checked exceptions, so a format failure is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
