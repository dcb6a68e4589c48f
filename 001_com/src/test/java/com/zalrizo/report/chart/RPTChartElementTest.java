/*
 * Starts the shared report system once for the class and builds a chain report holding one chart
 * element. The element's two coordinates come from the Qty and Price fields, and its label is the
 * Symbol field, applied through a template. The points helper feeds a fixed sequence of inserts, a
 * change and a removal, then collects the complete state into a map sorted by record id. The XML
 * test defines the same chart in XML and compares both maps. The tests that create reports
 * unregister them in finally blocks.
 */
package com.zalrizo.report.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.RPTTableReportTest;
import com.zalrizo.report.api.impl.RPTClient;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.chart.calculators.RPTFieldValueCalculator;
import com.zalrizo.report.chart.calculators.RPTTemplateLabelCalculator;
import com.zalrizo.report.chart.xml.RPTChartElementSpecToStringConverter;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A chart element fed with orders: one point a record, at (Qty, Price), labelled from a template;
 * an updated record moves its point and a deleted one takes it away. The same chart read from its
 * XML definition has the same points. The default chart spec can be written as XML.
 */
public class RPTChartElementTest {

    @BeforeClass
    public static void start() throws Exception {
        RPTTableReportTest.startReportSystem();
    }

    @AfterClass
    public static void stop() {
        RPTTableReportTest.stopReportSystem();
    }

    /**
     * Calculator parameters with a single entry: the field id parameter set to the given field
     * name.
     */
    static RPTCalculatorParameters field(String fieldId) {
        return new RPTCalculatorParameters(new Object[] { RPTFieldValueCalculator.PARAMETER_FIELD_ID }, new Object[] { fieldId });
    }

    /** Feeds the orders to the report and returns its points by record id. */
    Map<Object, String> points(IRPTReport report) throws Exception {
        IRPTRecordContext context = RPTTableReportTest.ordersContext();
        RPTRecordEventContext eventContext = new RPTRecordEventContext(context);
        // Three orders are inserted, order 1 is then changed from Qty 100, Price 10.5 to Qty 120,
        // Price 11, and order 3 is removed. The state should therefore hold points only for orders
        // 1 and 2, with order 1 at its changed values.
        report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
            RPTTableReportTest.order(context, "1", "IBM", 100, 10.5), false));
        report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
            RPTTableReportTest.order(context, "2", "MSFT", 5, 300), false));
        report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
            RPTTableReportTest.order(context, "3", "SUN", 1, 2), false));
        report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_CHANGED,
            RPTTableReportTest.order(context, "1", "IBM", 120, 11), false));
        report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_REMOVED,
            RPTTableReportTest.order(context, "3", "SUN", 1, 2), false));

        // TreeMap keeps the ids sorted, so the map's toString has a fixed order that can be
        // compared as a string.
        final Map<Object, String> points = new TreeMap<Object, String>();
        final CountDownLatch last = new CountDownLatch(1);
        // The state may arrive in several state events; points are collected from each one, and
        // the latch is released on the event marked last.
        report.requestState(new IRPTEventListener() {
            public void processEvent(RPTEvent event) {
                if (event instanceof RPTStateEvent) {
                    for (RPTEvent e : ((RPTStateEvent) event).getEvents()) {
                        IRPTChartPoint p = ((RPTChartEvent) e).getChartPoint();
                        points.put(p.getIdentifier(), p.getLabel() + "@" + p.getCoordinateValueAt(0) + "," + p.getCoordinateValueAt(1));
                    }
                    if (((RPTStateEvent) event).isLast())
                        last.countDown();
                }
            }
        }, RPTCompleteStateQuery.getDefaultInstance());
        // Fails if the last state event does not arrive within 5 seconds.
        assertTrue(last.await(5, TimeUnit.SECONDS));
        return points;
    }

    IRPTReport javaReport() throws Exception {
        // Coordinate 0 comes from Qty and coordinate 1 from Price, so order 1 reads 120.0,11.0,
        // and the label template $(Symbol) gives IBM.
        RPTChartElementSpec chart = new RPTChartElementSpec(
            new Object[] { RPTFieldValueCalculator.IDENTIFIER, RPTFieldValueCalculator.IDENTIFIER },
            new IRPTCoordinateCalculatorParameters[] { field("Qty"), field("Price") },
            RPTTemplateLabelCalculator.IDENTIFIER,
            new RPTCalculatorParameters(new Object[] { RPTTemplateLabelCalculator.PARAMETER_TEMPLATE_STRING }, new Object[] { "$(Symbol)" }),
            null);
        return RPTSystem.getReportManager("local").createReport(
            new RPTChainReportSpec("ordersChart", new IRPTElementSpec[] { chart }));
    }

    @Test
    public void chartElementHasAPointForEachRecord() throws Exception {
        try {
            assertEquals("{1=IBM@120.0,11.0, 2=MSFT@5.0,300.0}", points(javaReport()).toString());
        } finally {
            // Unregistered in finally, so the report is removed even when the assertion fails.
            RPTSystem.getReportManager("local").unregisterReport("ordersChart");
        }
    }

    @Test
    public void chartFromItsXmlDefinitionHasThePointsOfTheJavaSpec() throws Exception {
        // calc is the opening of a coordinate calculator element, up to its field id value; each
        // use closes it with the field name.
        String calc = "<CoordinateCalculator id=\"" + RPTFieldValueCalculator.IDENTIFIER + "\"><Parameter id=\""
            + RPTFieldValueCalculator.PARAMETER_FIELD_ID + "\" value=\"";
        new RPTClient().createReport("test", "local", XMLData.valueOf("<Report><ReportSpecification type=\"chainReport\" name=\"ordersChartXml\">"
            + "<ReportElement type=\"chart\" chartMetaDataName=\"Orders\"><CoordinateCalculatorList>"
            + calc + "Qty\"/></CoordinateCalculator>" + calc + "Price\"/></CoordinateCalculator></CoordinateCalculatorList>"
            + "<LabelCalculator id=\"" + RPTTemplateLabelCalculator.IDENTIFIER + "\"><Parameter id=\""
            + RPTTemplateLabelCalculator.PARAMETER_TEMPLATE_STRING + "\" value=\"$(Symbol)\"/></LabelCalculator>"
            + "</ReportElement></ReportSpecification></Report>"));
        try {
            // javaReport registers ordersChart here as well, so the finally block unregisters it
            // together with the XML report.
            assertEquals(points(javaReport()), points(RPTUtilityFunctions.getReport("local", "ordersChartXml")));
        } finally {
            RPTSystem.getReportManager("local").unregisterReport("ordersChart");
            RPTSystem.getReportManager("local").unregisterReport("ordersChartXml");
        }
    }

    @Test
    public void defaultChartSpecIsWrittenAsXml() throws Exception {
        RPTChartElementSpecToStringConverter converter = new RPTChartElementSpecToStringConverter();
        String xml = converter.convertRPTElementSpecToString(converter.createDefaultSpec());
        assertTrue(xml, xml.contains("<LabelCalculator"));
    }
}
