package com.zalrizo.eltrader.engine.fix;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTClientDispatcher;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTProtocolException;
import com.zalrizo.eltrader.engine.ELTServerDispatcher;
import com.zalrizo.eltrader.engine.IELTDispatcherRep;
import com.zalrizo.eltrader.engine.IELTMessageFormatConverter;
import com.zalrizo.eltrader.engine.IELTProtocol;
import com.zalrizo.eltrader.engine.IELTUserFunctions;
import com.zalrizo.eltrader.engine.fix.fixml.FixmlFormatConverter;
import com.zalrizo.eltrader.engine.fix.message.FIXMessageFieldsMetaData2;
import com.zalrizo.eltrader.engine.fix.message.FIXMessageRep;
import com.zalrizo.eltrader.engine.fix.message.FIXMessagesMetaData2;
import com.zalrizo.eltrader.message.ELTAllMessagesInfo;
import com.zalrizo.eltrader.message.ELTAllMessagesMetaData;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTFieldMetaData;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageTypeInfo;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersionRegistry;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Most state is static, so the default version, user functions and formatters set here apply to
 * every caller of the protocol.
 */
final public class FIXProtocol implements IELTProtocol {

    // Instance of this class
    private static FIXProtocol     instance = null;

    // ********************** Metadata *****************************

    // Default protocol version
    private static String defaultVersion = "FIX.4.1";
    /**
     * Filled on the first getLatestSupportedVersion call from the metadata's latestVersion
     * attribute, FIX.4.4 when that is absent, and reused after that.
     */
    private static String latestSupportedVersionCache = null;

    /**
     * Null until the constructor runs, then set to GMT; the getters return this same object to
     * every caller.
     */
    private static SimpleDateFormat timeFormatter = null;
    private static SimpleDateFormat dateFormatter = null;

    // User functions provided by developers
    private static IELTUserFunctions userFunctions = new FIXDefaultUserFunctions ();

    // Message types for which observers are not notified, depending on the notification level
    private static Set<String> unobservedMessageTypes = new HashSet<String>(7,1.0f);

    /**
     * Order matters: index 0, FIX, is what getDefaultMessageFormat returns.
     */
    private static String[] supportedMessageFormats = { "FIX", "FIXML" };

    /**
     * Values are either a converter or a map from wire protocol version to converter, and
     * getMessageFormatConverter handles both shapes; null until initialize() runs.
     */
    private static Map<String, Object> messageFormatConverters;
    
    /**
     * Keyed by protocol version; one converter object can sit under several keys, because
     * createFixmlConverter stores it for a whole version group.
     */
    private static Map<String, IELTMessageFormatConverter> fixmlConverters;
    
    // ****************** Metadata for messages ********************

    // FieldsMetaData single metainstance
    private FieldsMetaData fieldsMetaData = null;

    // single meta-source
    private volatile ELTAllMessagesMetaData messagesMetaData = null;

    /**
     * Null until initializeSupportedVersions runs in the constructor; every version check and
     * resource lookup goes through it.
     */
    private IFIXProtocolVersionEntries versionEntries = null; 
    
    /**
     * Creates the single instance of the class and the converter caches.
     */
    public static final void initialize() throws ELTProtocolException {
        
        // Later calls keep the existing instance and caches. If the constructor throws, instance
        // stays null and the maps are not created, so a later call runs the whole setup again.
        if( null == FIXProtocol.instance )
        {
            FIXProtocol.instance = new FIXProtocol();
            FIXProtocol.messageFormatConverters = Collections.synchronizedMap( new HashMap<String, Object>(1) );
            FIXProtocol.fixmlConverters = Collections.synchronizedMap( new HashMap<String, IELTMessageFormatConverter>(4) );
            // Stores the same map object, so converters cached by createFixmlConverter are also
            // visible through messageFormatConverters under FIXML.
            FIXProtocol.messageFormatConverters.put("FIXML", fixmlConverters);
        }
    }

