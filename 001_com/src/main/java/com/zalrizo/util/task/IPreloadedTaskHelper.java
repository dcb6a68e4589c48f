package com.zalrizo.util.task;

/**
 * Interface which is used to deal with tasks while preloading and saving
 * process.
 * 
 * @param <Task>
 *            the type of executable task.
 * @param <K>
 *            the type of the task's key.
 */
public interface IPreloadedTaskHelper<Task extends ITask, K> {
	/**
	 * Converts the task to the string representation.
	 * 
	 * @param task
	 *            task to convert.
	 * @return the string which represents the task.
	 */
	String taskToString(Task task);

	/**
	 * Converts string representation of the task to the task object.
	 * 
	 * @param task
	 *            string to convert.
	 * @return the task converted from the string.
	 */
	Task taskFromString(String task);

	/**
	 * Builds the key from the given task.
	 * 
	 * @param task
	 *            task to obtain the key of.
	 * @return the key for result of the passed task.
	 */
	K getKey(Task task);

	/**
	 * Creates the task from the passed key. The new task is should be equivalent
	 * to the task with this key. That will allow to execute this new task as if it
	 * was a task from which the given key was obtained.
	 * 
	 * @param key
	 *            key for which the task is creating.
	 * @return new task generated from the key.
	 */
	Task getTaskFromKey(K key);
}
