/*
 * Reads the DiagnosticsCenter settings once, in the constructor, from the attributes and child
 * elements of one XML element, and falls back to defaults for absent attributes; every getter just
 * returns a stored result. With null XML data each field keeps its initializer: interval and
 * thresholds take their defaults, the queue configs and logged templates are empty arrays, and the
 * log facility name and actions-list data stay null. The raw XMLData is also kept, because
 * DiagnosticsCenter hands it on to the CPU usage config processor to parse further sections.
 */
package com.zalrizo.util.diagnostics;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IDebugStringProvider.Level;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IDiagnosticsCenterConfigProvider interface to provide 
 * DiagnosticsCenter configuration data represented by XMLData instance.
 * 
 */
public class DiagnosticsCenterConfigProvider
    implements IDiagnosticsCenterConfigProvider
{
    private static final String diagnoseIntervalAttribute = "diagnoseInterval";
    private static final String freeMemoryThresholdAttribute = "freeMemoryThreshold";
    private static final String dumpHeapOnTroubleAttribute = "dumpHeapOnMemMonitorTrouble";
    private static final String doThreadDumpAttribute = "doThreadDump";
    private static final String outputLogFacilityNameAttribute = "outputLogFacilityName";
    private static final String loggedDiagnosablesAttribute = "loggedDiagnosables";
    private static final String timeDiagnosticsEnabledAttribute = "timeDiagnosticsEnabled";
    private static final String eventDiagnosticsEnabledAttribute = "eventDiagnosticsEnabled";
    private static final String eventDiagnosticsLevelAttribute = "eventDiagnosticsLevel";
    private static final String eventDiagnosticsTemplatesAttribute = "eventDiagnosticsTemplates";
    private static final String eventDiagnosticsConsoleOutputAttribute = "eventDiagnosticsConsoleOutputEnabled";
    
    private static final String diagnosableQueueElement = "DiagnosableQueue";
    private static final String debugAttribute = "debug";
    private static final String nameTemplateAttribute = "nameTemplate";
    private static final String debugSizeIncrementAttribute = "debugSizeIncrement";
    private static final String debugSizeThresholdAttribute = "debugSizeThreshold";
    private static final String troubleSizeThresholdAttribute = "troubleSizeThreshold";
    private static final String troubleTrailingThresholdAttribute = "troubleTrailingThreshold";
    
    private static final String actionsListElement = "ActionsList";
    
    private static final String listSeparator = ",";
    
    /**
     * In seconds; DiagnosticsCenter multiplies it by 1000 for the timer, so the default of 60
     * schedules diagnose() every 60000 ms.
     */
    private static final int defaultDiagnoseInterval = 60;
    private static final int defaultFreeMemoryThreshold = 5;
    private static final boolean defaultDoThreadDump = false;
    private static final boolean defaultTimeDiagnosticsEnabled = false;
    private static final Level defaultEventDiagnosticsLevel = Level.MIN;
    private static final boolean defaultEventDiagnosticsEnabled = false;
    
    private XMLData configData;
    private int freeMemoryThreshold = defaultFreeMemoryThreshold;
    private int diagnoseInterval = defaultDiagnoseInterval;
    private XMLData[] actionsListConfigDatas;
    /**
     * Starts as a non-null empty array because DiagnosticsCenter.getQueueConfig loops over it
     * directly and returns the default queue config when nothing matches.
     */
    private DiagnosableQueueConfig[] diagnosableQueueConfigs = DiagnosableQueueConfig.EMPTY_ARRAY;
    /**
     * Only consulted by DiagnosticsCenter when outputLogFacilityName is non-null, and it is then
     * iterated directly in registerDiagnosable, so it must not be null in that case.
     */
    private String[]             loggedDiagnosableNameTemplates = EmptyArrays.STRING_ARRAY;
    private String               outputLogFacilityName;
    
    private boolean timeDiagnosticsEnabled = defaultTimeDiagnosticsEnabled;
    private boolean eventDiagnosticsEnabled = defaultEventDiagnosticsEnabled;
    private Level eventDiagnosticsLevel = defaultEventDiagnosticsLevel;
    private String[] eventDiagnosticsObjectsTemplates = EmptyArrays.STRING_ARRAY;
    private boolean eventDiagnosticsToStandardOutput = false;
    
    private boolean dumpHeapOnTroubleState;
    private boolean doThreadDumpEnabled;

    public DiagnosticsCenterConfigProvider(XMLData configData)
    {
        this.configData = configData;
        if (null != configData)
        {
            this.freeMemoryThreshold = configData.getAttributeIntValue(freeMemoryThresholdAttribute, defaultFreeMemoryThreshold);
            this.dumpHeapOnTroubleState = configData.getAttributeBooleanValue(dumpHeapOnTroubleAttribute, false);
            this.doThreadDumpEnabled = configData.getAttributeBooleanValue(doThreadDumpAttribute, defaultDoThreadDump);
            this.diagnoseInterval = configData.getAttributeIntValue(diagnoseIntervalAttribute, defaultDiagnoseInterval);
            // Boolean.getBoolean is true only when the JVM system property is set to "true",
            // ignoring case. Otherwise outputLogFacilityName stays null, and DiagnosticsCenter
            // then creates no log facility, no logged set and no per-cycle log message.
            if (Boolean.getBoolean("enableDiagnosticsLogging"))
            {
                this.outputLogFacilityName = configData.getAttributeStringValue(outputLogFacilityNameAttribute, null);
                // The comma-separated list is split, and the current empty array is passed as the
                // fallback, so a missing attribute leaves the templates empty.
                this.loggedDiagnosableNameTemplates = configData.getAttributeArrayValue(loggedDiagnosablesAttribute, listSeparator, true, this.loggedDiagnosableNameTemplates);
            }
            
            // time diagnostics
            this.timeDiagnosticsEnabled = configData.getAttributeBooleanValue(timeDiagnosticsEnabledAttribute, defaultTimeDiagnosticsEnabled);
            this.eventDiagnosticsEnabled = configData.getAttributeBooleanValue(eventDiagnosticsEnabledAttribute, defaultEventDiagnosticsEnabled);
            this.eventDiagnosticsToStandardOutput = configData.getAttributeBooleanValue(eventDiagnosticsConsoleOutputAttribute, false);
            this.eventDiagnosticsObjectsTemplates = configData.getAttributeArrayValue(eventDiagnosticsTemplatesAttribute, listSeparator, true, this.eventDiagnosticsObjectsTemplates);
            String eventDiagnosticsLevelAsStr = configData.getAttributeStringValue(eventDiagnosticsLevelAttribute, null);
            // Parsed ignoring case; without the attribute the level stays MIN.
            if (eventDiagnosticsLevelAsStr != null)
                this.eventDiagnosticsLevel = Level.valueOfIgnoreCase(eventDiagnosticsLevelAsStr);
            
            ISizedIterator diagnosableQueueConfIterator = configData.getDocumentPartsByTagName(diagnosableQueueElement);
            // The array is sized from the iterator and filled by exactly that many next() calls.
            // Document order is kept, and it matters because getQueueConfig returns the first
            // config whose name template matches.
            diagnosableQueueConfigs = new DiagnosableQueueConfig[diagnosableQueueConfIterator.size()];
            for (int i = 0; i < diagnosableQueueConfigs.length; ++i)
            {
                XMLData conf = (XMLData) diagnosableQueueConfIterator.next();
                // Per-element defaults apply: debug true, trouble size threshold 1000, trailing
                // threshold 100, debug size threshold 300 and debug size increment 200. The name
                // template has no default.
                diagnosableQueueConfigs[i] = new DiagnosableQueueConfig(
                    conf.getAttributeBooleanValue(debugAttribute, true),
                    conf.getAttributeStringValue(nameTemplateAttribute),
                    conf.getAttributeIntegerValue(troubleSizeThresholdAttribute, 1000),
                    conf.getAttributeIntegerValue(troubleTrailingThresholdAttribute, 100),
                    conf.getAttributeIntegerValue(debugSizeThresholdAttribute, 300),
                    conf.getAttributeIntegerValue(debugSizeIncrementAttribute, 200));
            }
            
            ISizedIterator actionsListIterator = configData.getDocumentPartsByTagName(actionsListElement, false);
            // When no ActionsList element exists, actionsListConfigDatas stays null;
            // DiagnosticsCenter checks for null and empty before building entries.
            if ((null != actionsListIterator) && (0 < actionsListIterator.size()))
            {
                List<XMLData> actionsListDatas = new ArrayList<XMLData>(actionsListIterator.size());
                while (actionsListIterator.hasNext())
                {
                    actionsListDatas.add((XMLData) actionsListIterator.next());
                }
                // Elements are kept unparsed. DiagnosticsCenter turns each one into an
                // ActionListEntry, which throws IllegalStateException when the names attribute is
                // empty or no Action child is present, so a bad entry fails the DiagnosticsCenter
                // constructor rather than this one.
                this.actionsListConfigDatas = actionsListDatas.toArray(new XMLData[actionsListDatas.size()]);
            }
        }
    }
    
    @Override
    public int getFreeMemoryThreshold()
    {
        return this.freeMemoryThreshold;
    }
    
    @Override
    public boolean shouldDumpHeapOnTroubleState()
    {
        return this.dumpHeapOnTroubleState;
    }
    
    @Override
    public boolean doThreadDump()
    {
        return this.doThreadDumpEnabled;
    }
    
    @Override
    public int getDiagnoseInterval()
    {
        return this.diagnoseInterval;
    }
    
    @Override
    public DiagnosableQueueConfig[] getDiagnosableQueueConfigs()
    {
        // Returns the stored array itself, not a copy, so element changes made by a caller are
        // also seen here.
        return this.diagnosableQueueConfigs;
    }
    
    @Override
    public XMLData[] getActionsListConfigDatas()
    {
        return this.actionsListConfigDatas;
    }
    
    
    @Override
    public String[] getLoggedDiagnosableNameTemplates()
    {
        return loggedDiagnosableNameTemplates;
    }


    @Override
    public String getOutputLogFacilityName()
    {
        return outputLogFacilityName;
    }
    
    @Override
	public boolean isTimeDiagnosticsEnabled()
	{
		return timeDiagnosticsEnabled;
	}
    
    @Override
    public boolean isEventDiagnosticsEnabled()
    {
    	return eventDiagnosticsEnabled;
    }
    
    @Override
    public Level getEventDiagnosticsLevel()
    {
    	return eventDiagnosticsLevel;
    }
    
    @Override
    public String[] getEventDiagnosticsObjectsTemplates()
    {
    	return eventDiagnosticsObjectsTemplates;
    }
    
    @Override
    public boolean isEventDiagnosticsToStandartOutput()
    {
    	return eventDiagnosticsToStandardOutput;
    }

    @Override
    public XMLData getXMLData()
    {
        // Null when the provider was built from null data; the CPU usage processor receives it as
        // is.
        return this.configData;
    }

}
