/*
 * Contract for converting between engine ELTMessage objects and MQ message text in both
 * directions. Implementations can take XML configuration through initialize, and outgoing text is
 * shaped by time precision, an optional schema id and a set of tags to exclude.
 */
package com.zalrizo.eltrader.engine.mq;

import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.value.datetime.SubSecondPrecision;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Parameters are non-null unless marked otherwise, as schemaId is.
 */
@ParametersAreNonnullByDefault
public interface IELTMqMessageConverter extends IInitializable {
    /**
     * Does nothing by default, so converters that need no configuration need not override it.
     */
    default void initialize(XMLData data) {
    }

    /**
     * The result may be null, so callers must check it before use.
     */
    @CheckForNull
    ELTMessage mqStringToMessage(String str, String packerTagName) throws Exception;

    @Nonnull
    String messageToMqString(ELTMessage msg,
                             SubSecondPrecision precision,
                             @Nullable String schemaId,
                             int[] excludedTags) throws IOException;
}
