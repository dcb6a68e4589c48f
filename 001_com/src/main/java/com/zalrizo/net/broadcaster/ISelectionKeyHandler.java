/*
 * Attachment on a selection key: handles readiness, closes after failure.
 */
package com.zalrizo.net.broadcaster;

import java.nio.channels.SelectionKey;

interface ISelectionKeyHandler {
    public void handle(SelectionKey selectionKey) throws java.io.IOException;

    public void close();
}
