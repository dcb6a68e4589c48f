/*
 * Inward method info provider whose serializers are initialized against the response template's
 * tags.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.protocol.fast.service.IFastServiceInwardMethodInfoProvider;

public interface IFastServiceSyncInwardMethodInfoProvider<MI extends IFastServiceSyncInwardMethodInfo> extends IFastServiceInwardMethodInfoProvider<MI>, IFastServiceSyncMethodInfoProvider {
}
