package com.zalrizo.net.broker.link;

import java.io.IOException;

public interface ICommunicationLink extends ICommunicationOutput
{
    /**
     * Get message from underlying read buffer. Return null if no message can be read from buffer.
     * @return <tt>Message</tt> or <tt>null</tt>
     * @throws IOException if fatal exception has occurred
     */
    public abstract Message recv() throws IOException;
}
