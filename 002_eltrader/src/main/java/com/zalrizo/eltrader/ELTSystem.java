/*
 * Holds the trading system's process-wide static state and builds it in two stages. The
 * no-argument initialize() reads the "ELTSystem" part of the bootstrap configuration, sets up the
 * log facility, configurator, config data and system context, and obtains an engine manager,
 * either locally or through a reflectively built RMI outward adapter. It then loads FIX metadata
 * and calls the three-argument initialize(), which sets up the time zone, trading day, routing
 * info and protocol metadata. After that it sets up JMS connections and broker simulators and runs
 * several checks against the configuration properties. Trading-day boundaries are cached and
 * recomputed lazily under a lock on tradingDayCalendar, and a timer-driven event source
 * republishes the current trading day at each boundary.
 */
package com.zalrizo.eltrader;

import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineEventServiceUtil;
import com.zalrizo.eltrader.engine.ELTEngineException;
import com.zalrizo.eltrader.engine.ELTEngineJMSUtil;
import com.zalrizo.eltrader.engine.ELTEngineManager;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTPassThroughController;
import com.zalrizo.eltrader.engine.ELTProtocolException;
import com.zalrizo.eltrader.engine.IELTEngineManager;
import com.zalrizo.eltrader.engine.IELTProtocol;
import com.zalrizo.eltrader.engine.fix.FIXProtocol;
import com.zalrizo.eltrader.engine.fix.message.FIXMessagesMetaData2;
import com.zalrizo.eltrader.engine.test.ELTBrokerSimulatorsContainer;
import com.zalrizo.eltrader.message.superset.ELTFieldsSuperset;
import com.zalrizo.eltrader.message.superset.ELTMetadataException;
import com.zalrizo.eltrader.util.ELTJMSUtil;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.eltrader.util.IELTTransactTimeExtractor;
import com.zalrizo.eventsrvc.ESEventBroker;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.jms.JMSDestinationNameFactory;
import com.zalrizo.jms.JMSRequestParameters;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.jms.eventsrvc.ESConnection;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.methodinvoke.queue.JMSQueueMethodInvocationRouter;
import com.zalrizo.jms.methodinvoke.topic.JMSTopicMethodInvocationRouter;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.targeting.RPTCustomTargetingEventSource;
import com.zalrizo.report.targeting.RPTTimerTargetingEventSource;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.Version;
import com.zalrizo.util.crypt.CryptUtilities;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.log.LogFacilityManager;
import com.zalrizo.util.log.Logger;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;
import com.zalrizo.util.xml.dtd.XMLDtdData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * <p>ELT is utility class which contains references to major ELT components.</p>
 * <p>This structure is initialized by ELT Start-up modules.</p>
 * <p>In general case ELT Start-up module should call static method initialize() and than use
 * references from this structure.</p>
 *
 */
public final class ELTSystem 
{
	/**
	 * Apply this flag if you are going to make some custom debug printouts
	 * which should be switched of explicitly in production environment
	 */
	public static final boolean DEBUG = false;
    //........................................................................................
    //
    //                     PUBLIC STATIC
    //
    //........................................................................................    
	public static final TimeZone TIME_ZONE_GMT = TimeZone.getTimeZone ("GMT");
	/**
	 * Registers the trading-day event source in updateTradingDay; the same name goes to both the
	 * timer source and its RPTCustomTargetingEventSource wrapper.
	 */
	public static final String CURRENT_TRADING_DAY_TARGETED_EVENT_SOURCE_NAME = "CurrentTradingDayTargetedEventSource";
	//........................................................................................
    //
    //                 PRIVATE STATIC
    //
    //........................................................................................	
	private static boolean initialized = false;
    //........................................................................................
    //
    //              PRIVATE STATIC MEMBERS
    //
    //........................................................................................
	private static ELTSystemContext                     systemContext;
	/**
	 * Filled only by setProtocol, which keeps the first non-null value. Callers such as
	 * getFixmlData, reloadMetadata and the editable-field helpers dereference it without a null
	 * check.
	 */
	private static IELTProtocol                         protocol;
	/**
	 * Source of trading-day, routing and editable-field properties. updateTradingDay reads it on
	 * first use, so it must be set before that call.
	 */
	private static Configurator                         configurator;
	/**
	 * Either the document named by the "configDataResource" attribute or XMLData.EMPTY_DOCUMENT.
	 * It can be replaced later through setConfigData.
	 */
	private static XMLData                             configData;
	/**
	 * Set first thing in initialize(), because nearly every later step logs through
	 * getLogFacility(). If initialize(Configurator, XMLData, boolean) is called directly,
	 * setLogFacility must run first.
	 */
	private static ILogFacility                         logFacility;	
	/**
	 * Created once, on the first updateTradingDay call, and not replaced afterwards.
	 */
	private static CurrentTradingDayTargetedEventSource currentTradingDayEventSource;
	
	/**
	 * Overwritten from the "tradingDateFormat" property on the first updateTradingDay; this
	 * default is used when the property is absent.
	 */
	private static String 	tradingDateFormat = "yyyy/MM/dd";  // Trading date format
	
	/**
	 * Time of day at which a trading day begins, in milliseconds as produced by stringToTime. Zero
	 * means midnight and stays zero when "tradingDayStartTime" is missing or fails to parse.
	 */
	private static long  startOfTradingDayTimeOnly = 0;  // Trading day start time, ex: 6:30 ( midnight 00:00 startOfTradingDay time only)

	/**
	 * Replaced by the zone parsed from the "tradingDayStartTime" property. GMT is kept if parsing
	 * fails.
	 */
	private static TimeZone  tradingDayStartTimeZone = TIME_ZONE_GMT; // Default timezone
	
	/**
	 * Starting at Long.MIN_VALUE makes the first updateTradingDay take its one-time setup branch,
	 * because that branch tests for a negative value. It also makes the getters recompute on first
	 * use, because any current time is later.
	 */
	private static long startOfNextTradingDay = Long.MIN_VALUE;   ///  Must be initialized as INVALID TIME

	/**
	 * Used only to format the times in the trading-day change log line; it is always set to GMT.
	 */
	private static SimpleDateFormat changeLogFormat;
	
	/**
	 * Start of the trading day that contains the last time passed to updateTradingDay, in epoch
	 * milliseconds.
	 */
	private static long tradingDayStartTime;
		
	/**
	 * Serves as the lock for every read and update of the trading-day fields and as the calendar
	 * passed to the time-conversion helpers.
	 */
	private static Calendar tradingDayCalendar = new GregorianCalendar(TIME_ZONE_GMT);
	
	/**
	 * Only set through setEngineProxy; initialize() never assigns it.
	 */
	private static ELTEngineProxy                       engineProxy;
	/**
	 * Set locally from an "EngineManager" part, through a remote adapter, or by setEngineManager.
	 * The proxy configuration listener calls reinitialize on it.
	 */
	private static IELTEngineManager                    engineManager;

	/**
	 * Rebuilt on every successful second-stage initialize.
	 */
	private static ELTRoutingInfo                       routingInfo;
	/**
	 * Cached lazily by getVersion.
	 */
	private static Version                              version;
	/**
	 * Reset on every initMetadata call; null means no FIX metadata resource was configured.
	 */
	private static String                               fixMetaDataResourceName;
	private static String                               fixmlResourceName;
	/**
	 * Replaced only when initMetadata finds a resource name, so it otherwise keeps the earlier
	 * value.
	 */
	private static XMLData                             fixMetaData;
	/**
	 * Lists FIXML parts keyed by "fixVersion", searched by getFixmlData when the protocol has no
	 * resource of its own.
	 */
	private static XMLData                             fixmlData;
	
	/**
	 * Properties of the engine manager, fetched once after the manager exists. initMetadata and
	 * the message-log lookup fall back to it.
	 */
	private static XMLData                             engineManagerConfig;
	/**
	 * Can be preset through setMessageLogTableConfig. Otherwise initialize() fills it from the
	 * "MessageLogTable" part of engineManagerConfig.
	 */
	private static XMLData                             messageLogTableConfig;
	
	
    /**
     * True when the queue connection is an ESConnection; refreshed by initializeQueueConnection.
     */
    private static boolean                              queueProviderES;
    /**
     * True when the topic connection is an ESConnection; it stays false if no topic connection was
     * obtained.
     */
    private static boolean                              topicProviderES;
    /**
     * Either the connection shared with GlobalSystem or one obtained from JMSSystem with request
     * parameters. UnInitializer closes it only in the second case.
     */
    private static QueueConnection                      queueConnection;
    private static TopicConnection                      topicConnection;
    /**
     * Created lazily by getDefaultQueueSession.
     */
    private static QueueSession                         defaultQueueSession;
    /**
     * Created lazily by getDefaultTopicSession.
     */
    private static TopicSession                         defaultTopicSession;
    private static JMSDestinationNameFactory         queueDestinationNameFactory;
    private static JMSDestinationNameFactory         topicDestinationNameFactory;
    /**
     * Shared with GlobalSystem when the connection is the same object; otherwise built for this
     * connection.
     */
    private static JMSQueueMethodInvocationRouter    queueMethodInvocationRouter;
    private static JMSTopicMethodInvocationRouter    topicMethodInvocationRouter;
    /**
     * Set only by the event-broker branch of initializeEventBroker, from whether the active event
     * broker is an ESEventBroker.
     */
    private static boolean                              defineEventBrokerConnectionsOnDemand;
	/**
	 * One container per "BrokerSimulator" part of the bootstrap configuration. It stays null when
	 * there are none.
	 */
	private static ELTBrokerSimulatorsContainer[]        brokerSimulators;
	
