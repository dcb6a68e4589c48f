package com.zalrizo.net.broker.link;

import java.io.Closeable;
import java.io.IOException;

public interface ICommunicationOutput extends Closeable
{
    /**
     * Narrowed from Closeable so close throws no checked IOException.
     */
    public abstract void close();
    
    public abstract void send(Message toSend) throws IOException;
    
    /**
     * Re-directors should return the delegate's idhint, e.g. connection's name 
     * @return some informative idhint
     */
    public abstract String idhint();
}
