/*
 * Relays report events, data-feed disconnect and reconnect notices, and errors to native methods,
 * passing each one the handle given at construction.
 */
package com.zalrizo.report.cppgate;

import com.zalrizo.report.IRPTReconnectableEventListener;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTException;

public class RPTCppEventListener implements IRPTReconnectableEventListener {	
	public RPTCppEventListener(long handle) {		
		nativeHandle_ = handle;
	}	

	public void processEvent(RPTEvent event) {		
		nativeOnEvent(nativeHandle_, event);
	}

	public void onReportDataFeedDisconnected() {
		nativeOnReportDataFeedDisconnected(nativeHandle_);		
	}

	public void onReportDataFeedReconnected() {
		nativeOnReportDataFeedReconnected(nativeHandle_);
	}

	public native void nativeOnEvent(long handle, RPTEvent event);
	public native void nativeOnReportDataFeedDisconnected(long handle);
	public native void nativeOnReportDataFeedReconnected(long handle);
	public native void nativeOnError(long handle, String error);
	
	public void onError(RPTException exception) {
		// Only the exception's message crosses to native code, and that message may be null.
		nativeOnError(nativeHandle_, exception.getMessage());
	}

	/**
	 * The handle is never changed after the constructor sets it.
	 */
	private long nativeHandle_;	
}
