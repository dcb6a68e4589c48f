package com.zalrizo.net.broker.link;

import com.zalrizo.net.broker.link.stat.IStatisticsProvider;
import com.zalrizo.net.broker.link.stat.LinkMetric;
import com.zalrizo.net.broker.stat.Statistics;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link ICommunicationLink} that counts sent/received {@link Message}s.
 * A received message is counted only when there is no exception; a sent message is counted even if sending fails.
 * Null messages are not counted. 
 * A message can be counted several times when the link is wrapped more than once and there are several 
 * {@link CountingCommunicationLink} in the chain. 
 */
public class CountingCommunicationLink extends DelegatingCommunicationLink implements IStatisticsProvider
{
    private final AtomicLong sentCount = new AtomicLong();
    private final AtomicLong receivedCount = new AtomicLong();
    private final LinkMetric sentMetric, receivedMetric;
    
    public CountingCommunicationLink(ICommunicationLink link, LinkMetric sentMetric, LinkMetric receivedMetric)
    {
        super(link);
        this.sentMetric = sentMetric;
        this.receivedMetric = receivedMetric;
    }
    
    @Override
    public Message recv() throws IOException
    {
        // Only a non-null message is counted; if recv throws, nothing is counted.
        Message m = super.recv();
        if(m != null)
            receivedCount.incrementAndGet();
        return m;
    }
    
    @Override
    public void send(Message m) throws IOException
    {
        try
        {
            super.send(m);
        }
        finally
        {
            if(m != null)
                sentCount.incrementAndGet();
        }
    }

    public boolean fillStatistics(Statistics<LinkMetric> statistics)
    {
        // Both counters are read separately, so the pair is not an atomic snapshot.
        statistics.set(sentMetric, sentCount.get());
        statistics.set(receivedMetric, receivedCount.get());
        return true;
    }

    public String getStatisticsProviderName()
    {
        // The name is the wrapped link's toString, so several decorators on the same link can
        // report the same name.
        return this.toString();
    }
}
