package com.zalrizo.util;

import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Equivalent to <code>long[]</code>, but as a partial circular buffer.
 * If more elements than <code>capacity</code> added, the first ones discarded.
 */
public final class CircularLongBuffer {

	/**
	 * A capacity of zero or less makes nextIndex fail with ArithmeticException on the second push.
	 */
	public CircularLongBuffer(int capacity) {
		values = new AtomicLongArray(capacity);
		reset();
	}

	public int getSize() {
		return state.get().size_;
	}

	public long getFront() throws IndexOutOfBoundsException {
		State s = state.get();

		if (s.size_ == 0) {
			throw new IndexOutOfBoundsException();
		}

		return s.frontValue_;
	}

	public long getBack() throws IndexOutOfBoundsException {
		State s = state.get();

		if (s.size_ == 0) {
			throw new IndexOutOfBoundsException();
		}

		return s.backValue_;
	}

	public synchronized void pushBack(long v) {
		State oldState;
		State newState;

		do {
			oldState = state.get();

			// In an empty buffer the first value sits at both ends, at the indices reset left.
			if (oldState.size_ == 0) {
				newState = new State(oldState.frontIndx_, v, oldState.backIndx_, v, 1);
			} else {
				int newBackIndx = nextIndex(oldState.backIndx_);
				int newSize;
				int newFrontIndx;

				// When full, the front advances and the oldest value is dropped, so size stays
				// equal to capacity.
				if (oldState.size_ == values.length()) {
					newFrontIndx = nextIndex(oldState.frontIndx_);
					newSize = oldState.size_;
				} else {
					newFrontIndx = oldState.frontIndx_;
					newSize = oldState.size_ + 1;
				}

				// The new front value is read from the array outside the compare-and-set; pushes
				// are synchronized, so the slot was written by the push that filled it.
				newState = new State(newFrontIndx, newFrontIndx == newBackIndx ? v : values.get(newFrontIndx),
						newBackIndx, v, newSize);
			}
		}
		while (!state.compareAndSet(oldState, newState));

		// The slot is written after the state is published, so a reader that reads values directly
		// can see the old value for a moment.
		values.set(newState.backIndx_, v);
	}

	public void reset() {
		state.set(new State(0, 0, 0, 0, 0));
	}

	private int nextIndex(int i) {
		return (i + 1) % values.length();
	}

	private final AtomicLongArray values;
	private final AtomicReference<State> state = new AtomicReference<State>();

	/**
	 * An immutable snapshot swapped as a whole, so size and the end values are always read
	 * together consistently.
	 */
	static final class State {
		State(int fi, long fv, int bi, long bv, int sz) {
			frontIndx_ = fi;
			frontValue_ = fv;
			backIndx_ = bi;
			backValue_ = bv;
			size_ = sz;
		}

		final int frontIndx_;
		final long frontValue_;
		final int backIndx_;
		final long backValue_;
		final int size_;
	}
}
