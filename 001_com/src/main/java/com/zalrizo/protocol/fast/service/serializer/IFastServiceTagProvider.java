/*
 * Resolves or registers the integer tags that serializers use for named, typed fields.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;

public interface IFastServiceTagProvider {
    int getTag(String name, FastFieldType type);

    void addField(String name, int tag, FastFieldType type);
}
