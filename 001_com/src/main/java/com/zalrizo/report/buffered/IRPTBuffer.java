package com.zalrizo.report.buffered;

/**
 * Interface of buffering report element.
 *
 */
public interface IRPTBuffer {

	/**
	 * Detects if buffering is currently active.
	 * 
	 * @return Buffered state
	 */
	boolean isBuffering();

	/**
	 * Starts buffering.
	 */
	void startBuffering();

	/**
	 * Performs buffered events flush. All buffered events are forwarded to listeners.
	 */
	void flushBuffer();

	/**
	 * Performs buffered events flush. All buffered events are forwarded to listeners.
	 * Stops buffering if it was active.
	 */
	void flushAndStopBuffering();

	/**
	 * Performs buffered events flush. All buffered events are forwarded to listeners.
	 * Stops buffering if it was active.
	 * 
	 * @param timeout 'No buffering' interval, in ms
	 */
	void flushAndStopBuffering(int timeout);

	/**
	 * Clears state.
	 */
	void clear();

    /**
     * Tells if buffer is empty or not.
     * 
     * @return {@code true} if buffer is empty, {@code false} otherwise
     */
	boolean isEmpty();
}
