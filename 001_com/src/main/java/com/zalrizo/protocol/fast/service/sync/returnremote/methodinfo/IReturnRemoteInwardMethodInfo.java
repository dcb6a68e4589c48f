/*
 * Marks whether an inward synchronous method's return value is to be handled as a remote object.
 */
package com.zalrizo.protocol.fast.service.sync.returnremote.methodinfo;

import com.zalrizo.protocol.fast.service.sync.IFastServiceSyncInwardMethodInfo;

public interface IReturnRemoteInwardMethodInfo extends IFastServiceSyncInwardMethodInfo {
	boolean isReturnRemote();
}
