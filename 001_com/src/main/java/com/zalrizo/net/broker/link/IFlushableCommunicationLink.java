/*
 * A link whose output can be flushed on demand, with an autoflush toggle and a flag saying whether
 * flushing works at all.
 */
package com.zalrizo.net.broker.link;

import java.io.Flushable;

public interface IFlushableCommunicationLink extends ICommunicationLink, Flushable
{
    public abstract boolean isAutoflush();
    public abstract void setAutoflush(boolean autoflush);
    boolean isFlushSupported();   
}
