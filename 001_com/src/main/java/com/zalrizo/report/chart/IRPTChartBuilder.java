package com.zalrizo.report.chart;

import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.RPTEvent;

/**
 * Chart builder interface - used to observe changes in the state of underlying report elements and construct 
 * appropriately modified chart element state objects.
 */
public interface IRPTChartBuilder extends IRPTEventSource
{
    /**
     * Turns one incoming report event into chart point changes on the given element and fires the
     * resulting chart events to its listeners.
     */
    void updateChart(RPTEvent event, RPTChartElement chartElement);
}