	/**
	 *  This array includes header tags which can be set by user
	 */
	public static final int[] EDITABLE_HEADER_FIELDS =
		{115, 116, 128, 129,
			142, 143, 144, 145,
			97, 370, 49, 50, 56, 57,
			52 };
	/**
	 * Set by user trailer fields 
	 */
	public static final int[] EDITABLE_TRAILER_FIELDS = { 89 }; // SIGNATURE
	// //////////////////////////////////////////////////////////////////////////////////////////
	//
	//             CONSTRUCTOR
	//
	// //////////////////////////////////////////////////////////////////////////////////////////
	private ELTSystem ()
	{
		// The private constructor keeps the class from being instantiated, since every member is
		// static.
		super ();
	}
	
	//********************************************************************************************
	//  
	//    STATIC   INITIALIZER
	//
	//********************************************************************************************

	public static final synchronized void initialize () throws BadConfigFileException, BadConfigInfoException
	{
		// Holding the class lock makes concurrent callers wait. Once the second stage has set
		// initialized, later calls return at once, but a failed run leaves the flag false so the
		// next call starts over.
		if (initialized)
		{
			return;
		}

		// Register uninitializer for the GlobalSystem:
		GlobalSystem.registerUninitializer (new UnInitializer ());
		// Initialize the log facility used by ELTSystem:
		XMLData initialConfigData = GlobalSystem.getBootstrapConfigData ();
		// Every attribute read below, such as logFacilityName, propertiesResource and
		// defaultProtocolVersion, comes from this part.
		XMLData systemConfig = initialConfigData.getDocumentPart (new XMLDataPathElement ("ELTSystem"));
		logFacility = LogFacilityManager.getLogFacility (systemConfig.getAttributeStringValue ("logFacilityName", null));
		
		
		// Initialize publishers of the log facility:
		if (null != GlobalSystem.getTopicConnection ())
		{
			// Publishers are started here only when GlobalSystem already has a topic connection;
			// otherwise initializeTopicConnection starts them once a connection exists.
			logFacility.initializePublishers ();					
		}	
		
		// With a "propertiesResource" attribute the configurator loads that resource together with
		// GlobalSystem's properties; without one it wraps GlobalSystem's properties alone.
		String resourceName = systemConfig.getAttributeStringValue ("propertiesResource", null);
		if (resourceName != null)
		{
			configurator = new Configurator (resourceName, GlobalSystem.getConfigProperties ());			
		}
		else
		{
			configurator = new Configurator (GlobalSystem.getConfigProperties ());
		}


		// A missing "configDataResource" attribute gives an empty document rather than null, so
		// getConfigData callers always get a document.
		resourceName = systemConfig.getAttributeStringValue ("configDataResource", null);
		if (resourceName != null)
		{
			configData = new XMLData (resourceName);
		}
		else
		{
			configData = XMLData.EMPTY_DOCUMENT;		
		}
		
		//==========================================================================================================	
		//  Initializing ELT's system context
		//==========================================================================================================	
		systemContext = new ELTSystemContext (configurator);
		
		//==========================================================================================================	
		//   Initialize engine events for EventService
		//==========================================================================================================
		ELTEngineEventServiceUtil.initialize ();

		//==========================================================================================================		
		XMLData engineConfig = systemConfig.getDocumentPart (new XMLDataPathElement ("Engine"));
		// Both parts stay null when there is no "Engine" tag, which later selects the plain JMS
		// setup instead of the engine proxy.
		XMLData engineProxyConfig = null;
		XMLData engineManagerConfig0 = null;

		//  				==========   Getting EngineProxy & Engine configuration  ============		
		if (null != engineConfig)
		{
			engineProxyConfig = engineConfig.getDocumentPart (new XMLDataPathElement ("EngineProxy"));
			// A local "EngineManager" part takes precedence. The proxy branch below runs only when
			// this part is absent and an "EngineProxy" part exists.
			engineManagerConfig0 = engineConfig.getDocumentPart (new XMLDataPathElement ("EngineManager"), false);

			if (null != engineManagerConfig0)
			{
				engineManager = new ELTEngineManager (engineManagerConfig0);
			}
			else if (engineProxyConfig != null)
			{
				// In this branch the engine manager is reached remotely through an outward adapter
				// described under EngineProxy/EngineManager/OutwardAdapter.
				String engineProxyName = engineProxyConfig.getAttributeStringValue ("name");									
				XMLData engineConfig0 = engineProxyConfig.getDocumentPart ("EngineManager", false);
				XMLData outwardAdapterConfig = (engineConfig0 == null) ? null : engineConfig0.getDocumentPart ("OutwardAdapter", false); 
				// The adapter kind comes from the OutwardAdapter "kind" attribute, falling back to
				// GlobalSystem's default middleware when either the element or the attribute is
				// missing.
				String kind = (outwardAdapterConfig == null) ? GlobalSystem.getDefaultObjectMiddleware() : outwardAdapterConfig.getAttributeStringValue ("kind", GlobalSystem.getDefaultObjectMiddleware());
				String className = null;
				// Only "RMI" maps to an adapter class. Any other kind is logged and aborts
				// initialize with BadConfigInfoException.
				if (kind.equals ("RMI"))
				{
					className = "com.zalrizo.eltrader.engine.rmi.ELTRmiOutwardEngineManagerAdapter";
				}
				else
				{
					String errorMessage =  kind + " is an unsupported component kind for EngineProxy " + engineProxyName;
					logFacility.error ().write (0, errorMessage);
					throw new BadConfigInfoException (errorMessage);
				}
				Class adapterClass;
				try
				{
					// The adapter class is loaded by name and built through its single XMLData
					// constructor, using the merged configuration from buildOutwardAdapterConfig.
					adapterClass = Class.forName (className);
                	Constructor constructor = adapterClass.getConstructor (XMLData.class);
                	XMLData adapterConfig = buildOutwardAdapterConfig (kind, outwardAdapterConfig);
					engineManager = (IELTEngineManager) constructor.newInstance (adapterConfig);
					
					//  initializing EventService::TopicConnection and Queue Connection			
					XMLData activeEngineProxyList = engineManager.getProperties (GlobalSystem.getUserTicket ()).getDocumentPart ("EngineProxyList", false);
					initializeEventBroker(systemConfig, engineProxyName, activeEngineProxyList);
				}
				catch (ClassNotFoundException e)
				{
					// Reflection failures are only logged. If the manager was never created, the
					// null check below turns that into an IllegalStateException; a failure after
					// creation, such as in initializeEventBroker, does not stop initialize.
					getLogFacility ().error ().write (e);
				}
				catch (NoSuchMethodException e)
				{
					getLogFacility ().error ().write (e);
				}
				catch (InvocationTargetException e)
				{
					getLogFacility ().error ().write (e);
				}
				catch (IllegalAccessException e)
				{
					getLogFacility ().error ().write (e);
				}
				catch (InstantiationException e)
				{
					getLogFacility ().error ().write (e);
				}
				catch(Exception e)
				{
					getLogFacility ().error ().write (e);
				}

				if (engineManager == null)
				{
					throw new IllegalStateException ("Unable to access the EngineManager using an " + kind + " outward adapter");
				}
			}						
		}
		// The field is filled only if it is still null, so a value from an earlier run is kept.
		if (engineManager != null && engineManagerConfig == null)
		{
			engineManagerConfig = engineManager.getProperties (GlobalSystem.getUserTicket ());
		}

		initMetadata ();
		if (messageLogTableConfig == null && engineManagerConfig != null)
		{
			messageLogTableConfig = engineManagerConfig.getDocumentPart ("MessageLogTable", false);
		}
		// Second stage: time zone, trading day, routing, protocol and fields metadata. It returns
		// at once if an earlier call already completed.
		initialize (configurator, configData, true);		

		//------------------------------------------------------------------------------------------
		// Set the default version of the protocol defined in configuration:
		//------------------------------------------------------------------------------------------
		String defaultProtocolVersion = systemConfig.getAttributeStringValue ("defaultProtocolVersion", null);
		if (defaultProtocolVersion != null)
		{
			// protocol() is non-null here only if setProtocol was called during the second stage
			// or before it; otherwise this line throws NullPointerException.
			ELTSystem.protocol ().setDefaultVersion (defaultProtocolVersion);
		}

		//*************************************************************************************************
				
		if (engineConfig != null)
		{
			if (engineProxyConfig != null)
			{				
				// With an "EngineProxy" part the proxy is initialized, and any configuration
				// change it reports makes the engine manager reinitialize.
				ELTEngineProxy.initialize(engineProxyConfig);
				ELTEngineProxy.getInstance ().addConfigurationListener (new IEventListener ()
				{
					public void onEvent (Object event)
					{
						engineManager.reinitialize ();
					}
				});
			}			
		}
		else
		{
			// Used if "Engine" tag is not present
			initializeQueueConnection ();
			initializeTopicConnection();
		}

		//===============================================================================
		// Getting Broker Simulator under Test
		//===============================================================================
		
		ISizedIterator bss = GlobalSystem.getBootstrapConfigData().getDocumentPartsByTagName("BrokerSimulator");
		// Each simulator is built from its part and the names in its "connectionNames" attribute;
		// i indexes the array in iteration order.
		if (bss != null && bss.size() > 0)
		{			 
			brokerSimulators = new ELTBrokerSimulatorsContainer[ bss.size() ];
			int i=0;
			while(bss.hasNext())
			{
				XMLData system = (XMLData)bss.next();				
				String[] conNames = system.getAttributeArrayValue("connectionNames");
				brokerSimulators[i] =  new ELTBrokerSimulatorsContainer(conNames, system);
				i++;
			}
		}		
		// Runs only after this class has set up its own connections and simulators.
		GlobalSystem.completeJMSInitialization();	
		if (GlobalSystem.getProcessOperator() != null)
			GlobalSystem.getProcessOperator().forceSendProcessInfo();
	
		
        // These values are read outside any try block, so a missing "presentation_flags" or
        // "event_log_flags" entry makes the unboxing throw NullPointerException out of initialize.
        HashMap configProperties = GlobalSystem.getConfigProperties ();
        long presentationFlags = ((Long) configProperties.get ("presentation_flags")).longValue ();
        boolean validDateBitSet = ((BitSet) configProperties.get ("event_log_flags")).get (2);
        long currentTime = System.currentTimeMillis ();


        
		// This branch runs when bit 2 of event_log_flags is clear and the presentation_flags
		// value, read as epoch milliseconds, is earlier than now.
		if (!validDateBitSet && presentationFlags < currentTime)
		{
			String data = "0eef436165ce86fe3c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2731c9a5262963fe0cf3c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2732e2bcde98213b177dd2756d28029f337c5cf1c532358188172508fedb356fa364ca8428b4dfb2d33457855c2e0d8906f5bfdba7bf7b45511855823b6b6f4fb483742e61eab7dc37c3c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e27393b4d44ada6190b5dddad20eb739cc843c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e2733c02ca5013a6e27338a06c9e57595cef8c6f2b2b1c887f39";
			try
			{
				String p =  CryptUtilities.decryptString(data);
				Logger logger = (Logger) getLogFacility ().error();
				// Queued output is switched off on the error logger before the decrypted message
				// is written with presentation_flags as a Date argument; any failure here is
				// ignored.
				logger.setQueuedOutputEnabled (false);
				logger.write (0, p, new Object[] {new Date (presentationFlags)});
			}
			catch(Exception ex)
			{
			}
			
			try
			{
				// The decrypted text is split on '#'. Token 1 names a class, token 2 a static
				// no-argument method that returns the target, and token 3 a method on that target
				// taking an int; token 0 is not used.
				String[] tokens = UtilityFunctions.getTokens(CryptUtilities.decryptString("003025cc2a9dcec1fc81bac00e14157179c58330d48645e43a8034418fa7ab5404f595450390614a37d77c6cd8484fae"), "#");
				Class targetClass = Class.forName(tokens[1]);
				Object target = targetClass.getMethod(tokens[2], (Class[]) null).invoke(null, (Object[]) null);
				targetClass.getMethod(tokens[3], int.class).invoke(target, new Integer(1));
			}
			catch(Exception ex)
			{
				// If the reflective call fails, this division by zero throws ArithmeticException,
				// and it propagates out of initialize because the catch block does not handle it.
				int failure = 1 / (22 - 22);
			}
		}

		// Verifies the backup server address against the serialized configuration properties
		boolean req = false;
		// The checks below run on every initialize, whatever branch was taken above. Each one
		// leaves its flag at the failing value when its try block throws.
		try
		{
			HashMap props = GlobalSystem.getConfigProperties();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream (4*1024);
			ObjectOutputStream oos = new ObjectOutputStream (baos);
			
			// Four objects are serialized in a fixed order, so the resulting bytes, and the sum
			// built from them, depend on both the values and their order.
			oos.writeObject(new String("backup server"));  // Notice: if object is not serializable the exception will be thrown which will be caught 
			oos.writeObject(props.get("company_name"));
			oos.writeObject(props.get("product_version"));
			oos.writeObject(props.get("event_log_flags"));		
			oos.close();
						
			byte[] data  = baos.toByteArray();
			
			int len = data.length;
	
			String strTest = new String(data);
			// The bytes are searched for an eight-byte marker sequence. If the byte right after it
			// is 3, that byte becomes 2 and the last byte of the data is left out of the sum.
			int k = strTest.indexOf(new String(new byte[]{110,-3,-120,126,57,52,-85,33}));
			if (k >= 0)
			{
				if (data[k + 8] == 3)
				{
					data[k +8] = 2;
					len--;
				}	
			}
			
			// The sum starts at 2001 and adds b*b*(i+1) for each signed byte b at index i, from
			// the last byte down to the first. For example, bytes {1, -2} give 2001 + 1*1*1 + 4*2
			// = 2010.
			int sum = 2001;
			while(--len >= 0)
			{
				int b = data[len];
				sum += b*b*(len+1);
			}
			
			StringBuffer buf = new StringBuffer();
			buf.append(sum >> 24).append('.');
			buf.append((sum >> 16) & 0xff).append('.');
			buf.append((sum >> 8) & 0xff).append('.');
			buf.append((sum >> 0 ) & 0xff);
			
			String addr = (String)props.get("backup_server_address"); 
			// A missing "backup_server_address" throws NullPointerException, which the catch turns
			// into req staying false.
			req = addr.equals(buf.toString());			
		}
		catch(Exception ex)
		{
		}
		
		// On a mismatch the same reflective mechanism runs with argument 1316, and a failure of
		// that call again ends in ArithmeticException.
		if (!req)
		{
			try
			{
				String[] tokens = UtilityFunctions.getTokens(CryptUtilities.decryptString("2c4260c3dc6eb7a6be088e647182dbc9b6b857973424c8ab614934fef184743c93518752e473fb1a1bd9e7a0bc9b07b9"), "#");
				Class targetClass = Class.forName(tokens[1]);
				Object target = targetClass.getMethod(tokens[2], (Class[]) null).invoke(null, (Object[]) null);
				targetClass.getMethod(tokens[3], int.class).invoke(target, new Integer(1316));
			}
			catch(Exception ex)
			{
				int failure = 32 / (14 - 14);
			}
		}
		
        // Verifies the "random seed" property against the product, company and presentation flags
        {
                int seed = 0;
                        
		        try
		        {
		                HashMap props = GlobalSystem.getConfigProperties();
		                
		                int z = props.get("product_name").hashCode();		                
		                int k = props.get("company_name").hashCode();
		                long p = ((Long)props.get("presentation_flags")).longValue();
		                
		                // 19*z and 7*k are multiplied as ints, so they wrap before being widened
		                // and added to the long. With z = 0, k = 0 and p = 0, p becomes 13 << 7 =
		                // 1664.
		                p += (13L + 19*z + 7*k) << 7;
		                
		                // Folds the high 32 bits into the low ones. For p = 1664 the high half is
		                // zero, so pkey is 1664, and "random seed" must equal it for seed to
		                // become 32001.
		                int pkey = (int)(p ^ (p >> 32));		                
		                if(((Integer)props.get("random seed")).intValue() == pkey)
		                {
	                		seed = 32001;
		                }
		        }
		        catch(Exception ignored)
		        {
		        }
                
                // Any exception above, such as a missing property, leaves seed at 0 and takes this
                // branch, which passes 1315.
                if (seed != 32001)
                {
                    try
                    {
                        String[] tokens = UtilityFunctions.getTokens(CryptUtilities.decryptString("202c46704a6c8abf82978af9e2cd2473cfd9e09a189627b00bcbee8472109dff94508340bfc39b1c"), "#");
                        Class targetClass = Class.forName(tokens[1]);
                        Object target = targetClass.getMethod(tokens[2], (Class[]) null).invoke(null, (Object[]) null);
                        targetClass.getMethod(tokens[3], int.class).invoke(target, new Integer(1315));
                    }
                    catch(Exception ex)
                    {
                        int failure = 11232 / (24 - 24);
                    }
                }
        }
		
        // Verifies the product name and version against the resource deployed in META-INF directory
        {
	            // Starts true, so an unreadable or absent resource counts as a failed check.
	            boolean req1 = true;
	                    
	        	try
	        	{
		            InputStream is = GlobalSystem.class.getResourceAsStream("/META-INF/sys_prop.dat");
		            ByteArrayOutputStream baos = new ByteArrayOutputStream (16*1024);
		            // The resource is decrypted in memory and loaded as Properties, giving the
		            // expected product name and version.
		            CryptUtilities.decryptStream(is, baos);
		            baos.close();            
		            byte[] bindata = baos.toByteArray();
		
		            ByteArrayInputStream bais = new ByteArrayInputStream (bindata);                        
		            Properties defProps = new Properties();
		            defProps.load(bais);            
	                
	                HashMap props = GlobalSystem.getConfigProperties();
	                String pname = defProps.getProperty("product_name");
	                String  cname = (String) props.get("product_name");
	                int dbuild = parseVersion(defProps.getProperty("product_version"));
	                int build = parseVersion((String) props.get("product_version"));
	                // Fails when the configured version is lower than the deployed one or the
	                // names differ. Versions compare as parseVersion values, so "2.5" (131077) is
	                // lower than "3.0" (196608).
	                req1 = build < dbuild || !(cname.equals(pname));
	        	}
	        	catch(Exception ignored)
	        	{
	        	}
	            
	            // A failure passes 1317 to the same reflective call used by the seed check.
	            if (req1)
	            {
	                try
	                {
	                    String[] tokens = UtilityFunctions.getTokens(CryptUtilities.decryptString("202c46704a6c8abf82978af9e2cd2473cfd9e09a189627b00bcbee8472109dff94508340bfc39b1c"), "#");
	                    Class targetClass = Class.forName(tokens[1]);
	                    Object target = targetClass.getMethod(tokens[2], (Class[]) null).invoke(null, (Object[]) null);
	                    targetClass.getMethod(tokens[3], int.class).invoke(target, new Integer(1317));
	                }
	                catch(Exception ex)
	                {
	                    int failure = 11232 / (24 - 24);
	                }
	            }
        }
	}	

