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
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.chart.calculators.RPTFieldValueCalculator;
import com.zalrizo.report.chart.calculators.RPTTemplateLabelCalculator;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.system.RPTSystem;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A chart element fed with orders: one point a record, at (Qty, Price), labelled from a template;
 * an updated record moves its point and a deleted one takes it away.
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

    static RPTCalculatorParameters field(String fieldId) {
        return new RPTCalculatorParameters(new Object[] { RPTFieldValueCalculator.PARAMETER_FIELD_ID }, new Object[] { fieldId });
    }

    @Test
    public void chartElementHasAPointForEachRecord() throws Exception {
        RPTChartElementSpec chart = new RPTChartElementSpec(
            new Object[] { RPTFieldValueCalculator.IDENTIFIER, RPTFieldValueCalculator.IDENTIFIER },
            new IRPTCoordinateCalculatorParameters[] { field("Qty"), field("Price") },
            RPTTemplateLabelCalculator.IDENTIFIER,
            new RPTCalculatorParameters(new Object[] { RPTTemplateLabelCalculator.PARAMETER_TEMPLATE_STRING }, new Object[] { "$(Symbol)" }),
            null);
        IRPTReport report = RPTSystem.getReportManager("local").createReport(
            new RPTChainReportSpec("ordersChart", new IRPTElementSpec[] { chart }));
        try {
            IRPTRecordContext context = RPTTableReportTest.ordersContext();
            RPTRecordEventContext eventContext = new RPTRecordEventContext(context);
            report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
                RPTTableReportTest.order(context, "1", "IBM", 100, 10.5), false));
            report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
                RPTTableReportTest.order(context, "2", "MSFT", 5, 300), false));
            report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
                RPTTableReportTest.order(context, "3", "SUN", 1, 2), false));
            report.processEvent(new RPTRecordEvent(this, eventContext, 2,
                RPTTableReportTest.order(context, "1", "IBM", 120, 11), false));
            report.processEvent(new RPTRecordEvent(this, eventContext, 1,
                RPTTableReportTest.order(context, "3", "SUN", 1, 2), false));

            final Map<Object, String> points = new TreeMap<Object, String>();
            final CountDownLatch last = new CountDownLatch(1);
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
            assertTrue(last.await(5, TimeUnit.SECONDS));
            assertEquals("{1=IBM@120.0,11.0, 2=MSFT@5.0,300.0}", points.toString());
        } finally {
            RPTSystem.getReportManager("local").unregisterReport("ordersChart");
        }
    }
}
