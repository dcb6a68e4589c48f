/*
 * Fills a compiled JasperReports template with the caller's parameters and saves the result to a
 * resource as PDF, RTF, XLS or CSV, chosen by the file extension. execute first puts in missing
 * parameter defaults. It then formats the descriptor's report-reference template from an
 * ampersand-escaped copy of the parameters and finds or creates each referenced report. The
 * reports and parameters are stored in an environment object, which is itself passed to the fill
 * as a parameter. createExporter fills the report and configures the matching exporter, using an
 * unpaged filler for xls and csv; execute then exports into memory and saves the bytes. Reports
 * created during a run are detached and unregistered afterwards, and runs on the same descriptor
 * are serialized by locking it.
 */
package com.zalrizo.report.export.jasperreports;

import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.export.IRPTExportTemplateDescriptor;
import com.zalrizo.report.export.IRPTExportTemplateExecutor;
import com.zalrizo.report.export.IRPTExportTemplateParameter;
import com.zalrizo.report.export.RPTExportException;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.MapValueProvider;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporterParameter;
import net.sf.jasperreports.engine.fill.JRBaseFiller;
import net.sf.jasperreports.engine.fill.JRFillInterruptedException;
import net.sf.jasperreports.engine.fill.JRFiller;
import net.sf.jasperreports.engine.fill.JRHorizontalFiller;
import net.sf.jasperreports.engine.fill.JRVerticalFiller;

/**
 * This class is used to run an IReport report template to export it into selected format.
 */
public class RPTExportTemplateExecutor implements IRPTExportTemplateExecutor {
    /** string constant for PDF file extension */
    private static final String PDF_EXTENSION = "pdf";

    /** string constant for rtf file extension */
    private static final String RTF_EXTENSION = "rtf";

    /** string constant for Excel file extension */
    private static final String XLS_EXTENSION = "xls";

    /** string constant for CSV file extension */
    private static final String CSV_EXTENSION = "csv";

    /** report parameter set to false for grid exports */
    private static final String PRINT_PAGE_NUMBER_PARAMETER = "PrintPageNumber";
    /** extensions for which grid exporting is used */
    private static final SortedSet<String> gridExportExtensions //
    = Collections.unmodifiableSortedSet(new TreeSet<String>(Arrays.asList(
            new String[] {
                    XLS_EXTENSION, //
                    CSV_EXTENSION //
            }//
            )));

    /**
     * Set once in the constructor and never null; it is also the lock in execute, and
     * createExporter requires it to be an RPTExportTemplateDescriptor, otherwise its cast throws
     * ClassCastException.
     */
    private final IRPTExportTemplateDescriptor templateDescriptor;

    /**
     * Constructor
     * 
     * @param templateDescriptor is used to describe columns and parameter for doing a report export.
     */
    public RPTExportTemplateExecutor(IRPTExportTemplateDescriptor templateDescriptor) {
        if (templateDescriptor == null) {
            throw new IllegalArgumentException("Parameter templateDescriptor can not be null");
        }
        this.templateDescriptor = templateDescriptor;
    }

