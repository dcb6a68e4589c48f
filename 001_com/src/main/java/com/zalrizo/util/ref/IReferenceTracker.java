/*
 * Registers objects with callbacks and reports live and total registration counts.
 */
package com.zalrizo.util.ref;

public interface IReferenceTracker {
	public void track(Object referent, Runnable callback);
	public int size();
	public long total();
}
