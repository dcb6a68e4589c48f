/*
 * Lets an object add its link metrics to a Statistics set and report a provider name.
 */
package com.zalrizo.net.broker.link.stat;

import com.zalrizo.net.broker.stat.Statistics;

public interface IStatisticsProvider
{
    boolean fillStatistics( Statistics<LinkMetric> st);
    
    String getStatisticsProviderName();
}