    /**
     * The caller's parameters map is changed in place: missing String defaults, the environment
     * entry and, for grid formats, the page-number flag are all put into it.
     */
    @Override
    public void execute(Map parameters, String outputResource) throws RPTExportException {
        if (outputResource == null) {
            throw new IllegalArgumentException("Parameter outputResource can not be null");
        }
        // Holding the descriptor's monitor for the whole run means two exports using the same
        // descriptor, and so the same compiled report, run one after another rather than at once.
        synchronized (templateDescriptor) {
            long start = System.currentTimeMillis();

            // Collects only reports created by this run, so the finally block releases those and
            // leaves reports that already existed registered.
            final List<IRPTReport> createdReports = new ArrayList<IRPTReport>();
            try {
                RPTExportJasperReportEnvironment env = new RPTExportJasperReportEnvironment();

                // set default values
                for (IRPTExportTemplateParameter templateParameter : templateDescriptor.getParameters()) {
                    // An omitted parameter is an error unless its definition has a default. Only
                    // String-typed defaults are copied in, as the default Value's string form; for
                    // any other class the key stays absent from the map.
                    if (!parameters.containsKey(templateParameter.getParameterName())) {
                        if (!templateParameter.isDefaultValue()) {
                            throw RPTExportException.createParamIsUndefined(templateParameter.getParameterName());
                        }
                        if (String.class.equals(templateParameter.getParameterClass())) {
                            Value defaultValue = templateParameter.getDefaultValue();
                            parameters.put(templateParameter.getParameterName(), defaultValue.stringValue());
                        }
                    }
                }
                // resolve all reports
                Map escapedParameters = escapeAmpersands(parameters);
                // The reference template is formatted from the escaped copy so that an ampersand
                // in a value, e.g. "A&B" turning into "A&amp;B", does not break the XML parse; the
                // fill below still gets the raw values.
                final IRPTReportReference[] reportReferences = //
                resolveReportReferences(templateDescriptor.getReportReferences(), escapedParameters);
                // Each reference is looked up first, and a new report is created from the
                // reference's managers and report info only when none is found; either way the
                // report is stored in the environment under the reference's report name.
                for (IRPTReportReference reportReference : reportReferences) {
                    IRPTReport report = //
                    RPTUtilityFunctions.findReport(reportReference);

                    if (report == null) {
                        report = RPTUtilityFunctions.createReport(//
                                reportReference.getManagersReportIsRegisteredWith(),//
                                reportReference.getReportInfo(), //
                                false);
                        /*
                         * reports created here are released again in the finally block
                         */
                        createdReports.add(report);
                    }
                    env.putReport(reportReference.getReportName(), report);
                }

                /* saving all resolved reports and parameters in env */
                env.setParemeters(parameters);

                /*
                 * the following line there in order env will be available inside report on server side
                 */
                parameters.put("JASPER_REPORT_ENVIRONMENT_PARAMETER", env);

                /* getting exporter */
                final JRAbstractExporter exporter = createExporter(outputResource, parameters);

                if (exporter != null) {
                    /* exporting report section */
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The whole export is buffered in memory and saved only after exportReport
                    // returns, so a failing export writes nothing to outputResource.
                    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
                    exporter.exportReport();

                    /* saving report into outputResource */
                    ResourceLoader.save(outputResource, out.toByteArray());
                }

            } catch (RPTException e) {
                // Lookup, creation and save errors are wrapped without logging; only JRException
                // below is logged before wrapping.
                throw new RPTExportException(e);
            } catch (ResourceLoaderException e) {
                throw new RPTExportException(e);
            } catch (JRException e) {
                GlobalSystem.getLogFacility().error().write(e);

                throw new RPTExportException(e);
            } finally {

                // Runs on success and on failure: logs the elapsed time, then releases the reports
                // created above. An RPTException here is thrown from the finally block, so it
                // takes the place of any exception already propagating from the try.
                try {
                    long end = System.currentTimeMillis();
                    GlobalSystem.getLogFacility().debug().write("Report exporting has taken " + (end - start) + " millis.");
                    releaseReports(createdReports.toArray(new IRPTReport[createdReports.size()]));
                } catch (RPTException e) {
                    throw new RPTExportException(e);
                }

            }
        }
    }