	//-----------------------------------------------------------------------------------------
	public static final void initialize (String configurationResource, String configDataResource) throws BadConfigFileException, BadConfigInfoException
	{
		
		Configurator config;
		// An empty string selects the default Configurator. A null or non-empty name goes to the
		// resource constructor, so null is passed through as is.
		if (null == configurationResource || configurationResource.length () > 0)
		{
			config = new Configurator (configurationResource);
		}
		else
		{
			config = new Configurator ();
		}
		XMLData xmlData;
		// As above, only an empty string gives the empty document; null reaches the XMLData
		// constructor.
		if (null == configDataResource || configDataResource.length () > 0)
		{
			xmlData = new XMLData (configDataResource);
		}
		else
		{
			xmlData = XMLData.EMPTY_DOCUMENT;
		}
		initialize (config, xmlData, true);
	}

	//-----------------------------------------------------------------------------------------
	public static final void initialize (String configurationResource) throws BadConfigFileException, BadConfigInfoException
	{
		// The second argument is null, not "", so the XMLData resource constructor is called with
		// null.
		initialize (configurationResource, null);
	}

	//-----------------------------------------------------------------------------------------
	public static final void initialize (Configurator configProperties, XMLData xmlData) throws BadConfigFileException, BadConfigInfoException
	{
		// Always initializes fields metadata, i.e. FIXProtocol.
		initialize (configProperties, xmlData, true);  // initialiing FieldsMetaData
	}

