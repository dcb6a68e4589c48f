package com.zalrizo.util.diagnostics;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.INamed;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.diagnostics.action.IDiagnosticAction;
import com.zalrizo.util.diagnostics.cpu.CpuUsageConfigProcessor;
import com.zalrizo.util.esevent.SystemAlertEvent;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.xml.XMLData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Defines diagnostics object. It is responsible for periodical diagnostics of
 * all registered 
 * {@link IDiagnosable diagnosable} objects and composing alerts about troubled 
 * objects if new diagnostic message is available.
 */
public class DiagnosticsCenter
{
    private static final String clockMonitorPeriodKey = "clockMonitorPeriod"; 
    public static final int TIME_DIAGNOSTICS_LEVEL_MIN = 0;
	public static final int TIME_DIAGNOSTICS_LEVEL_MAX = 1;
	
	/** Default SystemAlert id.
	 */
    public static String SYSTEM_ALERT_ID = "diagnostics.center.alert";
	
    /** Symbolic name of diagnostics object.
     */
    protected String name_;
	
    /** Collection of registered {@link IDiagnosable diagnosables}.
     */
    protected Collection<IDiagnosable> diagnosables_;
	
	/** Flag indicating whether time diagnostics are enabled or not.
	 */
	protected boolean timeDiagnosticsEnabled_ = false;

	/** Flag indicating whether event timing diagnostics are enabled on the system or not.
	 */
	protected boolean eventDiagnosticsEnabled_ = false;
	
	/** Flag indicating whether latency diagnostics are enabled on the system or not.
	 */
	protected boolean latencyDiagnosticsEnabled_;

	/** Flag indicating is full class name should be used in diagnostic output.
	 */
	protected boolean eventDiagnosticsFullClassNameEnabled_ = false;
	
	/** Default memory monitor.
	 */
	protected MemoryMonitor memoryMonitor_;
	
	/** Default thread monitor.
	 */
	protected ThreadMonitor threadMonitor_;
	
	/** List of object name templates to be included in event diagnostics.
	 */
	protected final List<String> eventDiagnosticsObjectsTemplates_;
	
	/** Debug level of providing debug strings in event diagnostics.
	 */
	protected IDebugStringProvider.Level eventDiagnosticsLevel_ 
		= IDebugStringProvider.Level.MIN;
	
	/** Debug level of time diagnostics.
	 */
	protected int timeDiagnosticsLevel_ = TIME_DIAGNOSTICS_LEVEL_MIN;

	/** Variable indicating whether to send all event diagnostics
	 * directly to the standard output or not.
	 */
	protected boolean eventDiagnosticsToStandartOutput_ = false;
	
	private ILogFacility      logFacility;

	private String[]          loggedDiagnosableNameTemplates;
	private Set<IDiagnosable> loggedDiagnosables;
	
	private DiagnosableQueueConfig[]  diagnosableQueueConfigs;
	
	private final boolean                  doThreadDump;
	private final List<ActionListEntry>    actionListEntries;

