/*
 * A no-op IOHandler: every readiness callback does nothing, so subclasses need override only the
 * events they handle.
 */
package com.zalrizo.nio.multiplexor;

import java.nio.channels.SelectionKey;

public class DefaultIOHandler implements IOHandler {
	@Override
	public void onConnect() {
	}

	@Override
	public void onAccept() {
	}

	@Override
	public void onRead(SelectionKey key) {
	}

	@Override
	public void onWrite() {
	}
}