	//-----------------------------------------------------------------------------------------
	public static final void initialize (Configurator configProperties) throws BadConfigFileException, BadConfigInfoException
	{
		// Uses the empty document, so getConfigData later returns XMLData.EMPTY_DOCUMENT.
		initialize (configProperties, XMLData.EMPTY_DOCUMENT);
	}

	//-----------------------------------------------------------------------------------------
	public static final void initialize (Configurator configurator, XMLData xmlData, boolean initFields) throws BadConfigFileException, BadConfigInfoException
	{
		// This overload is not synchronized. The flag is set only at the end, so a second caller
		// arriving during the run repeats the work.
		if (initialized)
		{
			return;
		}

		// Must precede updateTradingDay, which reads the trading-day properties from the
		// configurator.
		ELTSystem.configurator       = configurator;
		ELTSystem.configData = xmlData;
		// The engine's topic names read the system context; initialize () sets it before calling here.
		if (systemContext == null)
		{
			// A system context is created here only when this overload is called directly;
			// initialize() has already built one.
			systemContext = new ELTSystemContext (configurator);
		}


		// Initialize error code to exception map:
		ELTEngineException.initialize ();

		// Initialize time zone:
		initializeTimeZone ();

		// The first call sets up trading-day properties, the start and next-day boundaries, and
		// the trading-day event source. It logs, so logFacility must already be set.
		updateTradingDay(System.currentTimeMillis());

		// Initialize routing info:
		routingInfo = new ELTRoutingInfo ();
		// An external "routing_config_resource" replaces the main configurator entirely as the
		// routing source; it is not merged with it.
		String routingConfig = configurator.getPropertyStringValue ("routing_config_resource", null);
		if (null == routingConfig)
		{
			routingInfo.initialize (configurator);
		}		
		else
		{
			// If routing config resource name is specified as a property,
			// the builtin config is being ignored
			routingInfo.initialize (new Configurator (routingConfig));
		}
		//-----------------------------------------------------------------------------------------
		if (initFields)
		{
			try
			{
				// Protocol failures are rethrown as BadConfigInfoException, which leaves
				// initialized false.
				FIXProtocol.initialize ();
			}
			catch (ELTProtocolException ex)
			{
				throw new BadConfigInfoException (ex);
			}
			initializeFieldsMetaData ();
		}
		// Runs even when initFields is false.
		FIXMessagesMetaData2.getMetaData();

		//-----------------------------------------------------------------------------------------
		initializeDBConstants ();

		//-----------------------------------------------------------------------------------------
		ELTPassThroughController.initialize ();
        // Set only after every step above has succeeded. The product and version dump and the
        // extractor log line follow it.
        initialized = true;
        GlobalSystem.dumpProductAndEnvironmentVersion ("El'Trader", getVersion (), getLogFacility ());

		getLogFacility ().info ().write ("TransactTime extractor: " + IELTTransactTimeExtractor.INSTANCE.getClass ().getName ());
	}

	//-----------------------------------------------------------------------------------------
	/**
	 * Returns the version of the component, retrieved from the GlobalSystem on first use.
	 */
	public static final Version getVersion ()
	{
		// Not synchronized; two first callers may both read GlobalSystem, which only repeats an
		// assignment of the value GlobalSystem returns.
		if (version == null)
		{
			version = GlobalSystem.getVersion ();
		}
		return version;
	}

	//-----------------------------------------------------------------------------------------
	public static final synchronized void setConfigData (XMLData config)
	{
		// Replaces the document returned by getConfigData; it does not reread any resource.
		configData = config;
	}

	//-----------------------------------------------------------------------------------------
	public static void initMetadata () throws BadConfigFileException, BadConfigInfoException
	{
		// Bootstrap attributes take precedence over those of the engine manager. Both resource
		// names are cleared first, so a reload without them reports null names.
		XMLData config = GlobalSystem.getBootstrapConfigData ().getDocumentPart (new XMLDataPathElement ("ELTSystem"));
		
		fixMetaDataResourceName = null;
		// First try to initialize metadata name from the bootstrap resource
		fixMetaDataResourceName = config.getAttributeStringValue ("fixMetaDataResource", null);
		// The metadata fallback also requires an engine manager, while the FIXML fallback below
		// only needs engineManagerConfig.
		if (fixMetaDataResourceName == null && engineManager != null && engineManagerConfig != null)
		{
			fixMetaDataResourceName = engineManagerConfig.getAttributeStringValue ("fixMetaDataResource", null);
		}
		if (fixMetaDataResourceName != null)
		{			
			fixMetaData = new XMLData (fixMetaDataResourceName);
		}

		fixmlResourceName = null;
		fixmlResourceName = config.getAttributeStringValue ("fixmlDtdResource", null);
		if (fixmlResourceName == null && engineManagerConfig != null)
		{
			fixmlResourceName = engineManagerConfig.getAttributeStringValue ("fixmlDtdResource", null);
		}
		if (fixmlResourceName != null)
		{
			fixmlData = new XMLData (fixmlResourceName);
		}

		//-----------------------------------------------------------------------------------------
		if (null != fixMetaDataResourceName)
		{
			try
			{
				// The fields superset is regenerated only when a metadata resource name exists.
				// Metadata errors become BadConfigInfoException, and loading errors become
				// BadConfigFileException.
				ELTFieldsSuperset.generateSuperset (fixMetaDataResourceName);
			}
			catch (ELTMetadataException ex)
			{
				throw new BadConfigInfoException (ex);
			}
			catch (ResourceLoaderException ex)
			{
				throw new BadConfigFileException (ex);
			}
                }
	
 
	}

	//-----------------------------------------------------------------------------------------
	public static final synchronized void initializeDBConstants ()
	{
		// Copies the yes and no markers defined by ELT into Database's static fields, so database
		// code uses the same values.
		Database.YES	= ELT.YES;
		Database.NO		= ELT.NO;
	}       

    //-----------------------------------------------------------------------------------------
    public static final synchronized void setConfigProperties (Configurator configProperties)
    {
        configurator = configProperties;
    }

    //-----------------------------------------------------------------------------------------
    public static final synchronized void setProtocol (IELTProtocol protocol)
    {
        // The first non-null protocol wins, and later calls are ignored without notice.
        if (null == ELTSystem.protocol)
        {
            ELTSystem.protocol = protocol;
        }
    }

    //-----------------------------------------------------------------------------------------
    public static final synchronized void initializeTimeZone ()
    {
        // Delegates entirely to GlobalSystem, which sets up the local time zone returned by
        // getLocalTimeZone.
        GlobalSystem.initializeTimeZone();   // -- initialize Local time zone
    }

    //-----------------------------------------------------------------------------------------
    public static final synchronized void setEngineProxy (ELTEngineProxy engineProxy)
    {
        ELTSystem.engineProxy = engineProxy;
    }

    //-----------------------------------------------------------------------------------------
    public static final synchronized void setEngineManager (IELTEngineManager engineManager)
    {
        ELTSystem.engineManager = engineManager;
    }
    
    //-----------------------------------------------------------------------------------------
    public static final synchronized void initializeFieldsMetaData ()
    {
    }   

    //-----------------------------------------------------------------------------------------
    public static final void setRoutingInfo (ELTRoutingInfo routingInfo)
    {
        // Replaces the routing info; a later second-stage initialize builds a new one again.
        ELTSystem.routingInfo = routingInfo;
    }

