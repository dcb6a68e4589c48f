/*
 * A weak reference that doubles as a node in a circular doubly linked list and carries a callback
 * to run after its referent is collected. Nothing here locks, so callers synchronize around it.
 */
package com.zalrizo.util.ref;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

class WeakRefChain extends WeakReference<Object> {
	private final Runnable callback;
	private WeakRefChain   nextChain;
	private WeakRefChain   prevChain;

	WeakRefChain(Object referent, Runnable callback, ReferenceQueue<Object> queue) {
		super(referent, queue);
		this.callback = callback;
		this.nextChain = this.prevChain = this;
	}

	/**
	 * For a self-linked chain this inserts it right after this node: head<->A becomes
	 * head<->chain<->A.
	 */
	void combine(WeakRefChain chain) {
		WeakRefChain nextChain = this.nextChain, prevChain = chain.prevChain;

		this.nextChain = chain;
		chain.prevChain = this;

		prevChain.nextChain = nextChain;
		nextChain.prevChain = prevChain;
	}

	void exclude() {
		WeakRefChain nextChain = this.nextChain, prevChain = this.prevChain;

		this.nextChain = this.prevChain = this;

		prevChain.nextChain = nextChain;
		nextChain.prevChain = prevChain;
	}

	Runnable info() {
		return this.callback;
	}

	WeakRefChain next() {
		return this.nextChain;
	}
	
	WeakRefChain prev() {
		return this.prevChain;
	}
}
