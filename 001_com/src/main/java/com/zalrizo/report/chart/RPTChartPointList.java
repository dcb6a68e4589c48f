/*
 * Keeps chart points in an ordered map keyed by point identifier, so they can be read by position
 * or by identifier.
 */
package com.zalrizo.report.chart;

import com.zalrizo.util.map.OrderedMap;

public class RPTChartPointList implements IRPTChartPointList {

    private OrderedMap chartPoints = new OrderedMap();

    public int getChartPointCount() {
        return chartPoints.size();
    }

    public IRPTChartPoint getChartPoint(Object identifier) {
        return (IRPTChartPoint) chartPoints.get(identifier);
    }

    public IRPTChartPoint getChartPointAt(int index) {
        return (IRPTChartPoint) chartPoints.getByIndex(index);
    }

    /**
     * Returns OrderedMap.indexOfKey for the point's identifier; placeChartPoint treats a
     * non-negative result as meaning the identifier is present.
     */
    public int getIndexOfChartPoint(IRPTChartPoint chartPoint) {
    	return chartPoints.indexOfKey(chartPoint.getIdentifier());
    }
    
    /**
     * Returns true when a new identifier is added and false when an existing point is replaced;
     * the builder uses this to choose between added and changed events.
     */
    protected boolean placeChartPoint(IRPTChartPoint chartPoint) {
        boolean result = false;
        Object identifier = chartPoint.getIdentifier();

        if(chartPoints.indexOfKey(identifier) >= 0) {
            chartPoints.put(identifier, chartPoint);
        }
        else {
            chartPoints.add(identifier, chartPoint);
            result = true;
        }

        return result;
    }

    protected void removeChartPointAt(int index) {
        chartPoints.remove(index);
    }

    protected void removeChartPoint(Object identifier) {
        chartPoints.remove(identifier);
    }

    protected void removeAllChartPoints() {
        chartPoints.clear();
    }
}
