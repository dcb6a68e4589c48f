/*
 * A report element that keeps a list of chart points derived from incoming records. prepare, run
 * from the constructor, creates the point list, the builder, the point factory and a listener. It
 * then subscribes the listener to the builder so builder events are re-fired from this element.
 * processSingleEvent hands each event to the builder, which calls back into createChartPoint and
 * the point list. A full state request replays every stored point as an added event.
 */
package com.zalrizo.report.chart;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.util.RPTUtilityFunctions;

import java.util.ArrayList;

public class RPTChartElement extends RPTAbstractElement {

    /**
     * Returned by getDefaultElementCreator; it builds elements from chart specs and wraps
     * structure errors in a report creation exception.
     */
    private static IRPTElementCreator elementCreator = new RPTAbstractElementCreator() {

        public Class getElementClass() {
            return RPTChartElement.class;
        }

        public Class getElementSpecClass() {
            return RPTChartElementSpec.class;
        }

        public IRPTElement createReportElement(IRPTElementSpec spec) throws RPTReportCreationException {
            try {
                // A spec of another class fails this cast with a ClassCastException, which the
                // catch below does not wrap.
                return new RPTChartElement((RPTChartElementSpec) spec);
            } catch (RPTElementStructureException e) {
                throw new RPTReportCreationException(e);
            }
        }
    };

    /**
     * Keyed by record identifier; the builder in this package reads and updates it directly.
     */
    protected RPTChartPointList chartPointList_;
    private IRPTChartBuilder chartBuilder;
    private IRPTChartPointFactory chartPointFactory;
    private IRPTEventListener eventNotifier;

    public static IRPTElementCreator getDefaultElementCreator() {
        return elementCreator;
    }

    public RPTChartElement(RPTChartElementSpec spec) throws RPTElementStructureException {
        super(spec);
        prepare();
    }

    /**
     * The four create methods are overridable hooks; the listener has to be added to the builder
     * here, or builder events would never leave this element.
     */
    protected void prepare() {
        super.prepare();

        chartPointList_ = createChartPointList();
        chartBuilder = createChartBuilder();
        chartPointFactory = createChartPointFactory();
        eventNotifier = createEventNotifier();

        try {
            chartBuilder.addListener(eventNotifier, null);
        }
        catch (RPTException e) {
            e.printStackTrace();
        }
    }

    protected RPTChartPointList createChartPointList() {
        return new RPTChartPointList();
    }

    protected IRPTChartBuilder createChartBuilder() {
        return (IRPTChartBuilder) new RPTChartBuilder();
    }

    protected IRPTChartPointFactory createChartPointFactory() {
        return new RPTChartPointFactory();
    }

    protected IRPTEventListener createEventNotifier() {
        return new IRPTEventListener() {
            public void processEvent(RPTEvent event) {
                RPTChartElement.this.fireRPTEvent(event);
            }
        };
    }

    /**
     * Empties the point list without firing removal events for the dropped points.
     */
    protected void clearState() {
        chartPointList_.removeAllChartPoints();
    }

    /**
     * Replays the current points in list order as ADDED events, so three stored points yield three
     * events, and then converts them to state events.
     */
    protected RPTStateEvent[] createFullStateEventFlow(RPTCompleteStateQuery query) {
        int numberChartPoints = chartPointList_.getChartPointCount();
        ArrayList eventList = new ArrayList(numberChartPoints);

        for(int i=0; i < numberChartPoints; i++) {
            IRPTChartPoint chartPoint = chartPointList_.getChartPointAt(i);
            RPTChartEvent chartEvent = createChartEvent(chartPoint, RPTChartEvent.ACTION_POINT_ADDED);
            eventList.add(chartEvent);
        }

        return RPTUtilityFunctions.convertEventsToStateEvents(this, query, eventList, false);
    }

    /**
     * The builder may call back into createChartPoint and createChartEvent while it handles the
     * event.
     */
    public void processSingleEvent(RPTEvent event) {
        chartBuilder.updateChart(event, this);
    }

    public RPTChartElementSpec getChartSpec() {
        return (RPTChartElementSpec) spec_;
    }

    protected void applySpec(IRPTElementSpec spec) {
    }

    public RPTChartPointList getChartPointList() {
        return chartPointList_;
    }

    /**
     * Uses the element's own spec; it is final, so subclasses customise point creation through the
     * two-argument overload instead.
     */
    protected final IRPTChartPoint createChartPoint(IRPTRecord record) {
        return createChartPoint(record, (RPTChartElementSpec) spec_);
    }

    protected IRPTChartPoint createChartPoint(IRPTRecord record, RPTChartElementSpec chartElementSpec) {
        // One coordinate is computed per calculator identifier in the spec, in spec order; a spec
        // with two calculators yields a two-element array.
        int coordinateCount = chartElementSpec.getCoordinateCount();
        double coordinates[] = new double[coordinateCount];

        for(int i = 0; i < coordinateCount; i++) {
            Object calculatorId = chartElementSpec.getCoordinateCalculatorIdentifierAt(i);
            IRPTCoordinateCalculatorParameters calculatorParams = chartElementSpec.getCoordinateCalculatorParametersAt(i);

            // The coordinate registry has to be initialized beforehand, since getInstance returns
            // null until then; an identifier with no registered calculator makes
            // calculateCoordinate throw IllegalArgumentException.
            RPTCoordinateCalculatorRegistry calculatorRegistry = RPTCoordinateCalculatorRegistry.getInstance();
            coordinates[i] = calculatorRegistry.calculateCoordinate(calculatorId, record, calculatorParams);
        }

        Object labelCalculatorId = chartElementSpec.getLabelCalculatorIdentifier();
        String label = null;

        // Without a label calculator identifier the label stays null and the label registry is
        // never consulted.
        if(labelCalculatorId != null) {
            RPTLabelCalculatorRegistry labelCalculatorRegistry = RPTLabelCalculatorRegistry.getInstance();
            label = labelCalculatorRegistry.calculateLabel(
                    labelCalculatorId, record, chartElementSpec.getLabelCalculatorParameters());
        }

        return chartPointFactory.createChartPoint(record, coordinates, label);
    }

    protected RPTChartEvent createChartEvent(IRPTChartPoint chartPoint, int action) {
        return new RPTChartEvent(this, chartPoint, action);
    }

    protected IRPTEventContext createEventContext()
    {
        throw new UnsupportedOperationException( "Not yet implemented" );
    }
}