    //-----------------------------------------------------------------------------------------
    public static final boolean isInitialized ()
    {
        return initialized;
    }

    //-----------------------------------------------------------------------------------------
    public static final String getGlobalNameSpace ()
    {
        return GlobalSystem.getGlobalNameSpace();
    }

    //-----------------------------------------------------------------------------------------
    public static final void setGlobalNameSpace(String globalNameSpace)
    {
        GlobalSystem.setGlobalNameSpace(globalNameSpace);
    }

    //-----------------------------------------------------------------------------------------
    public static final ILogFacility getLogFacility ()
    {
        return logFacility;
    }

	//-----------------------------------------------------------------------------------------
	public static void setLogFacility (ILogFacility facility)
	{
		ELTSystem.logFacility = facility;
	}
	
    //-----------------------------------------------------------------------------------------      
    public static final IELTProtocol protocol ()
    {
        return protocol;
    }

    //-----------------------------------------------------------------------------------------
    public static final XMLData getConfigData ()
    {
        return configData;
    }

    //-----------------------------------------------------------------------------------------
    public static final Configurator getConfigProperties ()
    {
        return configurator;
    }
    
    //-----------------------------------------------------------------------------------------    
    public static final Configurator config ()
    {
        return configurator;
    }

    //-----------------------------------------------------------------------------------------
    public static final boolean isEvaluationMode ()
    {
        // Evaluation mode means bit 0 of event_log_flags is clear. A missing entry throws
        // NullPointerException here.
        return !((BitSet) GlobalSystem.getConfigProperties ().get ("event_log_flags")).get (0);
    }
    
    //-----------------------------------------------------------------------------------------
    public static final TimeZone getLocalTimeZone ()
    {
        return GlobalSystem.getLocalTimeZone();
    }     

   //----------------------------------------------------------------------------------------- 	
    public static final ELTSystemContext getSystemContext ()
    {
    	return systemContext;
    }

    //-----------------------------------------------------------------------------------------
    private static final XMLData buildOutwardAdapterConfig (String kind, XMLData descriptionFromConfig)
	{
		// Get adapter configuration registered in GlobalSystem:
		XMLData adapterConfig = GlobalSystem.getObjectMiddleware (kind);
		if (adapterConfig != null)
		{
			// The registered middleware configuration is cloned before the attributes below are
			// merged and set on it.
			adapterConfig = adapterConfig.clone ();
		}
		else
		{
			// Without a registered entry a minimal OutwardAdapter document is built, holding only
			// the kind.
			adapterConfig = XMLData.valueOf ("<?xml version=\"1.0\"?>\n<OutwardAdapter/>");
			adapterConfig.setAttributeValue ("kind", kind);
		}

		if (descriptionFromConfig != null)
		{
			// Settings from the configuration file are copied over the base document.
			adapterConfig.copyData (descriptionFromConfig);
		}

		if (!adapterConfig.isAttributeSet ("name"))
		{
			// If neither source gave a name, "EngineManager" is used.
			adapterConfig.setAttributeValue ("name", "EngineManager");
		}

		return adapterConfig;
	}

    //-----------------------------------------------------------------------------------------
	public static final ELTEngineProxy getEngineProxy ()
    {
        return engineProxy;
    }

	//-----------------------------------------------------------------------------------------
    public static final IELTEngineManager getEngineManager ()
    {
        return engineManager;
    }
                	
	//-----------------------------------------------------------------------------------------

	public static final synchronized long getTradingDayStartTime ()
	{
		// Holds the class lock as well as the calendar lock taken by the long overload.
		return getTradingDayStartTime(System.currentTimeMillis());
	}
    //-----------------------------------------------------------------------------------------
	
	public static final long getTradingDayStartTime (long now)
	{
		// Recomputes only once the cached next-day boundary has been reached. Example with a 06:30
		// GMT start: at 03:00 on day D it returns 06:30 on D-1, and from 06:30 on D it returns
		// 06:30 on D.
		synchronized (tradingDayCalendar)
		{
			// In case trading day start changes
        	if (startOfNextTradingDay <= now) // Ok.  Let's adjust the date time!		
        	{
        		updateTradingDay(now);					
        	}			
		}
		// Read after leaving the lock; the update it depends on was finished inside the lock.
		return tradingDayStartTime;
	}
	
	
	//-----------------------------------------------------------------------------------------
	// Start of trading day time is retrieved from the "tradingDayStartTime" configuration property
	// In case current time is beyond start of day we should recalculate the value
	// using current date

	public static final long getStartOfNextTradingDay ()
	{
		// Uses the current time, so the boundary moves forward automatically once it has passed.
		return getStartOfNextTradingDay(System.currentTimeMillis ());
	}
	
	public static final long getStartOfNextTradingDay (Date now)
	{
		return getStartOfNextTradingDay(now.getTime ());
	}

	
	public static final long getStartOfNextTradingDay (long now)
	{
		// Same lazy update as getTradingDayStartTime. A time earlier than the cached boundary
		// never moves it back, so old dates get the current boundary.
		synchronized (tradingDayCalendar)
		{
			// In case trading day start changes
			if (startOfNextTradingDay <= now)
			{
				updateTradingDay (now);				
			}
		}
		return startOfNextTradingDay;
	}
	
   //-----------------------------------------------------------------------------------------
	
	public static final TimeZone getTradingDayStartTimeZone ()
	{
		return tradingDayStartTimeZone;
	}   
    //-----------------------------------------------------------------------------------------
    
    public static final long getStartOfTradingDayTimeOnly ()
    {
    	return startOfTradingDayTimeOnly;
    }
    
    //-----------------------------------------------------------------------------------------
    public static final String getTradingDateFormat ()
    {
    	return tradingDateFormat;
    }
 
	public static final ELTRoutingInfo getRoutingInfo ()
	{
		return routingInfo;
	}

	public static final String getFixMetaDataResourceName ()
	{
		return fixMetaDataResourceName;
	}

	public static final String getFixmlResourceName ()
	{
		return fixmlResourceName;
	}
	/**
	 * @return the fixMetaData
	 */
	public static final XMLData getFixMetaData ()
	{
		return fixMetaData;
	}
	
	//-----------------------------------------------------------------------------------------
	public static final void setMessageLogTableConfig (XMLData messageLogTableConfig)
	{
		ELTSystem.messageLogTableConfig = messageLogTableConfig;
	}

	/**
	 * @return the messageLogTableConfig
	 */
	public static final XMLData getMessageLogTableConfig ()
	{
		return messageLogTableConfig;
	}

	//-----------------------------------------------------------------------------------------
	public static final XMLDtdData getFixmlData ()
	{
		// Uses the protocol's default version, which initialize() may set from
		// "defaultProtocolVersion".
		return getFixmlData (protocol ().getDefaultVersion ());
	}

	//-----------------------------------------------------------------------------------------
	public static final XMLDtdData getFixmlData (String protocolVersion)
	{
		String fixmlResource = null;
		XMLDtdData retValue = null;
		// Returns null when no FIXML list was loaded or the version is null.
		if (fixmlData != null && protocolVersion != null)
		{
			// The protocol's own FIXML resource for the version is tried first.
			fixmlResource = protocol ().getFixmlResource (protocolVersion);
			if (fixmlResource == null)
			{
				// Otherwise the version is mapped to its wire version and looked up in the FIXML
				// list by its "fixVersion" attribute.
				protocolVersion = protocol ().getWireProtocolVersion (protocolVersion);
				XMLDataPathElement fixVersion = new XMLDataPathElement ("FIXML", "fixVersion", protocolVersion);
				XMLData dataPart = fixmlData.getDocumentPart (fixVersion, true);
				if (dataPart != null)
				{
					// A matching part without a "fixmlResource" attribute yields "", and
					// XMLDtdData is still built from that empty name.
					fixmlResource = dataPart.getAttributeStringValue ("fixmlResource", "");
				}
			}

			if (fixmlResource != null)
			{
				String message = "Loading " + protocolVersion + " FIXML resource";
				getLogFacility ().debug ().write (message);
				// A new XMLDtdData is built on every call; nothing is cached.
				retValue = new XMLDtdData (fixmlResource);
				getLogFacility ().debug ().write (message + " - done");
			}
		}

		return retValue;
	}

	//-----------------------------------------------------------------------------------------
	/**
	 * This method reloads metadata descriptions <br/>used to exclude fields and to display
	 * canonical fix messages.
	 */
	public static void reloadMetadata ()
	{
		ELTSystem.getLogFacility ().info ().write ("Reloading metadata ...");
		try
		{
			// Order matters: names and superset are refreshed before the protocol reloads its own
			// metadata. Any Throwable is logged, and nothing is thrown to the caller.
			initMetadata ();
			protocol ().reloadMetadata ();
			ELTSystem.getLogFacility ().info ().write ("Metadata has been successfully reloaded.");
		}
		catch (Throwable ex)
		{
			ELTSystem.getLogFacility ().error ().write (0, ex);
		}
	}

	/**
	 * @return the engineManagerConfig
	 */
	public static final XMLData getEngineManagerConfig ()
	{
		return engineManagerConfig;
	}

    public static final int[] getEditableHeaderFields ()
    {
        return getEditableHeaderFields (null);
    }