    private FIXProtocol() throws ELTProtocolException {

        super();
        
        // Gives an eight-digit date, a literal dash, then a 24-hour time with seconds; the date
        // formatter keeps only the eight-digit part.
        FIXProtocol.timeFormatter = new SimpleDateFormat ("yyyyMMdd'-'HH:mm:ss");
        FIXProtocol.dateFormatter = new SimpleDateFormat ("yyyyMMdd");

        // GMT makes formatted timestamps independent of the host time zone.
        TimeZone timeZone = TimeZone.getTimeZone ("GMT");
        FIXProtocol.timeFormatter.setTimeZone (timeZone);
        FIXProtocol.dateFormatter.setTimeZone (timeZone);

        // Overwrites engine-wide defaults; the current value is passed as the fallback, so a
        // missing property leaves it unchanged.
        ELTEngineDefs.DFLT_MESSAGE_INPUT_BUFFER_INIT_SIZE  = ELTSystem.getConfigProperties().getPropertyIntValue("messageInputBufferSize",
                ELTEngineDefs.DFLT_MESSAGE_INPUT_BUFFER_INIT_SIZE );
        
        ELTEngineDefs.DFLT_MESSAGE_OUTPUT_BUFFER_INIT_SIZE = ELTSystem.getConfigProperties().getPropertyIntValue("messageOutputBufferSize",
                ELTEngineDefs.DFLT_MESSAGE_OUTPUT_BUFFER_INIT_SIZE);

        configureNotificationLevel ();
        
        // Runs before the metadata and message steps below, so the instance is already set in
        // ELTSystem even if one of those steps then throws.
        ELTSystem.setProtocol( this );
        
        FIXMessageRep.initialize();
        
        initializeSupportedVersions();
        
        registerMessages();
    }

    /*
     * Initialize possible versions of FIX protocol
     */
    protected final void initializeSupportedVersions() throws ELTProtocolException {

        try {
            // The factory picks folder-based or explicit-element entries from the FIX metadata,
            // and the resolved path of the metadata resource becomes the default filename spec; a
            // ResourceLoaderException is wrapped as a protocol exception.
            this.versionEntries = FIXProtocolVersionEntriesFactory.newFIXProtocolVersionEntries(
                    FIXMessagesMetaData2.getFixMetaData(), 
                    UtilityFunctions.getFilePath(ELTSystem.getFixMetaDataResourceName()), 
                    ResourceLoader.getInstance(), ELTSystem.getLogFacility() );
        } catch (ResourceLoaderException e) {
            throw new ELTProtocolException("cannot get ResourceLoader", e);
        }
    }
    
    @Override
	public final void registerMessages() throws ELTProtocolException {
        

        try {
            // A missing class is logged as a message and then as the exception, and is rethrown
            // wrapped, so the constructor and initialize() fail with it.
            FIXMessagesMetaData2.registerMessageClasses();
        } catch (ClassNotFoundException e) {
            ELTSystem.getLogFacility().error().write ("[FIXProtocol] Cannot register message classes.");
            ELTSystem.getLogFacility().error().write (e);
            throw new ELTProtocolException("[FIXProtocol] Cannot register message classes.",e);
        }
    }

    @Override
	public final void setDefaultVersion( String version) {

        // Rejects unsupported versions with IllegalArgumentException and leaves the default
        // unchanged; the default is static, so a change applies to all callers.
        if( this.isVersionSupported(version) ) {
            FIXProtocol.defaultVersion = version;
        }
        else
            throw new IllegalArgumentException("Protocol version " + version + " is not supported");
    }

    @Override
	public final void setUserFunctions (IELTUserFunctions userFunctions) {
        // Replaces the static FIXDefaultUserFunctions for every caller of userFunctions(); the
        // value is stored as given.
        FIXProtocol.userFunctions = userFunctions;
    }
    
    @Override
	public final void setFieldsMetaData (FieldsMetaData fieldsMetaData) {
    }

    @Override
	public final void setFieldsMetaData (FieldsMetaData fieldsMetaData, String version) {
    }

