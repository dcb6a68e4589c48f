/*
 * Chart event that carries one chart point and tells whether it was added, removed or changed.
 */
package com.zalrizo.report.chart;

import com.zalrizo.report.RPTEvent;

import java.io.Serializable;

public class RPTChartEvent extends RPTEvent implements Serializable {

    public static final int ACTION_POINT_ADDED = 0;
    public static final int ACTION_POINT_REMOVED = 1;
    public static final int ACTION_POINT_CHANGED = 2;

    private int action;
    private IRPTChartPoint chartPoint;

    public RPTChartEvent(Object source, IRPTChartPoint chartPoint, int action) {
        super(source, false);

        this.chartPoint = chartPoint;
        setAction(action);
    }

    /**
     * Only the three ACTION constants are accepted; any other value throws
     * IllegalArgumentException, so no event is ever created with an unknown action.
     */
    protected void setAction(int action) {
        switch(action) {
        case ACTION_POINT_ADDED:
        case ACTION_POINT_REMOVED:
        case ACTION_POINT_CHANGED:
            this.action = action;
            break;
        default:
            throw new IllegalArgumentException("Illegal action value");
        }
    }

    public int getAction() {
        return action;
    }

    public IRPTChartPoint getChartPoint() {
        return chartPoint;
    }
}
