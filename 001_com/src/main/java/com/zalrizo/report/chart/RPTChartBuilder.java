/*
 * Turns record events into chart point changes on a chart element. updateChart unpacks single or
 * buffered record events and passes each record with its action to processRecord. processRecord
 * either rebuilds the point and places it in the element's point list, or removes the point by
 * record identifier. Each change is announced as a chart event fired from this builder; the
 * element listens on the builder and re-fires those events as its own.
 */
package com.zalrizo.report.chart;

import com.zalrizo.report.RPTDefaultEventSource;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;

public class RPTChartBuilder extends RPTDefaultEventSource implements IRPTChartBuilder {

    public RPTChartBuilder() {
        super();
    }

    /**
     * Events of any other type are ignored and leave the chart unchanged.
     */
    public void updateChart(RPTEvent event, RPTChartElement chartElement) {
        if(event instanceof RPTRecordEvent) {
            RPTRecordEvent recordEvent = (RPTRecordEvent) event;

            IRPTRecord record = recordEvent.getNewRecord();
            int action = recordEvent.getAction();

            processRecord(record, action, chartElement);
        }
        else 
        if(event instanceof RPTBufferedRecordsEvent) {
            RPTBufferedRecordsEvent bufferedRecordsEvent = (RPTBufferedRecordsEvent) event;

            IRPTRecord[] records = bufferedRecordsEvent.getRecords();
            int[] actions = bufferedRecordsEvent.getActions();

            // Records and actions are parallel arrays paired by index, so the action array must be
            // at least as long as the record array.
            for(int i = 0; i < records.length; i++) {
                processRecord(records[i], actions[i], chartElement);
            }
        }
    }

    protected void processRecord(IRPTRecord record, int action, RPTChartElement chartElement) {
        // record actions 0, 2 and 4 add or update a point, action 1 removes it
        switch(action) {
        case RPTRecordEvent.EVENT_RECORD_INSERTED:
        case RPTRecordEvent.EVENT_RECORD_CHANGED:
        case RPTRecordEvent.EVENT_RECORD_MOVED:
            addRecord(record, chartElement);
            break;

        case RPTRecordEvent.EVENT_RECORD_REMOVED:
            Object id = record.getIdentifier();
            removeRecord(id, chartElement);
            break;
        }
    }

    protected void addRecord(IRPTRecord record, RPTChartElement chartElement) {
        IRPTChartPoint chartPoint = chartElement.createChartPoint(record);
        // placeChartPoint returns true only when the identifier was not yet in the list, and that
        // choice selects ADDED over CHANGED for the event.
        boolean addedNewPoint = chartElement.chartPointList_.placeChartPoint(chartPoint);

        RPTChartEvent chartEvent = chartElement.createChartEvent(
                chartPoint, (addedNewPoint) ? (RPTChartEvent.ACTION_POINT_ADDED) : (RPTChartEvent.ACTION_POINT_CHANGED));
        fireRPTEvent(chartEvent);
    }

    protected void removeRecord(Object identifier, RPTChartElement chartElement) {
        // The point is fetched before removal so the removed event can carry it; an identifier
        // with no stored point fires nothing.
        IRPTChartPoint chartPoint = chartElement.chartPointList_.getChartPoint(identifier);

        if(chartPoint != null) {
            chartElement.chartPointList_.removeChartPoint(identifier);
            RPTChartEvent chartEvent = chartElement.createChartEvent(chartPoint, RPTChartEvent.ACTION_POINT_REMOVED);
            fireRPTEvent(chartEvent);
        }
    }
}
