/*
 * Outward method info provider that also receives the response template's tag provider.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.util.reflect.proxy2.IMethodInfoProvider;

public interface IFastServiceSyncOutwardMethodInfoProvider<MI extends IFastServiceSyncOutwardMethodInfo> extends IFastServiceSyncMethodInfoProvider, IMethodInfoProvider<MI> {
}
