package com.zalrizo.recorddata.report;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.buffered.RPTBufferedElementSpec;
import com.zalrizo.report.targeting.RPTTargetingEventSource;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.multibin.IBin;
import com.zalrizo.util.xml.XMLData;

/**
 * RDTargetingEventSourceSpec is the default implementation of a targeting 
 * event source specification for initializing instances of RDTargetingEventSource.
 * 
 * <p/>
 * 
 */
public class RDTargetingEventSourceSpec implements Cloneable
{
	/**
	 * the XML document tag name of data elements describing a targeting 
	 * event source spec
	 */
	public static final String CFG_TARGETING_EVENT_SOURCE = "TargetingEventSource";
	
	/**
	 * the XML document tag name of data elements describing a coalescing 
	 * bin configuration
	 */
	public static final String CFG_COALESCING_BIN_CONFIG_DATA = "CoalescingBin";
	
	/**
	 * the XML document attribute name for the subscription id builder class 
	 * name
	 */
	public static final String CFG_SUBSCRIPTION_ID_BUILDER_IMPL = "subscriptionIdBuilderImpl";

	/**
	 * the XML document attribute name for the coalescing bin class name
	 */
	public static final String CFG_COALESCING_BIN_IMPL = "coalescingBinImpl";
	 
	/**
	 * the XML document attribute name for indicating whether records should
	 * be coalesced by key or not as they are consumed
	 */
	public static final String CFG_COALESCE_RECORDS = "coalesceRecords";
	
	/**
	 * the XML document attribute name for indicating the source spec 
	 * initialization class
	 */
	public static final String CFG_SOURCE_SPEC_IMPL = "sourceSpecImpl";
	
	/**
	 * the XML document attribute name for indicating the thread priority
	 */
	public static final String CFG_THREAD_PRIORITY = "threadPriority";
	
	/**
	 * the XML document attribute for indicating the specification implementation class name
	 */
	public static final String CFG_SPEC_IMPL = "specImpl";
	
	/**
	 * Stays null until initialize runs with configuration data, because the constructor sets no
	 * default for it.
	 */
	protected RDSourceSpec sourceSpec_;
    protected XMLData coalescingBinConfigData_;
    protected String coalescingBinImpl_;
    protected boolean coalesceRecords_;
    private RPTBufferedElementSpec bufferedElementSpec;
	/**
	 * Only set from configuration; the setter-style methods never change it.
	 */
	private boolean singleThreadDispatching = false;
    
    /**
     * the data describing the subscription id builder to use
     */
	protected XMLData subIdBuilderData_;
	/**
	 * the class name of the subscription id builder to use for transforming
	 * source subscription keys into targeting event source subscription keys
	 */
	protected String subIdBuilderImpl_;
	/**
	 * Only set by initialize with configuration data, where a missing attribute gives
	 * Thread.NORM_PRIORITY; without configuration it stays 0, which is below Thread.MIN_PRIORITY.
	 */
	protected int threadPriority_;

	
	/**
	 * constructs an instance of RDTargetingEventSourceSpec initialized with 
	 * the given configuration data.  the configuration data may be null but it 
	 * does not make much sense to use a null data
	 * 
	 * @param configData the configuration data with which to initialize
	 * the spec instance
	 */
	public RDTargetingEventSourceSpec(XMLData configData)
	{
		super();
		initializeDefaults();
		// initializeDefaults must run first, since the attribute lookups below fall back on the
		// defaults it sets.
		initialize(configData);
	}// RDTargetingEventSourceSpec
	

