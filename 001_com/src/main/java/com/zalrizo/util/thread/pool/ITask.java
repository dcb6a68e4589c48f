/*
 * A runnable unit of work that the thread pool accepts and runs.
 */
package com.zalrizo.util.thread.pool;

public interface ITask extends Runnable {
}
