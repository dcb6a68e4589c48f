/*
 * Reports a comparison between arguments of different types; when built with the two arguments,
 * its message names both of them.
 */
package com.zalrizo.util.expr.bool;

public class CompareDifferentTypesException extends Exception {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Chooses the message getMessage returns; only the two-argument constructor sets it to true.
	 */
	private boolean hasArguments=false;
	public Object leftArg_;
	public Object rightArg_;
	
	
	/**
	 * COnstuct Exception with the concrete information about argumnt type
	 * @param leftArg_
	 * @param rightArg_
	 */
	CompareDifferentTypesException(Object leftArg_, Object rightArg_ ){
		hasArguments=true;
		this.leftArg_ = leftArg_;
		this.rightArg_ = rightArg_;
	}
	
	CompareDifferentTypesException(){
		hasArguments=false;
	}
		
	CompareDifferentTypesException(String msg){
		super(msg);
		hasArguments=false;
	}
	
	@Override
	public String getMessage(){
		if (!hasArguments) return super.getMessage();
		return "ERROR: comparison of arguments of different types "+
		"\nArgument1 = "+leftArg_+
		"\nArgument2 = "+rightArg_+" \n";
	
	}

}
