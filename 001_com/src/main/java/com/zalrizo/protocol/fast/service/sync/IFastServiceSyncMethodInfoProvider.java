/*
 * Gives a provider the response template's tag provider before its method infos are built.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;

public interface IFastServiceSyncMethodInfoProvider {

    void initializeSerializers(IFastServiceTagProvider responseTagProvider);
}
