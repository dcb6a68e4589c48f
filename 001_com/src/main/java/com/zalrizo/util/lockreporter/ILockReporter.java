package com.zalrizo.util.lockreporter;

import java.util.concurrent.locks.Lock;

/**
 * LockReporter interface.
 */
public interface ILockReporter {
	/**
	 * This method would be executed each time when exclusive lock is takem by synchronized alternatives in methods.
	 * 
	 * @param lockObject lock object; for static methods this is the class object of the owner.
	 * @param context context object; the instrumented code passes null.
	 */
	void onSynchronizedMethodEnter(Object lockObject, Object context);

	/**
	 * This method would be executed each time when exclusive lock is takem by synchronized alternatives in blocks.
	 * 
	 * @param lockObject
	 * @param context
	 */
	void onSynchronizedBlockEnter(Object lockObject, Object context);

	/**
	 * This method would be executed each time when lock() method would be called from any party code.
	 * 
	 * @param lock lock object.
	 * @param context context object; the instrumented code passes null.
	 */
	void onLockMethodCalled(Lock lock, Object context);
}
