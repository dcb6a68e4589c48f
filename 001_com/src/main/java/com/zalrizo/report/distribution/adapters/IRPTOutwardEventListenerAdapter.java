package com.zalrizo.report.distribution.adapters;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.util.IMiddlewareAdapter;

/**
 * Forwards events sent by complex to remote listeners via ES
 */
public interface IRPTOutwardEventListenerAdapter extends IRPTEventListener, IMiddlewareAdapter {
	
	/**
	 * Callback fired when no remote listeners remain on the adapter.
	 */
	public interface RemoteListenersNotifier {
		public void onLastListenerRemoved();
	}

}
