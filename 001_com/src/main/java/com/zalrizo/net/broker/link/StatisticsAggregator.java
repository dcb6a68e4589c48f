/*
 * Wraps a link and, on each fillStatistics call, lets every provider in turn write into the same
 * counters; the return value switches from true to false once close has been called.
 */
package com.zalrizo.net.broker.link;

import com.zalrizo.net.broker.link.stat.IStatisticsProvider;
import com.zalrizo.net.broker.link.stat.LinkMetric;
import com.zalrizo.net.broker.stat.Statistics;

import java.util.ArrayList;
import java.util.Collection;

/** Link wrapper that collects statistics from several providers; reports itself finished once closed. */
public class StatisticsAggregator extends DelegatingCommunicationLink implements IStatisticsProvider {
    private final Collection<IStatisticsProvider> providers;
    private boolean closed;

    public StatisticsAggregator(ICommunicationLink baseLink, Collection<IStatisticsProvider> providers) {
        super(baseLink);
        // The providers are copied, so later changes to the caller's collection have no effect
        // here.
        this.providers = new ArrayList<IStatisticsProvider>(providers);
    }

    public void close() {
        closed = true;
        super.close();
    }

    public boolean fillStatistics(Statistics<LinkMetric> counters) {
        for(IStatisticsProvider provider : providers) {
            provider.fillStatistics(counters);
        }

        // The providers' own return values are ignored; only this wrapper's closed state decides
        // the result.
        return !closed;
    }

    public String getStatisticsProviderName() {
        return toString();
    }
}
