/*
 * The callbacks the Multiplexor invokes for a selection key's ready operations. Only onRead
 * receives the key.
 */
package com.zalrizo.nio.multiplexor;

import java.nio.channels.SelectionKey;

public interface IOHandler {
	public void onConnect();

	public void onAccept();

	public void onRead(SelectionKey key);

	public void onWrite();
}
