package com.zalrizo.marketdata.ipc;

/**
 * One depth book change per step: an operation code, a book position and the quote fields.
 */
interface DepthInstructionGenerator
{
	//	Returns true if a next instruction exists and is now pointed at.
	boolean next();
	
	byte code();
	short position();
	long price();
	int size();
	long time();
	long src();
}
