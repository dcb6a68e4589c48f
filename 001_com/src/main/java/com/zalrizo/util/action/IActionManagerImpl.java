package com.zalrizo.util.action;

/**
 * Action manager that can be started and stopped and performs actions itself.
 */
public interface IActionManagerImpl<T extends Enum<T>> extends IActionManager<T>
{
	String getName();
	void start();
	void stop();
	/**
	 * Runs the given action directly in the calling thread's context.
	 */
	void performActionImpl( IAction<T, ?> action);
}
