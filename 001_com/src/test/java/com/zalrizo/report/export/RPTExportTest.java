/*
 * Once for the class, starts the shared report system, loads export templates from a classpath
 * descriptor file, and creates an orders report with Symbol and Qty columns holding two orders.
 * Teardown undoes these steps in reverse order. The export helpers run a named template's
 * executor, with the report name as a parameter, and write into the test's temporary folder. The
 * tests then check the written files' content or leading bytes. The fixed-width export goes
 * through the level exporter into a string instead.
 */
package com.zalrizo.report.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTTableReportTest;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.util.importexport.IRPTImportExportConfig;
import com.zalrizo.report.util.importexport.RPTImportExportConfigCreator;
import com.zalrizo.report.util.importexport.RPTLevelExporter;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A table report exported through its JasperReports template to PDF, CSV and XLS.
 */
public class RPTExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        RPTTableReportTest.startReportSystem();
        // The registry is initialized after the report system starts and before any template is
        // looked up.
        RPTExportTemplateDescriptorRegistry.initialize("classpath://com/zalrizo/report/export-templates.xml");
        IRPTReport report = RPTSystem.getReportManager("local").createReport(new RPTChainReportSpec("orders",
            new IRPTElementSpec[] { new RPTTableElementSpec(new Object[] { "Symbol", "Qty" }, "Orders", null) }));
        IRPTRecordContext context = RPTTableReportTest.ordersContext();
        RPTRecordEventContext eventContext = new RPTRecordEventContext(context);
        report.processEvent(new RPTRecordEvent(RPTExportTest.class, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
            RPTTableReportTest.order(context, "1", "IBM", 100, 10.5), false));
        report.processEvent(new RPTRecordEvent(RPTExportTest.class, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
            RPTTableReportTest.order(context, "2", "MSFT", 5, 300), false));
    }

    @AfterClass
    public static void stop() throws Exception {
        RPTSystem.getReportManager("local").unregisterReport("orders");
        RPTExportTemplateDescriptorRegistry.uninitialize();
        RPTTableReportTest.stopReportSystem();
    }

    File export(String extension) throws Exception {
        // Orders is the template used unless another one is named.
        return export("Orders", extension);
    }

    File export(String template, String extension) throws Exception {
        // One file per extension, so the PDF, CSV and XLS exports in one test do not overwrite
        // each other.
        File out = new File(folder.getRoot(), "orders." + extension);
        Map<String, Object> parameters = new HashMap<String, Object>();
        // ReportName selects the report registered as orders in start.
        parameters.put("ReportName", "orders");
        RPTExportTemplateDescriptorRegistry.getInstance().getTemplateDescriptor(template).getExecutor()
            .execute(parameters, "file://" + out.getAbsolutePath());
        // A missing or empty output file fails here, before its content is read.
        assertTrue(out.length() > 0);
        return out;
    }

    @Test
    public void reportIsExportedToPdfCsvAndXls() throws Exception {
        String csv = new String(Files.readAllBytes(export("csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("IBM") && csv.contains("MSFT") && csv.contains("100"));
        byte[] pdf = Files.readAllBytes(export("pdf").toPath());
        // The PDF output is checked only by its first four bytes, read as ASCII.
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
        byte[] xls = Files.readAllBytes(export("xls").toPath());
        assertEquals((byte) 0xD0, xls[0]);
        assertEquals((byte) 0xCF, xls[1]);
    }

    @Test
    public void reportWithoutTopMarginIsExportedToCsv() throws Exception {
        String csv = new String(Files.readAllBytes(export("OrdersNoTopMargin", "csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("Symbol") && csv.contains("IBM"));
    }

    @Test
    public void fixedWidthExportOfAllFieldsPadsEveryColumn() throws Exception {
        RPTImportExportConfigCreator creator = new RPTImportExportConfigCreator();
        creator.setHeaderRowPresence(IRPTImportExportConfig.HeaderRowPresence.PRESENT);
        creator.setFixedColumnNames(new String[] { "Symbol", "Qty" });
        // Widths 8 and 6 pad each value with spaces: Symbol (6 chars) gets 2 and Qty (3) gets 3,
        // giving "Symbol  Qty   "; likewise IBM and 100 become "IBM     100   ".
        creator.setFixedColumnWidths(new int[] { 8, 6 });
        StringWriter out = new StringWriter();
        RPTLevelExporter.export(creator.get(), RPTSystem.getReportManager("local").getReport("orders"), null, null,
            true, "UTF-8", out, null);
        String text = out.toString();
        assertTrue(text, text.startsWith("Symbol  Qty   ") && text.contains("IBM     100   ") && text.contains("MSFT    5     "));
    }
}
