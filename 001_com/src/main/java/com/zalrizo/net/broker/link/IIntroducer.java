package com.zalrizo.net.broker.link;

import java.io.IOException;

/**
 * Objects implementing this interface have a method that sends out messages on successful connection. 
 */
public interface IIntroducer
{
    /**
     * @param output, not null
     * @throws  IOException in case of send error
     */
    void introduce(ICommunicationOutput output) throws IOException;
}