    /**
     * Fills the compiled report and returns an exporter already holding the print, chosen by the
     * lower-cased extension of outputResource, e.g. "Sales.XLS" gives "xls". The fill runs before
     * the format check, so an unsupported extension such as "txt" still goes through a full fill
     * before createIllegalFileExtension is thrown.
     */
    protected JRAbstractExporter createExporter(String outputResource, Map<Object, Object> parameters) throws RPTExportException, JRException {
        JRAbstractExporter exporter = null;
        JasperReport jasperReport = ((RPTExportTemplateDescriptor) templateDescriptor).getCompiledReport();

        final String extension = UtilityFunctions.getFileExt(outputResource).toLowerCase();

        JasperPrint print = null;

        // fill data
        if (gridExportExtensions.contains(extension)) {
            // For xls and csv the caller's map gets PrintPageNumber=false and the fill uses the
            // custom Filler; every other extension uses the standard JasperFillManager.
            parameters.put(PRINT_PAGE_NUMBER_PARAMETER, Boolean.FALSE);

            print = FillManager.fillReport(jasperReport, parameters);
        } else {
            print = JasperFillManager.fillReport(jasperReport, parameters);
        }

        if (PDF_EXTENSION.equals(extension)) {
            exporter = new JRPdfExporter();
        } else if (XLS_EXTENSION.equals(extension)) {
            // Both grid exporters take the descriptor's grid export parameters; the xls one also
            // names its single sheet after the template and turns on cell type detection.
            exporter = new RPTXlsExporter(templateDescriptor.getGridExportParameters());
            exporter.setParameter(JRXlsAbstractExporterParameter.SHEET_NAMES, //
                    new String[] { ((RPTExportTemplateDescriptor) templateDescriptor).getTemplateName() });
            exporter.setParameter(JRXlsAbstractExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
        } else if (CSV_EXTENSION.equals(extension)) {
            exporter = new RPTCsvExporter(templateDescriptor.getGridExportParameters());
        } else if (RTF_EXTENSION.equals(extension)) {
            exporter = new JRRtfExporter();
        }

        if (exporter == null) {
            throw RPTExportException.createIllegalFileExtension(outputResource);
        }
        // Every exporter gets the same filled print here; the output stream is left for execute to
        // set.
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
        return exporter;
    }

    /**
     * For each report, first detaches it from its source report references, then unregisters it by
     * name from every manager it is registered with. A manager name RPTSystem cannot resolve
     * throws at once, so reports later in the array are not released.
     */
    private void releaseReports(IRPTReport[] reports) //
            throws RPTAccessException, RPTIllegalListenerException, RPTReportRegistrationException {
        for (IRPTReport report : reports) {
            RPTUtilityFunctions.detachReportFromSources(report, report.getRuntimeInfo().getSourceReportReferences());

            for (String managerName : report.getRuntimeInfo().getManagersReportIsRegisteredWith()) {
                final IRPTReportManager reportMgr = RPTSystem.getReportManager(managerName);
                if (null == reportMgr) {
                    throw RPTAccessException.createCannotAccessManager(managerName, null);
                }
                reportMgr.unregisterReport(report.getName());

            }
        }
    }

    /**
     * Every key in the template must be a key of the map before formatting, so a missing value is
     * reported by its key name as an undefined parameter; a key mapped to null passes this check.
     * The formatted text is then parsed as XML data into the reference array.
     */
    private IRPTReportReference[] resolveReportReferences(String referencesTemplate, Map parameters)
            throws RPTExportException, RPTException {
        TextFormatter formatter = new TextFormatter();
        String[] keys = formatter.getKeys(referencesTemplate);
        Set keySet = parameters.keySet();
        for (String key : keys) {
            if (!keySet.contains(key)) {
                throw RPTExportException.createParamIsUndefined(key.toString());
            }
        }
        String formatedText = formatter.format(referencesTemplate, new MapValueProvider(parameters));

        return RPTXmlUtilityFunctions.loadReportReferenceListWithSources( //
                        XMLData.valueOf(formatedText), //
                        false, null, true);
    }

    /**
     * For each of the Strings in the parameters value which contain an ampersand (&) which isn't part of an ampersand escape sequence, escape all of these ampersands
     * 
     * @param parameters
     * @return new copy Map with escaped ampersands
     */
    private Map escapeAmpersands(Map parameters) {
        // Builds a new HashMap so the caller's map keeps its raw values; non-String values are
        // copied unchanged. For a String such as "x & y" the copy holds "x &amp; y", while an
        // existing "&amp;" is not escaped again.
        Map ret = new HashMap();
        for (Object name : parameters.keySet()) {
            Object value = parameters.get(name);
            if (value instanceof String) {
                String newValue = //
                XMLDataUtil.replaceAmpersandsWithoutRepeating((String) value);
                if (!newValue.equals(value))
                    value = newValue;
            }
            ret.put(name, value);
        }
        return ret;
    }
    @SuppressWarnings("unused")
    private void doNothing(Map parameters) {
    }

    /**
     * Used only for grid formats; it delegates straight to Filler.
     */
    private static class FillManager {

        public static JasperPrint fillReport(JasperReport jasperReport, Map parameters) throws JRException {
            return Filler.fillReport(jasperReport, parameters);
        }
    }

    /**
     * Filler whose vertical and horizontal fillers call setPageHeight(Integer.MAX_VALUE) in their constructors,
     * so that grid exports are not split into pages.
     */
    private static class Filler {

        /**
         * An interrupted fill is rethrown as a JRException carrying only a message, so callers see
         * a single exception type.
         */
        public static JasperPrint fillReport(JasperReport jasperReport, Map parameters) throws JRException {
            JRBaseFiller filler = createFiller(jasperReport);
            try {
                return filler.fill(parameters);
            } catch (JRFillInterruptedException e) {
                throw new JRException("The report filling thread was interrupted.");
            }
        }

        /**
         * 
         * @see net.sf.jasperreports.engine.fill.JRFiller#createFiller(net.sf.jasperreports.engine.JasperReport)
         */
        public static JRBaseFiller createFiller(JasperReport jasperReport) throws JRException {
            // Chooses the subclass matching the report's print order; for any order other than
            // vertical or horizontal the result stays null.
            JRBaseFiller filler = null;
            switch (jasperReport.getPrintOrder()) {
            case JRReport.PRINT_ORDER_VERTICAL: {
                filler = new VerticalFiller(jasperReport);
                break;
            }
            case JRReport.PRINT_ORDER_HORIZONTAL: {
                filler = new HorizontalFiller(jasperReport);
                break;
            }
            default: {
                break;
            }
            }
            return filler;
        }

    }

    /**
     * setPageHeight runs after the superclass constructor, so Integer.MAX_VALUE overrides the page
     * height taken from the report.
     */
    private static class HorizontalFiller extends JRHorizontalFiller {
        protected HorizontalFiller(JasperReport jasperReport) throws JRException {
            super(jasperReport);

            // page height
            setPageHeight(Integer.MAX_VALUE);
        }
    }
    /**
     * Same override as HorizontalFiller, for reports printed in vertical order.
     */
    private static class VerticalFiller extends JRVerticalFiller {
        protected VerticalFiller(JasperReport jasperReport) throws JRException {
            super(jasperReport);

            // page height
            setPageHeight(Integer.MAX_VALUE);
        }
    }
}