	/**
	 * initializes the spec instance with the given configuration data. The 
	 * configuration data may be null but it does not make much sense to use 
	 * a null data
	 * 
	 * @param configData the configuration data with which to initialize the 
	 *   spec instance
	 */
	public void initialize(XMLData configData)
	{
		if (null != configData)
		{
			setSubscriptionIdBuilderImpl(configData
					.getAttributeStringValue(CFG_SUBSCRIPTION_ID_BUILDER_IMPL,
							getSubscriptionIdBuilderImpl()));
			// save the configuration of the subscription id builder
			setSubscriptionIdBuilderConfigData(configData
					.getDocumentPart("SubscriptionIdBuilder", false));
			
			// With no source spec yet, a missing attribute defaults to RDSourceSpec; with an
			// existing spec it defaults to null, so that spec is initialized again instead of
			// being replaced.
			String sourceSpecImpl = configData
					.getAttributeStringValue(CFG_SOURCE_SPEC_IMPL,
							(null == getSourceSpec()) 
								? (RDSourceSpec.class.getName())
								: (null));
			// Unlike the other attributes, this defaults to false rather than the current value,
			// so calling initialize again without the attribute turns coalescing off.
			coalesceRecords_ = configData.getAttributeBooleanValue(CFG_COALESCE_RECORDS, false);
			setCoalescingBinImpl(configData.getAttributeStringValue(CFG_COALESCING_BIN_IMPL, getCoalescingBinImpl()));
			setCoalescingBinConfigData(configData.getDocumentPart(CFG_COALESCING_BIN_CONFIG_DATA, false));
			setThreadPriority(configData.getAttributeIntValue(CFG_THREAD_PRIORITY, Thread.NORM_PRIORITY));
			// record data spec instance initialization
			XMLData sourceSpecCfgData = 
				configData.getDocumentPart(RDSourceSpec.CFG_RECORD_DATA_SOURCE, false);
			if (null != sourceSpecImpl)
			{
				// instantiate the specific type of record data spec
				setSourceSpec((null != sourceSpecCfgData) 
						? ((RDSourceSpec)UtilityFunctions
							.instantiateObject(sourceSpecImpl, 
									new Class[] { XMLData.class }, 
									new Object[] { sourceSpecCfgData })) 
						: ((RDSourceSpec)UtilityFunctions.instantiateObject(sourceSpecImpl)));
			}else
			{
				// Passes the RecordDataSource element, which may be null; RDSourceSpec.initialize
				// ignores null, so the spec is left as it was.
				getSourceSpec().initialize(sourceSpecCfgData);
			}// end else- this is not a factory instantiated spec
			singleThreadDispatching = configData.getAttributeBooleanValue("singleThreadDispatching", false);
			XMLData bufferedElementData = configData.getDocumentPart("Buffer", false);
			if(bufferedElementData!=null){
				// Missing attributes default to a timeout of 500 and an event count of 50.
				int timeout = bufferedElementData.getAttributeIntegerValue("timeout", 500);
				int records = bufferedElementData.getAttributeIntegerValue("eventCount", 50);
				bufferedElementSpec = new RPTBufferedElementSpec(timeout, records);
			}
		}// end if (configData is not null)
	}// initialize

	/**
	 * creates a new instance of the record data spec data source using a 
	 * fresh clone of the instance of RDTargetingEventSourceSpec that 
	 * it was called on
	 * 
	 * @return the new instance of RDTargetingEventSource ready for initialization
	 */
	public RDTargetingEventSource createRecordDataSource()
	{
		// The clone keeps each targeting source from sharing this spec's source spec and
		// subscription id builder data.
		return new RDTargetingEventSource((RDTargetingEventSourceSpec)this.clone());
	}// createRecordDataSource
	
	/**
	 * creates an instance of IBin ready for use by a targeting event source
	 * states
	 * 
	 * @return the new instance of IBin
	 */
	public IBin createCoalescingBin()
	{
		if (null != getCoalescingBinConfigData())
		{
			return (IBin)UtilityFunctions.instantiateObject(
					getCoalescingBinImpl(), 
					new Class[] { XMLData.class }, 
					new Object[] { getCoalescingBinConfigData() });
		}
		// Without bin configuration, the bin class must have a no-argument constructor.
		return (IBin)UtilityFunctions.instantiateObject(getCoalescingBinImpl());
	}// createCoalescingBin
	
