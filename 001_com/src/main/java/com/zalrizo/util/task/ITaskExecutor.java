package com.zalrizo.util.task;

/**
 * Strategy for running tasks, so a caller can swap direct execution for a caching one without
 * changing its code.
 */
public interface ITaskExecutor {
	/**
	 * Executes task and returns result of type <code>R</code>.
	 * 
	 * @return result of task.
	 * 
	 * @exception E
	 *                if execution fails.
	 */
	<R, E extends Exception> R execute(ITask<R, E> task) throws E;
}
