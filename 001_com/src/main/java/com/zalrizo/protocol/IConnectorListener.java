package com.zalrizo.protocol;

/**
 * Told when a connector enters or leaves a reconnect period, with that period's interval.
 */
public interface IConnectorListener
{
	/**
	 * Notify the listener that the given interval of time this connector will, according to 
	 * the implementation's configuration, pause and try to reconnect to the server.
	 * 
	 * @param recon
	 */
	public void onReconnectingStarted(ITimeInterval recon);
	
	/**
	 * Notify the listener that the given interval of time this connector will, according to 
	 * the implementation's configuration, not be attempting to reconnect to the server. 
	 * @param recon
	 */
	public void onReconnectingPaused(ITimeInterval recon);
}
