package com.zalrizo.net.broker.link;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * An asynchronous communication decorator link.
 * Writing is synchronous in that the calling thread is blocked until
 * the write operation completes, i.e. a value is passed into a queue from which it can be consumed.
 * The consumption of a value is performed by an intermediate thread by invoking send on decorated link.
 * Instances of this class require a <em>shutdown</em>, which typically involves
 * interrupting the intermediate thread. Otherwise, the thread might survive the lifetime of the decorator.
 */
public class AsyncWriteCommunicationLink extends DelegatingCommunicationLink implements Runnable
{
    private final BlockingQueue<BoxedMessage> queue;
    private final Thread thread;
    private final int capacity;
    private final long writeTimeout;
    private final long pauseBetweenAttempts;
    private final boolean flushWhenEmpty;
    
    public static ICommunicationLink newInstance(XMLData config, ICommunicationLink toWrap)
    {
        // With capacity 0 and the default infinite timeout, newInstance returns the link
        // unwrapped.
        int bufferWriteCapacity = config.getAttributeIntegerValue(
                        "bufferWriteCapacity", 0); /* default 0 with infinite timeout means the link is not wrapped */
        long bufferWriteTimeout = TimeUnitUtil.valueWithDefaultUnit(config.getAttributeStringValue(
                        "bufferWriteTimeout","infinity"), TimeUnit.MILLISECONDS);
        long pauseBetweenAttampts = TimeUnitUtil.valueWithDefaultUnit(config.getAttributeStringValue(
                        "pauseBetweenWriteAttempts","10 sec"), TimeUnit.MILLISECONDS);
        boolean bufferFlushWhenQueueIsEmpty = config.getAttributeBooleanValue(
                        "bufferFlushWhenQueueIsEmpty", true);
        // Wrapping happens when a buffer is configured or when a finite write timeout is set; a
        // finite timeout alone gives a SynchronousQueue hand-off.
        if(bufferWriteCapacity > 0 || bufferWriteTimeout < Long.MAX_VALUE)
        {
            toWrap = new AsyncWriteCommunicationLink(toWrap, bufferWriteCapacity, bufferWriteTimeout, 
                            pauseBetweenAttampts, bufferFlushWhenQueueIsEmpty).start();
        }
        return toWrap;
    }

    /**
     * @param writeQueueCapacity > 0 for LinkedBlockingQueue, otw: use SynchronousQueue
     * @param writeTimeout in milliseconds
     * @param pauseBetweenAttempts in milliseconds
     */
    public AsyncWriteCommunicationLink(ICommunicationLink toWrap, int writeQueueCapacity
                    , long writeTimeout, long pauseBetweenAttempts, boolean flushWhenEmpty)
    {
        super(toWrap);
        // A negative capacity is treated as 0, which selects the SynchronousQueue.
        if(writeQueueCapacity < 0)
        {
            writeQueueCapacity = 0;
        }
        this.queue = writeQueueCapacity > 0 ? new LinkedBlockingQueue<BoxedMessage>(writeQueueCapacity) : new SynchronousQueue<BoxedMessage>();
        // The thread is created here but only runs after start; send blocks until timeout if start
        // was never called.
        this.thread = new Thread(this, "send:" + link_.toString());
        this.capacity = writeQueueCapacity;
        this.writeTimeout = writeTimeout;
        this.pauseBetweenAttempts = pauseBetweenAttempts;
        this.flushWhenEmpty = flushWhenEmpty;
        if(flushWhenEmpty)
        {
            //the async write link takes over the flush, we have to make sure that is not automatically flushed by the next decorator
            this.setAutoflush(false);
        }
    }

    public AsyncWriteCommunicationLink start()
    {
        this.thread.start();
        return this;
    }
    
    public void send(Message message) throws IOException
    {
        try
        {
            // The wait is bounded by writeTimeout; with a SynchronousQueue, send succeeds only
            // once the writer thread takes the message.
            if(!queue.offer(new BoxedMessage(message), writeTimeout, TimeUnit.MILLISECONDS))
            {
                throw new NotReadyException("write queue is full");
            }
        }
        catch(InterruptedException ie)
        {
            throw new NotReadyException("interrupted").attach(ie);
        }
    }

    public void run()
    {
        GlobalSystem.getLogFacility().info().write("\tstarted");
        try
        {
            for(;;)
            {
                // Blocks until a message arrives; close interrupts this wait and ends the loop.
                BoxedMessage msg = queue.take();
                send0(msg.message_); 
                // Flushes only when the queue has drained, so a burst of messages is flushed once.
                if(this.flushWhenEmpty && queue.isEmpty())
                {
                    try
                    {
                        this.flush();
                    }
                    catch(IOException ex)
                    {
                        GlobalSystem.getLogFacility().debug().write(ex.getMessage());
                    }
                }
            }
        }
        catch(InterruptedException ie)
        {
        }
        catch(IOException ioe)
        {
            GlobalSystem.getLogFacility().debug().write(ioe.getMessage());
        }
        catch(Throwable e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
        finally
        {
            GlobalSystem.getLogFacility().info().write("\tended");
        }
    }
    
    /**
     * Retries the same message without limit while the wrapped link reports NotReadyException,
     * pausing in between.
     */
    void send0(Message message) throws IOException
    {
       for(;;)
       {
           try
           {
               link_.send(message);
               return;
           }
           catch(NotReadyException ex)
           {
               try
               {
                   Thread.sleep(pauseBetweenAttempts);
               }
               catch(InterruptedException ie)
               {
                   Thread.currentThread().interrupt();
                   throw new NotReadyException("interrupted").attach(ie);
               }
           }
           catch(IOException ex)
           {
               GlobalSystem.getLogFacility().debug().write(ex.getMessage());
               return;
           }
       }
    }

    public void close()
    {
        // Interrupt first so the writer thread stops before the wrapped link is closed.
        this.thread.interrupt();
        super.close();
    }
    
    public String toString()
    {
        return super.toString() + ", bufferWriteCapacity=" + capacity + ", bufferWriteTimeout=" + (writeTimeout < Long.MAX_VALUE ? Long.valueOf(writeTimeout) : "infinity");
    }
    
    /**
     * The queue holds BoxedMessage instead of Message directly.
     */
    static class BoxedMessage
    {
        final Message message_;
        BoxedMessage(Message m)
        {
            message_ = m;
        }
    }
}
