/*
 * Receives each broadcast message; the buffer's position and limit bound it.
 */
package com.zalrizo.omniapi.loop;

import java.nio.ByteBuffer;

public interface IOmniBroadcastHandler {
    void onBroadcast(ByteBuffer buf);
}
