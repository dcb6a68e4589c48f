package com.zalrizo.util.task;

/**
 * The interface to be implemented by functional classes which execute some
 * operation without parameters that returns result.
 * 
 * @param <R>
 *            the type of object returned by operation.
 */
public interface ITask<R, E extends Exception> {
	/**
	 * Executes task and returns result of type <code>R</code>.
	 * 
	 * @return result of task.
	 * 
	 * @exception E
	 *                if execution fails.
	 */
	R execute() throws E;
}
