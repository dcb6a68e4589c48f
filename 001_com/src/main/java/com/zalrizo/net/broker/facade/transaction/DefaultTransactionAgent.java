/*
 * Sends a message under a fresh transaction id used as its origin, then waits up to one shared
 * deadline for a fixed number of answers. transact registers a bounded queue under that id, sends,
 * and polls the queue until the count is reached or time runs out. perform is handed incoming
 * messages and offers each one to the queue whose id equals the message target. The id is removed
 * in a finally block, so answers that arrive after transact returns find no queue and are dropped.
 */
package com.zalrizo.net.broker.facade.transaction;

import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Simple transaction agent.
 * Answers are collected in a queue per transaction, keyed by the origin the message was sent with.
 */
public class DefaultTransactionAgent extends TransactionSupport<BlockingQueue<Message>> implements ITransactionAgent
{
    /**
     * Milliseconds; the default Long.MAX_VALUE means no deadline, and addSaturated keeps now plus
     * timeout from wrapping negative.
     */
    private long timeout = Long.MAX_VALUE;

    public <L extends Collection<? super Message>> L transact(Message tosend, L result, int answersExpected) throws IOException, InterruptedException
    {
        String origin = tosend.origin();
        String transactionID = Message.join(getName(), makeCorrelation());
        // Capacity equals answersExpected, so perform's offer refuses surplus answers instead of
        // blocking; a count below 1 makes this constructor throw IllegalArgumentException.
        BlockingQueue<Message> answer = new ArrayBlockingQueue<Message>(answersExpected);
        // The queue is registered before sending so that an answer arriving at once still finds
        // it.
        putTransactionInfo(transactionID, answer);
        try
        {
            getLink().send(tosend.origin(transactionID));
            long timeout = this.getTimeout();
            // Absolute deadline; each round recomputes the remaining wait, e.g. deadline 10000 at
            // time 4000 leaves 6000 ms.
            long time = addSaturated(time(), timeout);
            for(int answersGot=0; answersGot < answersExpected && timeout > 0; answersGot++, 
                timeout = time - time())
            {
                Message got = answer.poll(timeout, TimeUnit.MILLISECONDS);
                if(got != null)
                {
                    // The answer is retargeted to the caller's original origin, undoing the
                    // transaction id swap.
                    got.target(origin);
                }
                // A timed-out poll adds null, which usually also ends the loop, so the result can
                // end with one null entry.
                result.add(got);
            }
            return result;
        }
        finally
        {
            removeTransactionInfo(transactionID);
        }
    }

    public void perform(ICommunicationOutput link, Message got) throws IOException
    {
        BlockingQueue<Message> answer = getTransactionInfo(got.target());
        if(answer != null)
        {
            answer.offer(got);
        }
    }

    long time()
    {
        return System.currentTimeMillis();
    }

    private static long addSaturated(long now, long timeout)
    {
        assert timeout > 0;
        long time = now + timeout;
        if(time < now)
            time = Long.MAX_VALUE;
        return time;
    }

    public void setTimeout(long timeout)
    {
        if(timeout <= 0)
            throw new IllegalArgumentException("timeout:" + timeout);
        this.timeout = timeout;
    }

    /**
     * @return timeout in milliseconds
     */
    public long getTimeout()
    {
        return timeout;
    }

}