    @Override
	public final FieldsMetaData getFieldsMetaData() {

        if( null == this.fieldsMetaData )
        {
            synchronized(this)
            {
                if (null == this.fieldsMetaData)
                    this.fieldsMetaData = FIXMessageFieldsMetaData2.getFieldsMetaData();
            }
        }

        return this.fieldsMetaData;
    }

    @Override
	public final FieldsMetaData getFieldsMetaData(String version) {
        return FIXMessageFieldsMetaData2.getFieldsMetaData(version);
    }

    @Override
	public final ELTAllMessagesMetaData getMessagesMetaData() {
  
        // Tries the unversioned metadata first. If that is null, it falls back to the metadata of
        // whatever the default version is at that moment, and the result is cached in the volatile
        // field.
        if (null == this.messagesMetaData)
        {         
            synchronized(this)
            {
                if( null == this.messagesMetaData )
                	this.messagesMetaData = FIXMessagesMetaData2.getMetaData();
                if ( null == this.messagesMetaData )
                {
                    this.messagesMetaData = this.getMessagesMetaData( FIXProtocol.defaultVersion );
                }
            }
        }

        return this.messagesMetaData;
    }

    /**
     * @param version	Version string
     * @return	All Messages Metadata for the specified version
     */
    @Override
	public final ELTAllMessagesMetaData getMessagesMetaData( String version ) {

    	return FIXMessagesMetaData2.getMetaData( version );
    }

    @Override
	public final ELTAllMessagesInfo getMessagesInfo() {
        return FIXMessagesMetaData2.getMessagesInfo ();
    }


    /**
     * Maps raw data tags to their raw data length tags.
     */
    @Override
	public final int getTagOfRawDataLengthField(int iRawDataTag) {

        // Most length tags are the raw data tag minus one, so 91 gives 90 and 622 gives 621, but
        // 89 gives 93. Any tag not listed gives 0.
        switch (iRawDataTag) {

        case 89:
            return 93;
            
        case 213:
            return 212;
            
        case 91:
            return 90;       
            
        case 96:
            return 95;

        case 349:
            return 348;

        case 351:
            return 350;        

        case 353:
            return 352;
            
        case 355:
            return 354;
            
        case 357:
            return 356;            
            
        case 359:
            return 358;                        

        case 361:
            return 360;                        
            
        case 363:
            return 362;                        
            
        case 365:
            return 364;
            
        case 446:
            return 445;
            
        case 619:
            return 618;    
            
        case 622:
            return 621;
            
        default:
            return 0;
        }
    }
    
    private final void configureNotificationLevel() {
        // Levels run from 1 to 4 and default to 3; out-of-range values also become 3. Each lower
        // level hides two more message types. At level 2 the first two checks pass, which hides
        // heartbeat, test request, reject and sequence reset, while level 4 hides nothing.
        int n = ELTSystem.getConfigProperties().getPropertyIntValue("notificationLevel", 3);
        if( n < 1 || n > 4 )
            n = 3;
    
        if( n < 4 ) {
            FIXProtocol.unobservedMessageTypes.add (FIX.msgHeartbeat);
            FIXProtocol.unobservedMessageTypes.add (FIX.msgTestRequest);
        }
    
        if( n < 3 ) {
            FIXProtocol.unobservedMessageTypes.add (FIX.msgReject);
            FIXProtocol.unobservedMessageTypes.add (FIX.msgSequenceReset);
        }
    
        if( n < 2 ) {
            FIXProtocol.unobservedMessageTypes.add (FIX.msgLogon);
            FIXProtocol.unobservedMessageTypes.add (FIX.msgLogout);
        }
    }

    @Override
	public final String getDefaultVersion () {
        return FIXProtocol.defaultVersion;
    }

    @Override
	public final String getLatestSupportedVersion() {
        if (FIXProtocol.latestSupportedVersionCache == null) {
            // The attribute is read under the class lock, and later calls reuse the stored result.
            synchronized (FIXProtocol.class) {
                FIXProtocol.latestSupportedVersionCache = FIXMessagesMetaData2.getFixMetaData()
                        .getAttributeStringValue("latestVersion", "FIX.4.4");
            }
        }
        return FIXProtocol.latestSupportedVersionCache;
    }

    
    @Override
	public final boolean isVersionSupported(String version) {

        // Exact string match against the set held by the version entries, so versionEntries must
        // already have been built by the constructor.
        return this.versionEntries.getAllSupportedVersions().contains( version );
    }