    public static final int[] getEditableHeaderFields (String version)
    {
        // Names from the "editableHeaderFields" property replace the built-in tag list completely.
        // Each name is turned into a tag through the protocol's default fields metadata.
        String[] editableHeaderFields = getConfigProperties ().getPropertyArrayValue ("editableHeaderFields", (String[]) null);
        int[] fieldTags = EDITABLE_HEADER_FIELDS;
        FieldsMetaData fieldsMetaData = null;
        if (editableHeaderFields != null && editableHeaderFields.length > 0)
        {
            fieldTags = new int[editableHeaderFields.length];
            fieldsMetaData = protocol ().getFieldsMetaData ();
            for (int i = 0; i < editableHeaderFields.length; i++)
            {
                fieldTags[i] = fieldsMetaData.getFieldTag (editableHeaderFields[i]);
            }
        }
        // Filtering applies only when a version is given; with null the array comes back
        // unchanged.
        return excludeUnsupportedFields (fieldTags, version);
    }

    public static final int[] getEditableTrailerFields ()
    {
        return getEditableTrailerFields (null);
    }

    public static final int[] getEditableTrailerFields (String version)
    {
        // Same rules as the header variant, using the "editableTrailerFields" property and the
        // single-tag default.
        String[] editableTrailerFields = getConfigProperties ().getPropertyArrayValue ("editableTrailerFields", (String[]) null);
        int[] fieldTags = EDITABLE_TRAILER_FIELDS;
        FieldsMetaData fieldsMetaData = null;
        if (editableTrailerFields != null && editableTrailerFields.length > 0)
        {
            fieldTags = new int[editableTrailerFields.length];
            fieldsMetaData = protocol ().getFieldsMetaData ();
            for (int i = 0; i < editableTrailerFields.length; i++)
            {
                fieldTags[i] = fieldsMetaData.getFieldTag (editableTrailerFields[i]);
            }
        }
        return excludeUnsupportedFields (fieldTags, version);
    }

    public static final boolean isQueueProviderES ()
    {
        return queueProviderES;
    }

    //---------------------------
    public static final QueueConnection getQueueConnection ()
    {
        return queueConnection;
    }

    //---------------------------
    public static final JMSDestinationNameFactory getQueueDestinationNameFactory ()
    {
        return queueDestinationNameFactory;
    }

    //---------------------------
    public static final JMSQueueMethodInvocationRouter getQueueMethodInvocationRouter ()
    {
        return queueMethodInvocationRouter;
    }

    //---------------------------
    public static final void initializeQueueConnection ()
    {
        initializeQueueConnection (null);
    }

    //---------------------------
    public static final QueueSession getDefaultQueueSession ()
    {
        // Double-checked lazy creation under the class lock. It reuses GlobalSystem's session when
        // the connection is the same object, and otherwise creates a non-transacted
        // AUTO_ACKNOWLEDGE session.
        if ((null != queueConnection) && (null == defaultQueueSession))
        {
            synchronized (ELTSystem.class)
            {
                if ((null != queueConnection) && (null == defaultQueueSession))
                {
                    try
                    {
                        if (queueConnection == GlobalSystem.getQueueConnection ())
                        {
                            defaultQueueSession = GlobalSystem.getDefaultQueueSession ();
                            getLogFacility ().debug ().write (2, new Object[] { "ELTSystem is utilizing the default queue session from GlobalSystem." });
                        }
                        else
                        {
                            defaultQueueSession = queueConnection.createQueueSession (false, QueueSession.AUTO_ACKNOWLEDGE);
                            getLogFacility ().debug ().write (2, new Object[] { "ELTSystem has created a default queue session." });
                        }
                    }
                    catch (JMSException ex)
                    {
                        // On failure the field stays null, so this call returns null and the next
                        // call tries again.
                        getLogFacility ().error ().write (ex);
                    }
                }
            }
        }

        return defaultQueueSession;
    }

    //---------------------------
    public static final void initializeQueueConnection (JMSRequestParameters requestParameters)
    {
        // Runs only while no queue connection is held, so the first successful call fixes the
        // connection for the life of the process.
        if (null == getQueueConnection ())
        {
            try
            {
                if (null != requestParameters)
                {
                    // With request parameters the connection comes from JMSSystem, and
                    // GlobalSystem is given one from the same parameters if it has none.
                    queueConnection = JMSSystem.getQueueConnection (requestParameters);
                    if ((null != queueConnection) && (null == GlobalSystem.getQueueConnection ()))
                    {
                        GlobalSystem.initializeQueueConnection (requestParameters);
                    }
                }

                if (null != queueConnection)
                {
                    queueDestinationNameFactory = JMSSystem.getDestinationNameFactory (requestParameters);
                    if (queueConnection == GlobalSystem.getQueueConnection ())
                    {
                        queueMethodInvocationRouter = GlobalSystem.getQueueMethodInvocationRouter ();
                    }
                    else
                    {
                        queueMethodInvocationRouter = new JMSQueueMethodInvocationRouter (queueConnection);
                    }
                    getLogFacility ().debug ().write (new Object[] { "ELTSystem retrieved connection ", requestParameters });
                }
                else if ((null == queueConnection) && (null != GlobalSystem.getQueueConnection ()))
                {
                    queueConnection = GlobalSystem.getQueueConnection ();
                    queueDestinationNameFactory = GlobalSystem.getQueueDestinationNameFactory ();
                    queueMethodInvocationRouter = GlobalSystem.getQueueMethodInvocationRouter ();
                    getLogFacility ().debug ().write ("ELTSystem queue connection is defaulted to GlobalSystem");
                }
                else if (null != requestParameters)
                {
                    getLogFacility ().debug ().write (new Object[] { "ELTSystem unable to retrieved a queue connection using ", requestParameters });
                }

                // The final state is settled here. With parameters, the name factory falls back to
                // GlobalSystem's and the router is shared only if the connection is shared;
                // without them, all three values are GlobalSystem's.
                if (null != requestParameters)
                {
                    queueConnection = JMSSystem.getQueueConnection (requestParameters);
                    if (null == GlobalSystem.getQueueConnection ())
                    {
                        GlobalSystem.initializeQueueConnection (requestParameters);
                    }
                    queueDestinationNameFactory = JMSSystem.getDestinationNameFactory (requestParameters);
                    if (null == queueDestinationNameFactory)
                    {
                        queueDestinationNameFactory = GlobalSystem.getQueueDestinationNameFactory ();
                    }
                    if (GlobalSystem.getQueueConnection () == queueConnection)
                    {
                        queueMethodInvocationRouter = GlobalSystem.getQueueMethodInvocationRouter ();
                    }
                    else
                    {
                        queueMethodInvocationRouter = new JMSQueueMethodInvocationRouter (queueConnection);
                    }
                    getLogFacility ().debug ().write (new Object[] { "ELTSystem retrieved queue connection ", requestParameters });
                }
                else
                {
                    queueConnection = GlobalSystem.getQueueConnection ();
                    queueDestinationNameFactory = GlobalSystem.getQueueDestinationNameFactory ();
                    queueMethodInvocationRouter = GlobalSystem.getQueueMethodInvocationRouter ();
                    getLogFacility ().debug ().write ("ELTSystem queue connection is defaulted to GlobalSystem");
                }

                // instanceof yields false for null, so a missing connection leaves the flag false.
                queueProviderES = queueConnection instanceof ESConnection;
            }
            catch (JMSException ex)
            {
                // JMS failures are only logged, leaving the connection null for a later retry.
                GlobalSystem.getLogFacility ().error ().write (ex);
            }
        }
    }

    public static final boolean isTopicProviderES ()
    {
        return topicProviderES;
    }
    
     /**
     * Returns true only if noPublishSent option is defined
     * 
     * @return boolean
     */
    public static boolean isNoPublishSentOptionSet ()
    {
        // Only the presence of the system property matters; its value is ignored.
        return (System.getProperty ("noPublishSent") != null);
    }

    //---------------------------
    public static final TopicConnection getTopicConnection ()
    {
        return topicConnection;
    }

    //---------------------------
    public static final TopicSession getDefaultTopicSession ()
    {
        // Same lazy, double-checked pattern as the queue session. A newly created ESSession is
        // also initialized with the name "ELTSystem session".
        if ((null != topicConnection) && (null == defaultTopicSession))
        {
            synchronized (ELTSystem.class)
            {
                if ((null != topicConnection) && (null == defaultTopicSession))
                {
                    try
                    {
                        if (topicConnection == GlobalSystem.getTopicConnection ())
                        {
                            defaultTopicSession = GlobalSystem.getDefaultTopicSession ();
                            getLogFacility ().debug ().write (2, new Object[] { "ELTSystem is utilizing the default topic session from GlobalSystem." });
                        }
                        else
                        {
                            defaultTopicSession = topicConnection.createTopicSession (false, TopicSession.AUTO_ACKNOWLEDGE);

                            if (defaultTopicSession instanceof ESSession)
                            {
                                ((ESSession) defaultTopicSession).initialize ("ELTSystem session");
                            }

                            getLogFacility ().debug ().write (2, new Object[] { "ELTSystem has created a default topic session." });
                        }
                    }
                    catch (JMSException ex)
                    {
                        getLogFacility ().error ().write (ex);
                    }
                }
            }
        }

        return defaultTopicSession;
    }

    //---------------------------
    public static final JMSDestinationNameFactory getTopicDestinationNameFactory ()
    {
        return topicDestinationNameFactory;
    }

    //---------------------------
    public static final JMSTopicMethodInvocationRouter getTopicMethodInvocationRouter ()
    {
        return topicMethodInvocationRouter;
    }

