package com.zalrizo.marketdata.ipc;

/**
 * Yields the quotes of one book side in the order they are written.
 */
public interface DepthQuoteGenerator
{
	//	Returns true if a next quote instruction exists and is now pointed at.
	boolean next();
	
	long price();
	int size();
	long time();
	long src();
}