    @Override
	public final String[] getSupportedVersions() {
        // Copies the set into a fresh array and sorts it lexicographically, so callers get a
        // sorted array separate from the set.
        Object[] a = this.versionEntries.getAllSupportedVersions().toArray();
        String[] s = new String[ a.length ];
        System.arraycopy(a, 0, s, 0, a.length );
        
        Arrays.sort(s);
        return s;
    }

    @Override
	public final SimpleDateFormat getTimeFormatter () {
        return FIXProtocol.timeFormatter;
    }

    @Override
	public final SimpleDateFormat getDateFormatter () {
        return FIXProtocol.dateFormatter;
    }

    @Override
	public final ELTMessageTypeInfo determineMessageType (String beginString) {
        return FIXMessageRep.determineMessageType (beginString);
    }

	@Override
	public final ELTMessageTypeInfo determineMessageType( ELTFieldGroup messageFieldGroup ) {

        // A field that is not set leaves the matching result member at its default.
        ELTMessageTypeInfo result = new ELTMessageTypeInfo();
        // MsgType
        ELTField field = messageFieldGroup.getFieldIfSet(35);
        if (field != null)
            result.msgType = field.getValue().stringValue();

        // BeginString
        field = messageFieldGroup.getFieldIfSet (8);
        if (field != null)
            result.protocolVersion = field.getValue().stringValue();
            
		return result;
	}
    
    @Override
	public final String getMessageBeginString() {
    	return FIXMessageRep.BEGINNING;
    }

    @Override
	public final IELTDispatcherRep createClientDispatcherRep (ELTClientDispatcher dispatcher, String protocolVersion, String wireProtocolVersion)  {
        return new FIXClientDispatcherRep (dispatcher, protocolVersion, wireProtocolVersion);
    }

    @Override
	public final IELTDispatcherRep createServerDispatcherRep (ELTServerDispatcher dispatcher)  {
    	return new FIXServerDispatcherRep (dispatcher);
    }

    @Override
	public final boolean isMessageForObservers (String msgType) {
        return (! FIXProtocol.unobservedMessageTypes.contains (msgType) );
    }

    @Override
	public final boolean isMessageForLog( ELTMessage message, int notificationLevel) {

        // Field 16588 set to true suppresses logging at every level, and level 0 suppresses
        // everything. Otherwise level 3 or above logs all messages, while below 3 a heartbeat is
        // logged only if field 112 is set: at level 2, a heartbeat without 112 gives false.
        if( message.isFieldSet (16588) &&
            message.getFieldValue (16588).booleanValue() )
            return false;
        
        if (notificationLevel == 0)
            return false;

        // heartbeats are logged only at high levels or when they answer a test request
        return (
            notificationLevel >= 3 ||
            ( ! message.msgType ().equals(FIX.msgHeartbeat) ) ||
            message.isFieldSet (112)
        );
    }

    @Override
	public final boolean isUserDefinedField (int tagNumber) {
        // Both bounds are inclusive, so 5000 and 9999 count as user defined.
        return (tagNumber >= 5000 && tagNumber <= 9999);
    }

    @Override
	public final ELTFieldMetaData getUserDefinedFieldMetaDataDefault(int tagNumber) {
       return ELTFieldMetaData.createUnknownFieldMetaData (tagNumber);
    }

    @Override
	public final IELTUserFunctions userFunctions () {
        return FIXProtocol.userFunctions;
    }
    
    @Override
	public String getWireProtocolVersion(String ver) {

        return this.versionEntries.getWireProtocolVersion(ver);
    }
    
    @Override
	public String getFixmlResource(String version) {
        return this.versionEntries.getFixmlResource( version );
    }
    