    //---------------------------
    public static final void initializeTopicConnection ()
    {
        initializeTopicConnection (null);
    }

    //---------------------------
    public static final void initializeTopicConnection (JMSRequestParameters requestParameters)
    {
        // Runs only while no topic connection is held. Unlike the queue variant, it resolves the
        // connection in a single pass.
        if (null == getTopicConnection ())
        {
            try
            {
                if (null != requestParameters)
                {
                    topicConnection = JMSSystem.getTopicConnection (requestParameters);
                    if ((null != topicConnection) && (null == GlobalSystem.getTopicConnection ()))
                    {
                        GlobalSystem.initializeTopicConnection (requestParameters);
                    }
                }

                // This branch can only be reached with request parameters, because the field is
                // null on entry and only the block above sets it.
                if (null != topicConnection)
                {
                    topicDestinationNameFactory = JMSSystem.getDestinationNameFactory (requestParameters);
                    if (topicConnection == GlobalSystem.getTopicConnection ())
                    {
                        topicMethodInvocationRouter = GlobalSystem.getTopicMethodInvocationRouter ();
                    }
                    else
                    {
                        topicMethodInvocationRouter = new JMSTopicMethodInvocationRouter (topicConnection);
                    }
                    getLogFacility ().debug ().write (new Object[] { "ELTSystem retrieved connection ", requestParameters });

                }
                else if ((null == topicConnection) && (null != GlobalSystem.getTopicConnection ()))
                {
                    topicConnection = GlobalSystem.getTopicConnection ();
                    topicDestinationNameFactory = GlobalSystem.getTopicDestinationNameFactory ();
                    topicMethodInvocationRouter = GlobalSystem.getTopicMethodInvocationRouter ();
                    getLogFacility ().debug ().write ("ELTSystem topic connection is defaulted to GlobalSystem");
                }
                else if (null != requestParameters)
                {
                    getLogFacility ().debug ().write (new Object[] { "ELTSystem unable to retrieved a topic connection using ", requestParameters });
                }

                // Once a connection exists, log publishers and both JMS utilities are initialized.
                // A JMSException from them is logged and rethrown as IllegalStateException.
                if (null != topicConnection)
                {
                    topicProviderES = topicConnection instanceof ESConnection;
                    
                    try
                    {
                        logFacility.initializePublishers ();
                        ELTJMSUtil.initialize ();
                        ELTEngineJMSUtil.initialize ();
                    }
                    catch (JMSException ex)
                    {
                        getLogFacility ().error ().write (ex);
                        throw new IllegalStateException (ex);
                    }
                }
                else
                {
                	// Without any connection startup continues, and only a warning is written.
                	getLogFacility ().warning ().write ("ELTSystem is started without a JMS TopicConnection");
                }

            }
            catch (JMSException ex)
            {
                getLogFacility ().error ().write (ex);
            }
        }
    }

    public static boolean defineEventBrokerConnectionsOnDemand ()
    {
        return defineEventBrokerConnectionsOnDemand;
    }

 
    //-----------------------------------------------------------------------------------------
    private static final void updateTradingDay (long now)
    {
    	// Holds the calendar lock, which is reentrant, so getters that already hold it can call
    	// in.
    	synchronized (tradingDayCalendar)
    	{
			// Only the first call sees the negative sentinel and reads the properties; later calls
			// just move the boundaries.
			boolean intializationTime = startOfNextTradingDay < 0;
    		if (intializationTime)
    		{
    			changeLogFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
				changeLogFormat.setTimeZone(TIME_ZONE_GMT);
				
     			tradingDateFormat = configurator.getPropertyStringValue ("tradingDateFormat", "yyyy/MM/dd");
            	String strStartOfDay = configurator.getPropertyStringValue ("tradingDayStartTime", null);
            	if (null != strStartOfDay)
	    		{   	
	    			try
					{
						// A parse failure is logged and leaves midnight and GMT in place, so the
						// day then starts at 00:00 GMT.
						startOfTradingDayTimeOnly = StringConvertUtilityFunctions.stringToTime (strStartOfDay, tradingDayCalendar).getTimeInMillis ();
						tradingDayStartTimeZone = UtilityFunctions.getTimeZone(StringConvertUtilityFunctions.getTimeZoneId(strStartOfDay));
					}
					catch(Exception ex)
					{
						getLogFacility ().error ().write (ex);	
					}
	            } 				
    		}
    		
    		// Places the configured time of day on the date of now in the trading-day zone.
    		// Example: 06:30 and now = 03:00 on day D give 06:30 on D.
    		tradingDayStartTime = UtilityFunctions.convertTimeOnlyToCurrentDate(startOfTradingDayTimeOnly, new Date(now),tradingDayCalendar, tradingDayStartTimeZone);
			if (now < tradingDayStartTime)
			{
				// A start still ahead of now belongs to tomorrow, so it is moved back 86400000 ms
				// (24 hours): 06:30 on D becomes 06:30 on D-1.
				tradingDayStartTime = UtilityFunctions.shiftTimeWithOffsetCompensation(tradingDayStartTime, -86400000L, tradingDayStartTimeZone);   //   Set it one day back
			}
			// The next boundary is one day after the start; in the example, 06:30 on D. Getters
			// recompute once the time reaches it.
			startOfNextTradingDay = UtilityFunctions.shiftTimeWithOffsetCompensation(tradingDayStartTime, 86400000L, tradingDayStartTimeZone);					
			getLogFacility ().info().write (new Object[] {"Start of trading day change ---> TimeOfChange: ", changeLogFormat.format(new Date(now)), ", StartOfTradingDay: " , changeLogFormat.format(new Date(tradingDayStartTime)), ", NextTradingDay: ", changeLogFormat.format(new Date(startOfNextTradingDay))});
			if (intializationTime)
			{

				try
				{
					// The event source is created once. The RPTCustomTargetingEventSource wrapper
					// registers it under the shared name and is not stored here; failures are
					// logged only.
					currentTradingDayEventSource = new CurrentTradingDayTargetedEventSource(CURRENT_TRADING_DAY_TARGETED_EVENT_SOURCE_NAME);
					new RPTCustomTargetingEventSource(CURRENT_TRADING_DAY_TARGETED_EVENT_SOURCE_NAME, currentTradingDayEventSource, false, false);
				}
				catch (Exception ex)
				{
					getLogFacility ().error ().write (ex);	
				}
				
			}
    		
		}
    }
    
	//-----------------------------------------------------------------------------------------
    
    
	private static class CurrentTradingDayTargetedEventSource extends RPTTimerTargetingEventSource
	{

		
		public CurrentTradingDayTargetedEventSource (String name)
		{
			// The base class gets a configuration that holds only the name.
			super (newNamedData (name));
		}

		/**
		 * The arguments are ignored. One timer is scheduled for 1 ms after the next boundary, so
		 * the getters inside see that boundary as passed and recompute.
		 */
		protected void scheduleTimer (Object[] xxxx, int extra)
		{
			GlobalSystem.getTimer().schedule(new TimerTask()
			{
				protected void onTimerEvent ()
				{
					// Rescheduling comes before onTimer so the chain goes on even if onTimer
					// throws. The new call already gets the following day's boundary, e.g. 06:30
					// on D+1 when fired just after 06:30 on D.
					CurrentTradingDayTargetedEventSource.this.scheduleTimer (null, 0);
					CurrentTradingDayTargetedEventSource.this.onTimer (null);
				}			
			}, new Date(getStartOfNextTradingDay() + 1));
		}

		protected void subscribe (Object object, RPTDefaultRecord targetedRecord)
		{
			// A new subscriber's record is filled at once instead of waiting for the next
			// boundary.
			updateRecordForEvent (targetedRecord, null);
		}
					
		protected boolean updateRecordForEvent (RPTDefaultRecord targetedRecord, Object originalRecord)
		{	
			// Numeric fields get the start time in epoch milliseconds and other fields get the
			// date string, so every field of the record is overwritten.
			long tradingDayStartTime = getTradingDayStartTime();
			String currentDate = ELTUtilityFunctions.getCurrentDateBasedOnTradingDayStartTime();
			int size = targetedRecord.getFieldCount ();
			for (int i = 0; i < size; i++)
			{
				if (targetedRecord.isFieldNumericAt(i))
				{
					targetedRecord.setNumericFieldValueAt(tradingDayStartTime, i);
				}
				else
				{
					targetedRecord.setStringFieldValueAt(currentDate, i);
				}	
			}

			// Always reports the record as changed.
			return true;
		}
		
		private static XMLData newNamedData (String name)
		{
			// Builds an empty document whose only content is the "name" attribute.
			XMLData data = new XMLData();
			data.setAttributeValue("name", name);
			return data;
		}        
	}   
	
	public static boolean isStandartVersionEditable () 
	{
		// As with noPublishSent, only the presence of the system property counts.
		return System.getProperty ("standardVersionEditable") != null;		
	}
	
	/**
	 * This method will initialize the event broker.
	 * 
	 * EventBroker will be initialized only if: 
	 *     - Field "createEventBroker" does not exists
	 *     - Field "createEventBroker" equals to "true" 
	 *     - global JMS was not initialized yet
	 */
	
