/*
 * Holds the return-remote flag on inward synchronous method info; the flag stays false until
 * setReturnRemote is called.
 */
package com.zalrizo.protocol.fast.service.sync.returnremote.methodinfo;

import com.zalrizo.protocol.fast.service.sync.FastServiceSyncInwardMethodInfo;

public class ReturnRemoteInwardMethodInfo extends FastServiceSyncInwardMethodInfo
		implements IReturnRemoteInwardMethodInfo {
	private boolean returnRemote;
	
	
	
	public void setReturnRemote(boolean returnRemote) {
		this.returnRemote = returnRemote;
	}


	@Override
	public boolean isReturnRemote() {
		return returnRemote;
	}
}