	/**
	 * gets the record source spec to be used by the targeting event source that
	 * will be created from this spec instance
	 * 
	 * @return the source spec instance
	 */
	public RDSourceSpec getSourceSpec() { return sourceSpec_; }
	/**
	 * sets the record data source spec to use when generating targeting event
	 * sources 
	 * 
	 * @param sourceSpec the source spec to use for initializing source instances 
	 */
	public void setSourceSpec(RDSourceSpec sourceSpec) { this.sourceSpec_ = sourceSpec; }
	/**
	 * gets the class name of the subscription id builder to use for transforming 
	 * incoming source record subscription ids into targeting event source 
	 * subscription ids
	 * 
	 * @return the subscription id builder class name
	 */
	public String getSubscriptionIdBuilderImpl() { return subIdBuilderImpl_; }
	/**
	 * sets the class name of the subscription id builder to use for transforming 
	 * incoming source record subscription ids into targeting event source 
	 * subscription ids
	 * 
	 * @param subIdBuilderClassName the subscription id builder class name
	 */
	public void setSubscriptionIdBuilderImpl(String subIdBuilderClassName) { this.subIdBuilderImpl_ = subIdBuilderClassName; }
	/**
	 * gets the configuration data for the subscription id builder
	 * 
	 * @return the subIdBuilderData_
	 */
	public XMLData getSubscriptionIdBuilderConfigData() { return subIdBuilderData_; }
	/**
	 * sets the configuration data for the subscription id builder
	 * 
	 * @param subIdBuilderData the configuration data for the subscription id 
	 *   builder
	 */
	public void setSubscriptionIdBuilderConfigData(XMLData subIdBuilderData) { this.subIdBuilderData_ = subIdBuilderData; }
	
	/**
	 * gets the indicator of whether targeting event sources instances created
	 * from this source spec should coalesce records or not
	 * 
	 * @return true if event sources should coalesce records
	 */
	public boolean isCoalesceRecords() { return coalesceRecords_; }
	/**
	 * sets the indicator of whether targeting event sources instances created
	 * from this source spec should coalesce records or not
	 * 
	 * @param coalesceRecords the indicator for source records coalescing
	 */
	public void setCoalesceRecords(boolean coalesceRecords) { this.coalesceRecords_ = coalesceRecords; }
	/**
	 * gets the coalescing bin implementation
	 * 
	 * @return the coalescing bin class name
	 */
	public String getCoalescingBinImpl() { return coalescingBinImpl_; }
	/**
	 * sets the coalescing bin class name
	 * 
	 * @param binClassName the class name of the coalescing bin to use
	 */
	public void setCoalescingBinImpl(String binClassName) { this.coalescingBinImpl_ = binClassName; }
	/**
	 * gets the configuration data for the coalescing bin implementation
	 * 
	 * @return the coalescing bin configuration data
	 */
	public XMLData getCoalescingBinConfigData() { return coalescingBinConfigData_; }
	/**
	 * sets the configuration data for the coalescing bin implementation
	 * 
	 * @param binConfigData the configuration data for the coalescing bin
	 */
	public void setCoalescingBinConfigData(XMLData binConfigData) { this.coalescingBinConfigData_ = binConfigData; }

	/**
	 * gets the value for the priority of threads created to manage
	 * targeting event source event dispatching
	 * 
	 * @return the dispatching thread priority
	 */
	public int getThreadPriority() { return threadPriority_; }
	/**
	 * sets the value for the priority of threads created to manage
	 * targeting event source event dispatching.  Values should be
	 * inclusively between {@link Thread#MIN_PRIORITY} and {@link Thread#MAX_PRIORITY}
	 * 
	 * @param threadPriority the desired dispatching thread priority
	 */
	public void setThreadPriority(int threadPriority) { this.threadPriority_ = threadPriority; }
	
