/*
 * Slot that IConnector.connect fills with the connection it establishes.
 */
package com.zalrizo.protocol;

public interface IConnectionHolder
{
	public void set(IConnection connection);
	
	public IConnection getConnection();
}
