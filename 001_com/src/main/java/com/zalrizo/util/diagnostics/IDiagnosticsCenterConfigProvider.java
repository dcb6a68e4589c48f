package com.zalrizo.util.diagnostics;

import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.xml.XMLData;

/**
 * Interface for any classes that can provide config data for Diagnostics Center.
 */
public interface IDiagnosticsCenterConfigProvider
{
    /**
     * Returns user-defined free memory threshold (percent) 
     * to detect process trouble state.
     */
    int getFreeMemoryThreshold();

    /**
     * Returns true, if the heap should be dumped on trouble state.
     */
    boolean shouldDumpHeapOnTroubleState();

    /**
     * Should do thread dumps to log.
     */
    boolean doThreadDump();

    /**
     * Returns user-defined time interval in ms
     * for process diagnose timer.
     */
    int getDiagnoseInterval();

    /**
     * @return all configured {@link DiagnosableQueueConfig diagnosable queue configurations}
     */
    DiagnosableQueueConfig[] getDiagnosableQueueConfigs();

    /**
     * user-defined templates for names
     * of diagnosable objects
     * that should be logged.
     */
    String[] getLoggedDiagnosableNameTemplates();

    /**
     * @return setting specifying "should logger log time diagnostics"
     */
    boolean isTimeDiagnosticsEnabled();

    /**
     * @return setting specifying "should logger log event diagnostics"
     */
    boolean isEventDiagnosticsEnabled();

    /**
     * @return setting specifying event diagnostics level
     * @see IDebugStringProvider.Level
     */
    IDebugStringProvider.Level getEventDiagnosticsLevel();

    /**
     * @return tamplates for filtering by object
     * class name in event diagnostics
     */
    String[] getEventDiagnosticsObjectsTemplates();

    /**
     * @return Returns true if event diagnostics
     * will write to standart output at the same time
     * when it writes in log.
     */
    boolean isEventDiagnosticsToStandartOutput();

    /**
     * @return user defined XML data for Actions List
     *         (if some Actions List defined)
     */
    XMLData[] getActionsListConfigDatas();

    /**
     * @return the name of the facility to use for logging
     */
    String getOutputLogFacilityName();

    /**
     * @return XML data from which this config was created,
     * and which describes this config.
     */
    XMLData getXMLData();
}
