/*
 * Connection lifecycle plus the protocol stack link, which DefaultProtocolStack.initialize sets on
 * it.
 */
package com.zalrizo.protocol;

public interface IConnection
{
    public boolean isOpen();
    
    public void open()
    	throws Exception;
    
    public void close()
    	throws Exception;
    
	public IProtocolStack getProtocolStack();
	
	public void setProtocolStack(IProtocolStack stack);
}
