package com.zalrizo.util;

/**
 * Rewrites raw input before it is executed.
 */
public interface ICmdInterpreter {
    /**
     * @return the string to be executed as a command
     *  
	 */
	public String interpretCommand(String cmdString);
}