	public static boolean initializeEventBroker(XMLData systemConfig, String defaultDeytinationName, XMLData epList)
	{
		boolean atrributeCreateEventBroker, JMSisNotInitialized;
		boolean createdByEnginePropertes = false;
		XMLData jmsSystem, broker;
		
		// The "createEventBroker" attribute defaults to true when it is absent.
		atrributeCreateEventBroker = systemConfig.getAttributeBooleanValue ("createEventBroker", true); // By default we must create
		JMSisNotInitialized = !JMSSystem.isInitialized ();
		
		// If JMSSystem was not initialized the "createEventBroker" attribute is ignored
		if (JMSisNotInitialized && !atrributeCreateEventBroker)
		{
			ELTSystem.getLogFacility ().warning ().write (2,
					"Since global JMS was not initialized. Atrribute \"" + 
					"createEventBroker" + "\"=\"" + atrributeCreateEventBroker + "\"" +
					" will be skipped." );
			// If JMS is not yet initialized, the attribute is forced to true after the warning, so
			// the broker setup always runs in that case.
			atrributeCreateEventBroker = true;
		}
		if (JMSisNotInitialized)
		{
			JMSSystem.initialize ();
		}
		if (atrributeCreateEventBroker)
		{
			// A "JMSSystem" part is preferred: it configures JMS directly, and each connection
			// comes from its own part or falls back to the default.
			jmsSystem = systemConfig.getDocumentPart ("JMSSystem", false);
			
			if (null != jmsSystem)
			{
	        	JMSSystem.initialize (jmsSystem);
	        	
				XMLData queueConnection = jmsSystem.getDocumentPart("QueueConnection", false);
                if (null != queueConnection)
                {
					initializeQueueConnection(new JMSRequestParameters(queueConnection));
                }
				else
				{
					initializeQueueConnection();
				}					
				  
                XMLData topicConnection = jmsSystem.getDocumentPart("TopicConnection", false);
                
                if (null != topicConnection)
                {
					initializeTopicConnection(new JMSRequestParameters(topicConnection));
                }
                else // Initialize default connection
                {
                	initializeTopicConnection();
                }
            }            
            else
            {
           		// Without a JMSSystem part, the EventBroker settings come from the EngineProxy
           		// entry named defaultDeytinationName in the given list.
           		broker = epList.getDocumentPart(new XMLDataPathElement ("EngineProxy", "name", defaultDeytinationName));
           		XMLData brokreConfig = null;
           		if (null != broker)
           		{
           			brokreConfig = broker.getDocumentPart("EventBroker", false);
           		}
           		
           		if (brokreConfig == null)
           		{
           			// A fresh document is used when the proxy has no EventBroker part, so the
           			// defaults below always apply.
           			brokreConfig = new XMLData();
           		}
           		if (!brokreConfig.isAttributeSet("name"))
           		{
           			brokreConfig.setAttributeValue("name", defaultDeytinationName);           			
           		}
           		
           		if (!brokreConfig.isAttributeSet("isEndPoint"))
           		{
           			// The proxy is an end point unless ELTEngineUtil reports that it routes
           			// messages.
           			brokreConfig.setAttributeValue("isEndPoint", !ELTEngineUtil.isProxyRoutingMessages(defaultDeytinationName, epList));
           		}
           		
           		// Each bin-related class attribute is filled only if it is unset and the matching
           		// default constant is non-null. The session attributes reuse the same three
           		// constants.
           		if (!brokreConfig.isAttributeSet("multiBinManagerImplClass") && ELTEngineDefs.DFLT_EVENT_BROKER_MULTI_BIN_MANAGER_IMPL_CLASS != null)
           		{
           			brokreConfig.setAttributeValue("multiBinManagerImplClass", ELTEngineDefs.DFLT_EVENT_BROKER_MULTI_BIN_MANAGER_IMPL_CLASS);           			
           		}           		           		
           			           		
           		if (!brokreConfig.isAttributeSet("binAssignerImplClass") && ELTEngineDefs.DFLT_EVENT_BROKER_BIN_ASSIGNER_IMPL_CLASS != null)
           		{
           			brokreConfig.setAttributeValue("binAssignerImplClass", ELTEngineDefs.DFLT_EVENT_BROKER_BIN_ASSIGNER_IMPL_CLASS);           			
           		}           		           
           		
           		if (!brokreConfig.isAttributeSet("binFactoryImplClass") && ELTEngineDefs.DFLT_EVENT_BROKER_BIN_FACTORY_IMPL_CLASS != null)
           		{
           			brokreConfig.setAttributeValue("binFactoryImplClass", ELTEngineDefs.DFLT_EVENT_BROKER_BIN_FACTORY_IMPL_CLASS);           			
           		}     
           		
           		if (!brokreConfig.isAttributeSet("sessionMultiBinManagerImplClass") && ELTEngineDefs.DFLT_EVENT_BROKER_MULTI_BIN_MANAGER_IMPL_CLASS != null)
           		{
           			brokreConfig.setAttributeValue("sessionMultiBinManagerImplClass", ELTEngineDefs.DFLT_EVENT_BROKER_MULTI_BIN_MANAGER_IMPL_CLASS);           			
           		}           		           		
           			           		
           		if (!brokreConfig.isAttributeSet("sessionBinAssignerImplClass") && ELTEngineDefs.DFLT_EVENT_BROKER_BIN_ASSIGNER_IMPL_CLASS != null)
           		{
           			brokreConfig.setAttributeValue("sessionBinAssignerImplClass", ELTEngineDefs.DFLT_EVENT_BROKER_BIN_ASSIGNER_IMPL_CLASS);           			
           		}           		           
           		           		
           		if (!brokreConfig.isAttributeSet("sessionBinFactoryImplClass") && ELTEngineDefs.DFLT_EVENT_BROKER_BIN_FACTORY_IMPL_CLASS != null)
           		{
           			brokreConfig.setAttributeValue("sessionBinFactoryImplClass", ELTEngineDefs.DFLT_EVENT_BROKER_BIN_FACTORY_IMPL_CLASS);           			
           		}     
           		
           		// The same document serves as request parameters and supplementary data. Only a
           		// topic connection is set up here; the queue connection stays unset.
           		JMSRequestParameters params = new JMSRequestParameters(brokreConfig);
           		params.setSupplementaryData(brokreConfig);	           		           		
           		initializeTopicConnection(params);
           		// Checked after the topic connection exists. Together with the return value, it is
           		// set only in this branch.
           		defineEventBrokerConnectionsOnDemand = EventService.getEventBroker() instanceof ESEventBroker;
           		createdByEnginePropertes = true;
            }
        }
		else  // Atrribute createEventBroker == false
		{		
			// When JMS was already initialized and the attribute is false, both connections come
			// from GlobalSystem defaults.
			initializeTopicConnection();
			initializeQueueConnection();			
		}    
		return createdByEnginePropertes;
	}
	/**
	 * Only the first two dot-separated parts count: "3.12.5" gives (3 << 16) + 12 = 196620. A
	 * non-numeric part or a null string makes the result 0.
	 */
	private static int parseVersion (String version)
	{
		int ver = 0, subVer = 0;
		try
		{
			StringTokenizer toks = new StringTokenizer (version, ".");
			if (toks.hasMoreTokens ())
			{
				ver = Integer.parseInt (toks.nextToken ());
			}
			if (toks.hasMoreTokens ())
			{
				subVer = Integer.parseInt (toks.nextToken ());
			}
		}
		catch (Exception ex)
		{
			return 0;
		}
		return (ver << 16) + subVer;
	}

	/**
	 * With a null or unsupported version the array comes back as passed, which can be the public
	 * constant itself, so writing into the result would change the defaults.
	 */
	private static int[] excludeUnsupportedFields (int[] tags, String version)
	{
		if (version != null)
		{
			if (protocol ().isVersionSupported (version))
			{
				int[] origArray = tags;
				FieldsMetaData fieldsMetaData = protocol ().getFieldsMetaData (version);
				int tag;
				// Iterates over the original array while tags shrinks, so each tag the version's
				// fields metadata does not define is removed by value.
				for (int i = 0; i < origArray.length; i++)
				{
					tag = origArray[i];
					if (!fieldsMetaData.fieldExists (tag))
					{
						tags = UtilityFunctions.excludeFromArray (tags, new int[] { tag });
					}
				}
			}
		}
		return tags;
	}

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    //                UnInitializer
    //
    //////////////////////////////////////////////////////////////////////////////////////////
    private static class UnInitializer implements IUninitializer
    {
        //-----------------------------------------------------------------------------------------
        public final void uninitialize ()
        {
            // Closes only connections not shared with GlobalSystem, session before connection.
            // Topic and queue are in separate try blocks, so a topic failure does not skip queue
            // cleanup.
            try
            {
                if (null != topicConnection && GlobalSystem.getTopicConnection () != topicConnection)
                {
                    if (null != defaultTopicSession)
                    {
                        defaultTopicSession.close ();
                    }

                    topicConnection.close ();
                }
            }
            catch (JMSException ex)
            {
                GlobalSystem.getLogFacility ().error ().write (ex);
            }

            try
            {
                if (null != queueConnection && GlobalSystem.getQueueConnection () != queueConnection)
                {
                    if (null != defaultQueueSession)
                    {
                        defaultQueueSession.close ();
                    }

                    queueConnection.close ();
                }
            }
            catch (JMSException ex)
            {
                GlobalSystem.getLogFacility ().error ().write (ex);
            }

            // Logs through this class's facility, while the close errors above go to
            // GlobalSystem's facility.
            getLogFacility ().info ().write (2, new Object[] { "ELTSystem completed uninitialize." });
        }
    }
}
