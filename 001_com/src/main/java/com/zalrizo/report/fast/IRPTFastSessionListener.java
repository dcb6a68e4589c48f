package com.zalrizo.report.fast;

/**
 * A listener on the FastReportServerAdapter for an custom event generated
 * by it so the model and view can process them.
 *
 */
public interface IRPTFastSessionListener {

	/**
	 * Called when a client request is received.
	 * @param requestId the request id
	 */
	public void onRequestReceived(long requestId);

	/**
	 * Called when a client request is failed sending.
	 * @param requestId the request id
	 */
	public void onRequestFailed(long requestId, String errMsg);

	/**
	 * Called when a client request is completed successfully sending.
	 * @param requestId the request id
	 */
	public void onRequestCompleted(long requestId);

	/**
	 * Connection events arrive separately from the per-request callbacks above.
	 */
	public void onClientConnected();

	public void onClientDisconnected();

}
