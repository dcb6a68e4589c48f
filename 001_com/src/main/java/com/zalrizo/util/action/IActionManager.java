package com.zalrizo.util.action;

/**
 * Defines interface for a class that manages action queue.
 */
public interface IActionManager<T extends Enum<T>>
{
	/**
	 * Puts specified action into this action manager action queue and returns immediately.
	 * @param action action to process.
	 */
	<R> void invokeLater( IAction<T, R> action);
	
	/**
	 * Puts specified action into this action manager action queue and waits for the moment when processing is
	 * finished.
	 * @param action action to process.
	 */
	<R> R invokeAndWait( IAction<T, R> action);
	
	/**
	 * Sets action event listener to specified one.
	 * @param actionEventListener action event listener.
	 */
	void setActionEventListener( IActionEventListener actionEventListener);
	
	/**
	 * Switches this action manager into exclusive access mode, in which an action works with all controlled
	 * entities without conflicting with other actions.
	 */
	void enterExclusiveAccessMode() throws InterruptedException;
	
	/**
	 * Blocks current thread and waits until action manager switches into exclusive access mode.
	 */
	void waitForExclusiveAccessMode() throws InterruptedException;
	
	/**
	 * Switches specified action manager out from exclusive access mode into default lock-by-lock processing.
	 */
	void leaveExclusiveAccessMode();
}
