/*
 * Logs every message it receives, normal or error, as a warning with the prefix "Undelivered
 * Message:"; overriding perform bypasses NullServant's split into normal and error handling, and
 * nothing is sent back.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;

public class LogUndeliveredMessageServant
    extends NullServant
{
    @Override
    public void perform(ICommunicationOutput link, Message msg) throws IOException {
        GlobalSystem.getLogFacility().warning().write("Undelivered Message:\t" + msg);
    }
}