	/**
	 * gets the indicator of whether targeting event sources created
	 * from this source spec should dispatch on a single thread or not
	 *
	 * @return true if event sources should dispatch events on a single thread
	 */
	public boolean isSingleThreadDispatching()
	{
		return singleThreadDispatching;
	}


	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
		RDTargetingEventSourceSpec clone = null;
		try
		{
			clone = (RDTargetingEventSourceSpec) super.clone();
			// do a deep copy so that multiple specs do not share the record data source spec
			if (null != getSourceSpec())
			{
				// The nested spec is cloned deeply so each targeting source gets its own set of
				// subscriptions.
				clone.setSourceSpec((RDSourceSpec)getSourceSpec().clone());
			}// end if (source spec is not null)
			// do a deep copy so specs do not share subscription id builder data
			if (null != getSubscriptionIdBuilderConfigData())
			{
				// clone the subscription id builder configuration data 
				clone.setSubscriptionIdBuilderConfigData(subIdBuilderData_.clone());
			}// end if (subscription id builder config data is not null)
		}catch (CloneNotSupportedException e) 
		{
			GlobalSystem.getLogFacility().error().write(e);
		}// end catch CloneNotSupportedException
		// Returns null if super.clone fails, and createRecordDataSource then passes null to the
		// constructor.
		return clone;
	}// clone

	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return toXMLData().stringValue();
	}// toString

	/**
	 * gets the XMLData representation of a targeting event source spec object
	 * 
	 * @return the xml data form of an TargetingEventSourceSpec object
	 */
	public XMLData toXMLData()
	{
		return toXMLData(XMLData.valueOf("<?xml version=\"1.0\"?>\n<" + CFG_TARGETING_EVENT_SOURCE + "/>"));
	}// toXMLData
	
	/**
	 * gets the XMLData representation of the targeting event source spec object
	 * 
	 * @param targetingEventSourceElement the current targeting event source 
	 *   element to be decorated
	 * @return the XMLData form of the spec object
	 */
	public XMLData toXMLData(XMLData targetingEventSourceElement)
	{
		// Coalescing, bin, thread priority and buffer settings are not written, so they fall back
		// to their defaults when read back from this XML.
		targetingEventSourceElement.setAttributeValue(CFG_SPEC_IMPL, getClass().getName());
		// save the subscription id builder
		if (null != getSubscriptionIdBuilderImpl())
		{
			targetingEventSourceElement.setAttributeValue(CFG_SUBSCRIPTION_ID_BUILDER_IMPL, getSubscriptionIdBuilderImpl());
		}// end if (subscription id builder impl is not null)
		// save the configuration of the subscription id builder
		if (null != getSubscriptionIdBuilderConfigData())
		{
			targetingEventSourceElement.addData(getSubscriptionIdBuilderConfigData());
		}// end if (subscription id builder config data is not null)
		// save the record data source spec...
		if (null != getSourceSpec())
		{
			targetingEventSourceElement.setAttributeValue(CFG_SOURCE_SPEC_IMPL, getSourceSpec().getClass().getName());
			targetingEventSourceElement.addData(getSourceSpec().toXMLData());
		}// end if (spec is not null)
		return targetingEventSourceElement;
	}// toXMLData
	
	/**
	 * initializes the default values for a new targeting event source spec
	 */
	protected void initializeDefaults()
	{
		setSubscriptionIdBuilderImpl(RDDefaultSubscriptionIdBuilder.class.getName());
		setCoalescingBinImpl(RDCoalescingTargetingRecordEventBin.class.getName());
		setCoalesceRecords(false);
	}// initializeDefaults


	/**
	 * creates the event buffer described by the configured buffer settings
	 * 
	 * @return the new buffer, or null if no buffer is configured or it could not be created
	 */
	public RPTTargetingEventSource.Buffer createBuffer() {
		// No Buffer element in the configuration means no buffer at all.
		if(bufferedElementSpec==null){
			return null;
		}
		try {
			return new RPTTargetingEventSource.Buffer(bufferedElementSpec);
		} catch (RPTElementStructureException e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
		// A buffer that cannot be created is logged and gives null, the same as when no buffer is
		// configured.
		return null;
	}
	
	
}// RDTargetingEventSourceSpec
