package com.zalrizo.protocol;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Defines an interface for {@link IConnection}s to use streams.
 */
public interface IStreamBasedConnection extends IConnection
{
	/**
	 * The stream data arrives on from the remote side.
	 */
	public InputStream getInputStream();
	
	public OutputStream getOutputStream();
	
	/**
	 * The count, capacity and remaining capacity of the output stream are in units each
	 * implementation defines.
	 */
	public int getOutputStreamCount();
	
	public int getOutputStreamCapacity();
	
	public int getOutputStreamRemainingCapacity();
}