	/** Defines diagnostics object.
	 */
	public DiagnosticsCenter(String name,
	                         IDiagnosticsCenterConfigProvider diagnosticsCenterConfigProvider)
	{
		name_ = name;
		diagnosables_ = new CopyOnWriteArrayList<IDiagnosable>();
				
		this.doThreadDump = diagnosticsCenterConfigProvider.doThreadDump();
		// Per-cycle logging is set up only when an output facility is named. Otherwise
		// loggedDiagnosables stays null, and registration and diagnose skip their logging steps.
		if (null != diagnosticsCenterConfigProvider.getOutputLogFacilityName())
		{
			this.logFacility = GlobalSystem.getLogFacility(diagnosticsCenterConfigProvider.getOutputLogFacilityName());
			this.loggedDiagnosableNameTemplates = diagnosticsCenterConfigProvider.getLoggedDiagnosableNameTemplates();
			// The set uses weak keys, so a diagnosable that is dropped without being unregistered
			// does not stay reachable through this log filter. Access is synchronized because
			// registration and the timer thread both touch it.
			this.loggedDiagnosables = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<IDiagnosable, Boolean>()));
		}
		diagnosableQueueConfigs = diagnosticsCenterConfigProvider.getDiagnosableQueueConfigs();
		
		this.actionListEntries = new ArrayList<ActionListEntry>();
		XMLData[] actionsListConfigDatas = diagnosticsCenterConfigProvider.getActionsListConfigDatas();
		if (null != actionsListConfigDatas && 0 < actionsListConfigDatas.length)
		{
			for (XMLData actionsListConfigData : actionsListConfigDatas)
				this.actionListEntries.add(new ActionListEntry(actionsListConfigData));
		}
		
		// register MemoryMonitor
		memoryMonitor_ = new MemoryMonitor(diagnosticsCenterConfigProvider.getFreeMemoryThreshold(),
		                                   diagnosticsCenterConfigProvider.shouldDumpHeapOnTroubleState());
		// The memory monitor is always registered first, so it comes first in every report and
		// diagnose cycle.
		registerDiagnosable(memoryMonitor_);
		
		// register ThreadMonitor
        try
        {
            threadMonitor_ = new ThreadMonitor();
        }
        catch (Throwable ex)
        {
            GlobalSystem.getLogFacility().info().write("Cannot create ThreadMonitor: " +
                ex.getMessage());
        }
        if (threadMonitor_ != null)
            registerDiagnosable(threadMonitor_);
		
		// register ClockMonitor
		String monitorPeriod = System.getProperty(clockMonitorPeriodKey);
		// The clock monitor exists only when the clockMonitorPeriod system property is set. A
		// non-numeric value throws NumberFormatException out of the constructor.
		if (monitorPeriod != null)
			registerDiagnosable(new ClockMonitor(Long.valueOf(monitorPeriod)));

		// config CPU usage monitors
		CpuUsageConfigProcessor.process(this, diagnosticsCenterConfigProvider.getXMLData());
		
		// schedule periodic diagnostics
		int interval = diagnosticsCenterConfigProvider.getDiagnoseInterval() * 1000;
		
		// The timer is scheduled before the remaining flags and templates are assigned. If the
		// interval were tiny, diagnose could run before the constructor finishes. diagnose reads
		// only fields set above this point.
		GlobalSystem.getTimer().schedule(new TimerTask(false)
		{
			@Override
			protected void onTimerEvent()
			{
				diagnose();
			}
		}, interval, interval);
		
		// Latency diagnostics come from the latencyDiagnosticsEnabled JVM system property, not
		// from the config provider. Boolean.getBoolean is true only for the text "true", ignoring
		// case.
		latencyDiagnosticsEnabled_  = Boolean.getBoolean("latencyDiagnosticsEnabled");
		GlobalSystem.getLogFacility().debug().write(
				"Latency diagnostics is turned " +
				(latencyDiagnosticsEnabled_ ? "on" : "off"));

        setTimeDiagnosticsEnabled(diagnosticsCenterConfigProvider.isTimeDiagnosticsEnabled()); 
        setEventDiagnosticsEnabled(diagnosticsCenterConfigProvider.isEventDiagnosticsEnabled()); 
        setEventDiagnosticsToStandartOutput(diagnosticsCenterConfigProvider.isEventDiagnosticsToStandartOutput());
        eventDiagnosticsLevel_ = diagnosticsCenterConfigProvider.getEventDiagnosticsLevel();
        
		// set event diagnostics specific templates
		eventDiagnosticsObjectsTemplates_ = new ArrayList<String>(3);
		String[] objectsTemplates = diagnosticsCenterConfigProvider.getEventDiagnosticsObjectsTemplates();
		if ((objectsTemplates != null) && (objectsTemplates.length > 0))
			eventDiagnosticsObjectsTemplates_.addAll(Arrays.asList(objectsTemplates));
	}

	
	/** Registers {@link IDiagnosable diagnosable} objects.
	 * 
	 * @param diagnosable A {@link IDiagnosable diagnosable} to be added to diagnosables collection.
	 */
	public void registerDiagnosable(IDiagnosable diagnosable)
	{
		diagnosables_.add(diagnosable);
	    // Name templates are checked once, at registration time. Objects registered before logging
	    // was set up, or with a null name, are never logged.
	    if (null != this.loggedDiagnosables)
	    {
	        String diagnosableName = diagnosable.getName();
	        if (null != diagnosableName)
	        {
	            
	            // Membership needs just one matching template; later templates are not checked.
	            for (String namePattern : this.loggedDiagnosableNameTemplates)
	            {
	                if (UtilityFunctions.isStringLike(diagnosableName, namePattern))
	                {
	                    this.loggedDiagnosables.add(diagnosable);
	                    break;
	                }
	            }
	        }
	    }
	}
	
	
	/** Remove it from the collection.
	 * 
	 * @param diagnosable {@link IDiagnosable diagnosable} to unregister
	 * 
	 * @return <b>true</b> if such a diagnosable was registered
	 */
	public boolean unregisterDiagnosable(IDiagnosable diagnosable)
	{
	    // Removes the first equal element only. If the same object was registered twice, one copy
	    // stays diagnosed.
	    boolean result = this.diagnosables_.remove(diagnosable);
	    if (null != this.loggedDiagnosables)
	    {
	        this.loggedDiagnosables.remove(diagnosable);
	    }
	    return result;
	}

    /** Sets time diagnostics enablement.
     * 
     * @param flag true - time diagnostics are enabled, false - disabled 
     */
    public void setTimeDiagnosticsEnabled(boolean flag)
    {
        timeDiagnosticsEnabled_ = flag;
    }

     /** Sets time latency diagnostics.
     * 
     * @param flag true - latency diagnostics are enabled, false - disabled 
     */
    public void setLatencyDiagnosticsEnabled(boolean flag)
    {
        latencyDiagnosticsEnabled_ = flag;
    }

     /** Sets event diagnostics enablement.
     * 
     * @param flag true - diagnostics are enabled, false - disabled 
 */
    public void setEventDiagnosticsEnabled(boolean flag)
    {
        eventDiagnosticsEnabled_ = flag;
    }
    
    /**
     * Accesses default memory monitor.
     * 
     * @return Instance of memory monitor
     */
    public MemoryMonitor getMemoryMonitor()
    {
    	return memoryMonitor_;
    }

    /**
     * Defines templates for classes that will be enabled for events diagnostics
     * 
     * @param templates Object templates to be applied for classes.
     */
    public void setEventDiagnosticsObjectTemplates(String[] templates)
    {
        // The clear and refill are done under the list lock, so readers in
        // isEventDiagnosticsEnabled never see a half-filled list. A null array leaves the list
        // empty, which means every object passes.
        synchronized(eventDiagnosticsObjectsTemplates_)
        {
	        eventDiagnosticsObjectsTemplates_.clear();
	        for (int i = 0; templates != null && i < templates.length; i++)
	            eventDiagnosticsObjectsTemplates_.add(templates[i]);
        }
    }
    
    /**
     * Changes debug level of debug strings preparation for events
     * 
     * @param level Debug level to be applied
     */
    public void setEventDiagnosticsLevel(IDebugStringProvider.Level level)
    {
    	eventDiagnosticsLevel_ = level;
    }

    /**
     * Provides current debug level of debug strings preparation for events.
     * 
     * @return Current debug level for events
     */
    public IDebugStringProvider.Level getEventDiagnosticsLevel()
    {
    	return eventDiagnosticsLevel_;
    }
    
    /**
     * Sets the current time diagnostics level.
     * 
     * @param value new time diagnostics level.
     */
    public void setTimeDiagnosticsLevel(int value)
    {
    	// Only the two defined constants are accepted; for example, 2 is rejected with
    	// IllegalArgumentException.
    	if (value != TIME_DIAGNOSTICS_LEVEL_MIN &&
    		value != TIME_DIAGNOSTICS_LEVEL_MAX)
    		throw new IllegalArgumentException("Level value is illegal =" + value);
    	
    	this.timeDiagnosticsLevel_  = value;
    }
    
    /** Gets the current time diagnostics level.
     * @return the current time diagnostics level.
     */
    public final int getTimeDiagnosticsLevel()
    {
    	return timeDiagnosticsLevel_;
    }
    
    
	/** Gets the iterator that allows to access all underlying 
	 * {@link IDiagnosable diagnosables}.
	 * 
	 * @return Iterator to diagnosables.
	 */
	public Iterator<IDiagnosable> getDiagnosables()
	{
	    return this.getDiagnosables(null);
	}
	
    /** Gets the iterator that allows to access all underlying 
     * {@link IDiagnosable diagnosables} with names matching
     * specified diagnosableNamePattern.
     * @param diagnosableNamePattern Name pattern represented as a string which may contain 
     * one or more wildcard characters (*). If it's null bypass the filtering.
     * @return Iterator to diagnosables.
     */
    public Iterator<IDiagnosable> getDiagnosables(final String diagnosableNamePattern)
    {
        return new Iterator<IDiagnosable>()
        {
            // The iterator walks the CopyOnWriteArrayList snapshot taken here, so diagnosables
            // registered or unregistered while it is in use are not seen, and the walk never
            // throws ConcurrentModificationException.
            private Iterator<IDiagnosable> diagnosablesIterator = DiagnosticsCenter.this.diagnosables_.iterator();
            private IDiagnosable currentDiagnosable = null;
            
            @Override
            public boolean hasNext()
            {
                // hasNext advances the underlying iterator and caches the next matching element,
                // so each call to hasNext consumes elements. Callers must call hasNext exactly
                // once before each next, as the loops in this class do.
                while (this.diagnosablesIterator.hasNext())
                {
                    this.currentDiagnosable = this.diagnosablesIterator.next();
                    // A null pattern accepts every diagnosable. Otherwise the name is matched with
                    // the three-argument isStringLike, the same form used for the action list
                    // patterns in diagnose.
                    if (null == diagnosableNamePattern ||
                        UtilityFunctions.isStringLike(this.currentDiagnosable.getName(), diagnosableNamePattern, true))
                        return true;
                }
                return false;
            }

            @Override
            public IDiagnosable next()
            {
                // Returns the element cached by the last hasNext call. Calling next twice without
                // hasNext in between returns the same element again.
                return this.currentDiagnosable;
            }

            @Override
            public void remove() // not implemented
            {
                throw new UnsupportedOperationException();
            }
        };
    }
	
    /**
     * Provides diagnostics report of all registered objects.
     * 
     * @return Full diagnostics report
     */
    public String getDiagnosticMessages()
    {
        return this.getDiagnosticMessages(null, false, null, false, false);
    }
	
    /**
     * Provides diagnostics report of all registered objects.
     * 
     * @param diagnosableNamePattern Name pattern represented as a string which may contain 
     * one or more wildcard characters (*) to apply for all existing diagnosable objects.
     * If pattern defined and no objects found an error message should be returned.
     * @param onlyTroubled Setting true cause filtering diagnosables in trouble state.
     * @param messagePattern Pattern represented as a string which may contain
     * one or more wildcard characters (*) to apply to the diagnostic messages.
     * @param matchPositive Flag, indicating whether diagnosables whose message matches the pattern
     * are left out of the results (true) or those whose message does not match it (false)
     * @param detailed Defines level of details to include for reported items
     * 
     * @return Full diagnostics report
     */
    public String getDiagnosticMessages(final String diagnosableNamePattern, final boolean onlyTroubled,
                                        String messagePattern, boolean matchPositive, boolean detailed)
	{
	    // A new SimpleDateFormat is created per call because that class is not thread-safe, and
	    // this method may be called concurrently with itself.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
	    // Initial capacity is only a guess of about 50 characters per diagnosable; for example, 10
	    // diagnosables give 550. The builder grows as needed.
	    StringBuilder sb = new StringBuilder(50 + diagnosables_.size() * 50);
	    sb.append("\n").append(this).append(" at ");
	    sb.append(dateFormat.format(new Date(System.currentTimeMillis()))).append(":\n");
	    boolean empty = true;
	    for (Iterator<IDiagnosable> diagIter = this.getDiagnosables(diagnosableNamePattern); diagIter.hasNext();)
	    {
	        IDiagnosable diagnosable = diagIter.next();
	        // The trouble message is read once and reused below, so the trouble marker and the
	        // displayed text come from the same call even if the diagnosable changes state
	        // meanwhile.
	        String trouble = diagnosable.getDiagnosticMessage(true);
	        String diagMessage;
	        // The detailed message replaces the plain one only for IDiagnosableEx objects. Even
	        // then, a troubled object still prints its trouble text below, and diagMessage is used
	        // only for pattern filtering.
	        if (detailed && diagnosable instanceof IDiagnosableEx)
	            diagMessage = ((IDiagnosableEx)diagnosable).getDetailedMessage();
	        else
	            diagMessage = trouble != null ? trouble : diagnosable.getDiagnosticMessage(false);
	        // The onlyTroubled filter is applied after the messages are built, so
	        // getDiagnosticMessage(true) is still called on every name-matching object.
	        if (onlyTroubled && trouble == null)
	            continue;
	        // With matchPositive true, objects whose message matches messagePattern are skipped.
	        // With it false, objects whose message does not match are skipped. A null pattern
	        // filters nothing.
	        if (null != messagePattern && 
	            ((matchPositive && UtilityFunctions.isStringLike(diagMessage, messagePattern, true)) ||
	             (!matchPositive && !UtilityFunctions.isStringLike(diagMessage, messagePattern, true))))
	        {
	            continue;
	        }
	        sb.append("    ");
	        if (trouble != null)
	            sb.append("*** ");
	        sb.append(diagnosable.getName());
            if (trouble != null)
                sb.append(" (object is in trouble state)").append(" ***");
            sb.append(":\n        ");
            sb.append(trouble != null ? trouble : diagMessage);
	        sb.append("\n");
	        empty = false;
	    }
	    // This text is also appended when objects exist but were all removed by the trouble or
	    // message filters, not only when no name matched. The header line is still included.
	    if (empty)
	        sb.append("No diagnosable object are found with name that matches the specified pattern.");
	    return sb.toString();
	}
	
    
    /** Tells whether time diagnostics is enabled.
     * @return true if time diagnostics is enabled, false otherwise.
     */
    public boolean isTimeDiagnosticsEnabled()
    {
        return timeDiagnosticsEnabled_;
    }

    /** Tells whether latency diagnostics is enabled.
     * @return true if latency diagnostics is enabled, false otherwise.
     */
    public boolean isLatencyDiagnosticsEnabled()
    {
        return latencyDiagnosticsEnabled_;
    }
    
    /**
     * Yields all templates configured for events diagnostics
     * for filtering classes to be included in events diagnostics.
     * 
     * @return All templates configured service wide 
     */
    protected String[] getEventDiagnosticsClassTemplates()
    {
        // return templates as an array of strings
        String eventDiagnosticsClassTemplates_[] = null;
        // The array is copied under the lock, so callers get a snapshot that later template
        // changes do not affect.
        synchronized (eventDiagnosticsObjectsTemplates_)
        {
        	eventDiagnosticsClassTemplates_ = new String[eventDiagnosticsObjectsTemplates_.size()];
        	eventDiagnosticsObjectsTemplates_.toArray(eventDiagnosticsClassTemplates_);
			
        }
        return eventDiagnosticsClassTemplates_;
    }
    
    
    /** Tells whether events diagnostics is enabled for specified object.
     * @return true if events diagnostics is enabled for specified object,
     * false otherwise
     */
    public boolean isEventDiagnosticsEnabled(Object obj)
    {
        // An empty template list means every object is enabled once event diagnostics are on. A
        // non-empty list enables only objects whose description matches one template.
        boolean result = eventDiagnosticsEnabled_;

        if (result)
        {
			synchronized (eventDiagnosticsObjectsTemplates_)
			{
		        if (!eventDiagnosticsObjectsTemplates_.isEmpty())
		        {
		            // Get name of concrete object 
		        	String objectName = describeObject(obj);
		        	
		        	// Check match againt template to get knowledge if objects can be diagnosed
		        	result = false;
		        	for (String objTemplate : eventDiagnosticsObjectsTemplates_)
		        	{
		        		// The match here passes false as the third isStringLike argument, unlike
		        		// the name lookups that pass true.
		        		if (UtilityFunctions.isStringLike(objectName, objTemplate, false))
		        		{
		        			result = true;
		        			break;
		        		}
		        	}
		        }
			}
        }
        
        return result;
    }

    /**
     * An INamed object with a null name falls back to class name plus hex hash code, for example
     * "java.lang.Object@1b6d3586". A null obj throws NullPointerException.
     */
    private static String describeObject(Object obj)
    {
        String res = null;
        if (obj instanceof INamed)
        {
            res = ((INamed)obj).getName();
        }
        if (res == null)
        {
            res = obj.getClass().getName() + "@" + Integer.toHexString(obj.hashCode());
        }        
        return res;
    }
    
    /** Tells whether events diagnostics enabled.
     * @return true if events diagnostics enabled, false otherwise.
     */
    protected boolean getEventDiagnosticsEnabled()
    {
        return eventDiagnosticsEnabled_;
    }

    /**
     * Tells whether event diagnostics should send data to
     * standard output the moment new event arrives or no.
     *  
     * @return true - use standard output, false - use normal notation
     */
    public boolean getEventDiagnosticsToStandartOutput()
    {
    	return eventDiagnosticsToStandartOutput_;
    }

    /**
     * Tells whether full class name should be included to event diagnostic follow
     * or not.
     * 
     * @return true - use full class name, false - use just short name (final part
     * of all class name)
     */
    public boolean getEventDiagnosticsFullClassNameEnabled()
    {
    	return eventDiagnosticsFullClassNameEnabled_;
    }
    
    
    /**
     * Defines whether full class name should be included to event diagnostic follow
     * or not.
     * 
     * @param fullClassNameEnabled Condition to turn on usage of full class names
     */
    public void setEventDiagnosticsFullClassNameEnabled(
    		boolean fullClassNameEnabled)
    {
    	eventDiagnosticsFullClassNameEnabled_ = fullClassNameEnabled;
    }

    /**
     * Defines whether event diagnostic output should be sent to standard output 
     * (System.out.println) immediately when event diagnostics completes work.
     * 
     * @param toStandartOutput Condition to turn on sending all event 
     * diagnostics follows through console output.
     */
    public void setEventDiagnosticsToStandartOutput(
    		boolean toStandartOutput)
    {
    	eventDiagnosticsToStandartOutput_ = toStandartOutput;
    }
    
    /** Periodically diagnoses all registered diagnosables and publishes
     * system alert events for those in trouble state.
     */
    protected void diagnose()
    {
        Iterator<IDiagnosable> diagIter = getDiagnosables();
        StringBuilder diagnosisMessage = (this.logFacility != null) ? new StringBuilder() : null;
        boolean troubleFound = false;
        while(diagIter.hasNext())
        {
            IDiagnosable diagnosable = diagIter.next();
            
            // Each diagnosable is asked for its trouble message once per cycle. A non-null result
            // triggers an alert, a warning log, matching actions and possibly a thread dump.
            String troubleMessage = diagnosable.getDiagnosticMessage(true);
            if (null != troubleMessage)
            {
                troubleFound = true;
				SystemAlertEvent alert = new SystemAlertEvent(SYSTEM_ALERT_ID);
                String messageText = name_ + "'s " + diagnosable.getName() + " is in trouble state: " + troubleMessage; 
				alert.setData(messageText);

				GlobalSystem.publishSystemAlertEvent(alert);
	            GlobalSystem.getLogFacility().warning().write(this, messageText);

	            // Every action list whose pattern matches the name runs, not just the first one,
	            // so one troubled object can trigger several lists.
	            if (!this.actionListEntries.isEmpty())
	            {
	                for (ActionListEntry actionListEntry : this.actionListEntries)
	                {
	                    if (UtilityFunctions.isStringLike(diagnosable.getName(), actionListEntry.namePattern_, true))
	                    {
	                        actionListEntry.executeActions(diagnosable, troubleMessage);
	                    }
	                }
	            }
            }
            // loggedDiagnosables is non-null whenever logFacility is, since both are set together
            // in the constructor. Only objects registered while a name template matched them are
            // included here.
            if (diagnosisMessage != null && this.loggedDiagnosables.contains(diagnosable))
            {
                if (troubleMessage != null)
                    diagnosisMessage.append("*** ");
                diagnosisMessage.append(diagnosable.getName());
                if (troubleMessage != null)
                    diagnosisMessage.append(" (object is in trouble state)").append(" ***");
                diagnosisMessage.append(":\n        ");
                // The plain message is requested only for healthy objects. Troubled objects reuse
                // the trouble text already fetched.
                diagnosisMessage.append(troubleMessage != null ? troubleMessage : diagnosable.getDiagnosticMessage(false));
                diagnosisMessage.append("\n\n");
            }
        }
        // Nothing is written when no logged diagnosable was visited, so an empty info record is
        // never produced.
        if (diagnosisMessage != null && diagnosisMessage.length() > 0)
            this.logFacility.info().write(diagnosisMessage);
        // One stack dump per cycle, however many diagnosables were in trouble.
        if (this.doThreadDump && troubleFound)
        {
            UtilityFunctions.dumpAllStacks();
        }
    }
	
	@Override
	public String toString()
	{
		return "DiagnosticsCenter \"" + name_ + "\"";
	}
	
	
	/** Gets configuration of specified queue.
	 * @param queueName Name of queue whose configuration should be returned
	 * @return DiagnosableQueueConfig instance
	 */
	public DiagnosableQueueConfig getQueueConfig(String queueName)
	{
	    DiagnosableQueueConfig result = null;
	    // The first matching template wins, so more specific queue templates must come before
	    // broad ones. A null queueName never matches and gets the default config.
	    for (DiagnosableQueueConfig conf : this.diagnosableQueueConfigs)
	    {
	    	if ((queueName != null) && 
	    			(UtilityFunctions.isStringLike(queueName, conf.getNameTemplate())))
	    	{
	            result = conf;
	            break;
	    	}
	    }
	    return (result != null) ? result : DiagnosableQueueConfig.getDefalutConfig();
	}

	
	/** Actions to be performed for troubled diagnosables whose names match a pattern.
	 */
    protected static class ActionListEntry
    {
        /**
         * Each ActionListEntry comes from one ActionsList element. Its names attribute is the name
         * pattern, and each child Action element becomes one action.
         */
        private static final String namesAttributeName  = "names";
        
        protected final String                      namePattern_;
        protected final List<IDiagnosticAction>     actions_;
        
        protected ActionListEntry(XMLData configData)
        {
            this.namePattern_ = configData.getAttributeStringValue(namesAttributeName);
            // A missing or empty names pattern fails construction instead of silently matching
            // nothing or everything.
            if ((null == this.namePattern_) || (0 == this.namePattern_.length()))
            {
                throw new IllegalStateException(namesAttributeName + " attribute cannot be null or empty");
            }
            
            ISizedIterator actionIterator = configData.getDocumentPartsByTagName("Action", false);
            if ((null == actionIterator) || (0 == actionIterator.size()))
            {
                throw new IllegalStateException("ActionList element must have at least one <Action/> element");
            }
            
            this.actions_ = new ArrayList<IDiagnosticAction>(actionIterator.size());
            while (actionIterator.hasNext())
            {
            	XMLData actionConfigData = (XMLData)actionIterator.next();
                IDiagnosticAction action = 
                	(IDiagnosticAction)UtilityFunctions.instantiateObject(actionConfigData);
                // An action that cannot be instantiated fails the whole entry, and so the
                // DiagnosticsCenter constructor.
                if (null != action)
                {
                    this.actions_.add(action);
                }
                else
                {
                    throw new IllegalStateException("Unable to create IDiagnosticAction using " + actionConfigData);
                }
            }
        }
        
        public void executeActions(IDiagnosable diagnosable, String troubleMessage)
        {
            for (IDiagnosticAction action : this.actions_)
            {
                // Each action is isolated. A Throwable from one is logged, and the remaining
                // actions and the diagnose cycle still run.
                try
                {
                    action.performAction(diagnosable, troubleMessage);
                }
                catch (Throwable ex)
                {
                    GlobalSystem.getLogFacility().error().write(ex);
                }
            }
        }
    }
	
}
