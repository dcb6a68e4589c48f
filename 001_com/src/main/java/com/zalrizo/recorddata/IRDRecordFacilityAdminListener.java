package com.zalrizo.recorddata;

import java.util.EventListener;

/**
 * Receives data feed lifecycle events (connecting, connected, disconnecting, disconnected),
 * errors, info messages and custom status updates, plus additions and removals of names.
 * Disconnect, error and info events also carry a message and a details object.
 */
public interface IRDRecordFacilityAdminListener extends EventListener {
	void onDataFeedConnecting(String pName);
	void onDataFeedConnected(String pName);
	void onDataFeedDisconnecting(String pName);
	void onDataFeedDisconnected(String pDataFeedName, String pMessage, Object pDetails);
	void onDataFeedError(String pDataFeedName, String pMessage, Object pDetails);
	void onDataFeedInfo(String pDataFeedName, String pMessage, Object pDetails);
	void onDataFeedCustomStatusUpdate(String pName, String pCustomStatus);
	void onNameAdded(String pName);
	void onNameRemoved(String pName);
}