    /**
     * Returns array of supported format names  ("FIX","FIXML")
     */
    @Override
	public final String [] getSupportedMessageFormats() {
        return FIXProtocol.supportedMessageFormats;
    }

    /**
     * Returns a FIX Message Format Converter instance
     */
    @Override
	public final IELTMessageFormatConverter getMessageFormatConverter(String strFormatName) {
        // Always passes FIX.4.1, whatever version setDefaultVersion has set.
        return getMessageFormatConverter(strFormatName, "FIX.4.1");
    }

    /**
     * Returns a FIX Message Format Converter instance
     */
    @Override
	public final IELTMessageFormatConverter getMessageFormatConverter(String strFormatName, String strVersion) {

        // The version is checked before the format name, so an unsupported version throws even for
        // FIXML.
        if (! isVersionSupported(strVersion))
            throw new IllegalArgumentException("Protocol version '" + strVersion + "' is not supported");
            
        // FIXML skips the map lookup below and goes through createFixmlConverter, which builds and
        // caches converters on demand.
        if (strFormatName.equals("FIXML"))
            return createFixmlConverter(strVersion);
    
        String strProtocolVersion = getWireProtocolVersion(strVersion);
        IELTMessageFormatConverter result = null;
        
        // A direct converter value serves every version, and a map value is indexed by wire
        // protocol version; a format with no entry gives null.
        Object converter = messageFormatConverters.get(strFormatName);
        if (converter instanceof IELTMessageFormatConverter)
            result = (IELTMessageFormatConverter)converter;
        else if (converter instanceof Map)
            result = (IELTMessageFormatConverter)(((Map)converter).get(strProtocolVersion));
        
        return result;
    }
    
	@Override
	public final String getDefaultMessageFormat() {
		return FIXProtocol.supportedMessageFormats[0];
	}

	@Override
	public void reloadMetadata() {
		// Reloads message metadata, field metadata and the indexed protocol version registry, in
		// that order.
		FIXMessagesMetaData2.reloadMetadata();
		FIXMessageFieldsMetaData2.reloadMetadata();
		ELTIndexedProtocolVersionRegistry.getInstance().reloadMetadata();
		
	}

	// support funcs
    private IELTMessageFormatConverter createFixmlConverter(String strVersion) {

    	// A version without its own FIXML resource is replaced by its wire protocol version, which
    	// then serves as both the cache key and the converter's version.
    	if (this.getFixmlResource(strVersion) == null) {
    		strVersion = this.getWireProtocolVersion(strVersion);
    	}

    	// A cached converter is returned as is; the configured FIXML resource name is checked only
    	// when nothing is cached.
    	IELTMessageFormatConverter result = fixmlConverters.get(strVersion);
    	
    	String strFixmlXsd = ELTSystem.getFixmlResourceName(); 
    	if (result == null && strFixmlXsd != null) {

    		try {

    			result = new FixmlFormatConverter( strVersion );

    			// init the entry in fixmlConverters cache
    			if ( strVersion.equals("FIX.4.3") ||
    					strVersion.equals( "FIX.4.4" ) ) {

    				fixmlConverters.put( "FIX.4.3", result );
    				fixmlConverters.put( "FIX.4.4", result);
    			}
    			else
    				if ( 
    						strVersion.equals("FIX.4.0") ||
    						strVersion.equals("FIX.4.1") ||
    						strVersion.equals( "FIX.4.2" )
    				) {

    					fixmlConverters.put("FIX.4.0", result);
    					fixmlConverters.put("FIX.4.1", result);
    					fixmlConverters.put("FIX.4.2", result);                    
    				}
    				else {
    				    
    					fixmlConverters.put( strVersion, result);                    
    				}
    			ELTSystem.getLogFacility().debug().write("FIXML converter for protocol version " + strVersion + " has been created");
    		}
    		catch(Exception e) {

    			ELTSystem.getLogFacility().error().write("Failed to initialize FIXML converter for protocol version " + strVersion + ": " + e.getMessage());
    			ELTSystem.getLogFacility().error().write(e);    			
    		}
    	}

    	return result;
    }


}
