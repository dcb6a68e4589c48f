package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.fix.message.FIXMessageRep2;
import com.zalrizo.eltrader.message.xml.DefaultMessagesInfoBuilder;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.parser.XMLParser;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ELTMessageFactory {

    /**
     * Type string to Class, written by registerMessage and read by every create method and by
     * getMessageClass; the initial capacity is the next prime above 100.
     */
    private static Map messageClasses = new HashMap(
        PrimeNumbers.getNearestGreaterPrime( 100 ) );
    /**
     * Keys are the type and version joined with no separator, so type "D" and version "4.2" give
     * the key "D4.2".
     */
    private static Map messageRepClasses = new HashMap(
        PrimeNumbers.getNearestGreaterPrime( 200 ) );

    /**
     * Filled by registerMessage with types whose class is an ELTTradeRequestMessage or an
     * ELTMiscRequestMessage.
     */
    private static Set requestMessageTypes = new HashSet(
        PrimeNumbers.getNearestGreaterPrime( 50 ) );
    /**
     * Filled with types whose class is an ELTTradeReportMessage or an ELTMiscReportMessage, but
     * only when the class is not already a request class.
     */
    private static Set reportMessageTypes = new HashSet(
        PrimeNumbers.getNearestGreaterPrime( 50 ) );

    private static ELTMessageRep createMessageRepInstance() {
        return new FIXMessageRep2();
    }

    /**
     * Cache owned by getMessagesInfo; it stays null while loading fails, so each later call tries
     * again.
     */
    private static ELTAllMessagesInfo messagesInfo;

    /**
     * The local messagesInfo below hides the static field of the same name, so registration reads
     * the protocol's info and not this class's cache.
     */
    public static synchronized void registerMessages() throws ClassNotFoundException
    {
        ELTSystem.getLogFacility().debug().write( "Register messages..." );
        ELTAllMessagesInfo messagesInfo = ELTSystem.protocol().getMessagesInfo();
        if( messagesInfo == null ){
            ELTSystem.getLogFacility().error().write( "NULL obtained as all messages info." );
            // A missing info object is logged and then raised as a NullPointerException without a
            // message, instead of leaving the registry silently empty.
            throw new NullPointerException();
        }
        Iterator messageTypesIterator = messagesInfo.getMessageTypeIterator();
        while( messageTypesIterator.hasNext() )
        {
            String messageType = (String)messageTypesIterator.next();
            try {
                ELTMessageInfo messageInfo = messagesInfo.getMessageInfo( messageType );
                // The info supplies a class name and not a Class. If one name fails to load, the
                // loop stops: types registered earlier stay registered, and the remaining ones are
                // skipped.
                Class messageClass = GlobalSystem.getSystemClassLoader().loadClass( messageInfo.getMessageClass() );
                registerMessage( messageType, messageClass );
            }
            catch( ClassNotFoundException exception ){
                ELTSystem.getLogFacility().error().write( "Cannot load class specified for message type: \"" + messageType + "\"" );
                ELTSystem.getLogFacility().error().write( exception );
                // Rethrown after logging, so the caller sees which failure ended registration.
                throw exception;
            }
        }
    }

    /**
     * Synchronized, so concurrent first calls build the info only once. The chain is metadata,
     * then resource name, then XMLData, then parse. A null at any step is logged and returned
     * without caching.
     */
    public static synchronized ELTAllMessagesInfo getMessagesInfo(){
        if( messagesInfo == null ){
            String messagesInfoResource = getMessagesInfoResource();
            if( messagesInfoResource != null ){
                XMLData allMessagesInfo = createMessagesInfoData( messagesInfoResource );
                if( allMessagesInfo != null ){
                    // The field is assigned before parseData fills it; if parsing throws, the
                    // exception propagates and the field keeps the object created here.
                    messagesInfo = new ELTAllMessagesInfo();
                    DefaultMessagesInfoBuilder infoBuilder = new DefaultMessagesInfoBuilder();
                    infoBuilder.setMessagesInfoToFill( messagesInfo );
                    new XMLParser( infoBuilder ).parseData( allMessagesInfo );
                }
                else
                    ELTSystem.getLogFacility().error().write( "NULL obtained as all messages info" );
            }
            else{
                ELTSystem.getLogFacility().error().write( "Returned NULL as all messages info resource" );
            }
        }
        return messagesInfo;
    }

    /**
     * Loads the resource, and if its root names a baseMetaDataResource, loads that base
     * recursively, appends every Message part of this document to the base and returns the base.
     * For example, resource A with base B yields B plus A's Message parts. If the base comes back
     * null, A is returned unmerged.
     */
    protected static XMLData createMessagesInfoData( String messagesInfoResource ){
        XMLData messagesInfo = null;
        String baseMetaDataResourceName;
        try{
            messagesInfo = XMLData.valueOfUrlWithException( messagesInfoResource );
            String baseMetaDataKeyName = "baseMetaDataResource";
            baseMetaDataResourceName = messagesInfo.getAttributeStringValue( baseMetaDataKeyName, null );
            if( baseMetaDataResourceName != null ){
                // Each base may name its own base, so the chain is followed until a resource has
                // no such attribute.
                XMLData baseMetaData = createMessagesInfoData( baseMetaDataResourceName );
                if( baseMetaData != null ){
                    String messageTagName = "Message";
                    ISizedIterator messagesInfoParts = messagesInfo.getDocumentPartsByTagName( messageTagName );
                    if( messagesInfoParts != null ){
                        while( messagesInfoParts.hasNext() ){
                            XMLData messageInfoPart = (XMLData)messagesInfoParts.next();
                            baseMetaData.addData( messageInfoPart );
                        }
                    }
                    messagesInfo = baseMetaData;
                }
            }
        }
        catch( Exception exception )
        {
            // Any exception is logged here and the method returns what it holds: null if the first
            // load threw, otherwise the document loaded so far.
            ELTSystem.getLogFacility().error().write( new Object[]{ "Cannot create XMLData from resource: ",
                                                                    messagesInfoResource, ". ",
                                                                    exception.getMessage() != null ? exception.getMessage() : "" } );
        }
        return messagesInfo;
    }

    /**
     * Returns the messagesInfoResource attribute of the metadata root, or null when the metadata
     * or the attribute is absent; both cases are logged.
     */
    protected static String getMessagesInfoResource(){
        String messagesInfoResource = null;
        XMLData protocolMetaData = getMetaData();
        if( protocolMetaData != null ){
            String attName = "messagesInfoResource";
            messagesInfoResource = protocolMetaData.getAttributeStringValue( attName,
                                                                               null );
            if( messagesInfoResource == null ){
                ELTSystem.getLogFacility().error().write( "Protocol metadata file do not have link to all messages " +
                                                          "info. Attribute \"" + attName + "\" in all versions section." );
            }
        }
        else{
            ELTSystem.getLogFacility().error().write( "NULL obtained as protocol metadata." );
        }
        return messagesInfoResource;
    }

    /**
     * A missing value is logged but still returned, so callers get null.
     */
    public static XMLData getFixMetaData(){
        if ( ELTSystem.getFixMetaData() == null)
            ELTSystem.getLogFacility().error().write( "ELTMessageFactory: fixMetaDataResource attribute is required for ELTSystem section" );
        return ELTSystem.getFixMetaData();
    }

    /**
     * Returns null with no log when the bootstrap config is absent, and null with a log when no
     * resource name is configured. Each call builds a new XMLData from the name; nothing is
     * cached.
     */
    protected static XMLData getMetaData(){
        XMLData metaDataResource = null;
        XMLData bootstrapResource = GlobalSystem.getBootstrapConfigData();
        if( bootstrapResource != null )
        {
            String metadataResourceName = ELTSystem.getFixMetaDataResourceName();
            if( metadataResourceName != null )
                metaDataResource = new XMLData( metadataResourceName );
            else
                ELTSystem.getLogFacility().error().write( "ELTMessageFactory: fixMetaDataResource attribute is required for ELTSystem section" );
        }
        return metaDataResource;
    }

    /**
     * Registering a type again replaces its class. The request and report sets are never cleared,
     * so a type keeps its earlier set membership even if its new class is of the other kind. A
     * class that is both a request and a report goes only into the request set.
     */
    public static synchronized void registerMessage(String type,
            Class messageClass) {
        messageClasses.put(type, messageClass);
        if (ELTTradeRequestMessage.class.isAssignableFrom(messageClass) ||
            ELTMiscRequestMessage.class .isAssignableFrom(messageClass))
            requestMessageTypes.add(type);
        else if (ELTTradeReportMessage.class.isAssignableFrom(messageClass) ||
                 ELTMiscReportMessage.class .isAssignableFrom(messageClass))
            reportMessageTypes.add(type);
    }
    /**
     * Stores under the joined key; different type and version pairs that join to the same string
     * share one entry.
     */
    public static synchronized void registerMessageRep(String type,
                                                       String version,
                                                       Class messageRepClass) {
        messageRepClasses.put(type + version, messageRepClass);
    }
    /**
     * A null or empty version becomes the protocol default. Returns null for an unregistered type,
     * for a class that cannot be instantiated, or for a null rep. The message object is built
     * before its rep, and the rep is attached only when both succeed.
     */
    public static ELTMessage createMessage(String type, String version) {
        if (null == version || 0 == version.length())
            version = ELTSystem.protocol().getDefaultVersion();
        Class messageClass = (Class)messageClasses.get(type);
        if (null == messageClass)
            return null;
        ELTMessage result = (ELTMessage)createObject(messageClass);
        if (null == result)
            return null;
        ELTMessageRep rep = createMessageRep(type, version);
        if (null == rep)
            return null;
        result.setRep(rep);
        return result;
    }

    /**
     * Same lookup and instantiation as createMessage, but setRep is never called and no version is
     * needed.
     */
    public static ELTMessage createMessageWithoutRep( String type ) {
        Class messageClass = (Class)messageClasses.get( type );
        if ( null == messageClass )
            return null;
        ELTMessage result = (ELTMessage)createObject( messageClass );
        if ( null == result )
            return null;
        return result;
    }

    /**
     * Differs from createMessage only in building the rep with constructWithoutFieldGroup.
     */
    public static ELTMessage createMessageWithoutFieldGroup(String type, String version) {
        if (null == version || 0 == version.length())
            version = ELTSystem.protocol().getDefaultVersion();
        Class messageClass = (Class)messageClasses.get(type);
        if (null == messageClass)
            return null;
        ELTMessage result = (ELTMessage)createObject(messageClass);
        if (null == result)
            return null;
        ELTMessageRep rep = createMessageRepWithoutFieldGroup(type, version);
        if (null == rep)
            return null;
        result.setRep(rep);
        return result;
    }

    /**
     * Passes the default version explicitly; the two-argument form would also substitute it for a
     * null version.
     */
    public static ELTMessage createMessage(String type) {
        return createMessage(type, ELTSystem.protocol().getDefaultVersion());
    }

    public static ELTMessage createMessageWithoutFieldGroup(String type) {
        return createMessageWithoutFieldGroup(type, ELTSystem.protocol().getDefaultVersion());
    }

    /**
     * Does not consult the registry and does not default the version, so a null version reaches
     * construct unchanged.
     */
    public static ELTMessageRep createMessageRep(String type, String version) {
        ELTMessageRep result = createMessageRepInstance();
        if (null != result)
            result.construct(type, version);
        else
            ELTSystem.getLogFacility().error().write
                ("Message rep is NULL, type " + type + " protocol version " +
                 version);
        return result;
    }

    public static ELTMessageRep createMessageRepWithoutFieldGroup(String type, String version) {
        ELTMessageRep result = createMessageRepInstance();
        if (null != result)
            result.constructWithoutFieldGroup(type, version);
        else
            ELTSystem.getLogFacility().error().write
                ("Message rep is NULL, type " + type + " protocol version " +
                 version);
        return result;
    }

    /**
     * Default-version shortcut for the two-argument form below.
     */
    public static ELTMessageRep createMessageRepWithoutDefaultValues( String type ) {
        return createMessageRepWithoutDefaultValues( type, ELTSystem.protocol().getDefaultVersion() );
    }

    public static ELTMessageRep createMessageRepWithoutDefaultValues( String type, String version ) {
        ELTMessageRep result = createMessageRepInstance();
        if ( null != result )
            result.constructWithoutDefaultValues( type, version );
        else
            ELTSystem.getLogFacility().error().write
                ("Message rep is NULL, type " + type + " protocol version " +
                 version);
        return result;
    }
	
    public static ELTMessage createMessageWithoutDefaultValues( String type) {
        return createMessageWithoutDefaultValues(type,
                ELTSystem.protocol().getDefaultVersion());
    }
	
    /**
     * Same null-on-failure sequence as createMessage, with the rep built by
     * constructWithoutDefaultValues.
     */
    public static ELTMessage createMessageWithoutDefaultValues(String type, String version) {
        if ( null == version || 0 == version.length() )
            version = ELTSystem.protocol().getDefaultVersion();
        Class messageClass = ( Class ) messageClasses.get( type );
        if ( null == messageClass )
            return null;
        ELTMessage result = ( ELTMessage ) createObject( messageClass );
        if ( null == result )
            return null;
        ELTMessageRep rep = createMessageRepWithoutDefaultValues( type, version );
        if ( null == rep )
            return null;
        result.setRep( rep );
        return result;
    }
    public static ELTMessageRep createMessageRep( String type ) {
        return createMessageRep(type, ELTSystem.protocol().getDefaultVersion());
    }

    public static ELTMessageRep createMessageRepWithoutFieldGroup( String type ) {
        return createMessageRepWithoutFieldGroup(type, ELTSystem.protocol().getDefaultVersion());
    }

    /**
     * Uses the public constructor that takes no arguments. Any exception, such as a missing
     * constructor, an abstract class or a throwing constructor, is logged in two entries and
     * turned into null.
     */
    private static Object createObject(Class classType) {
        if (classType == null)
            return null;
        try {
            Constructor constructor =
                classType.getConstructor(EmptyArrays.CLASS_ARRAY);
            return constructor.newInstance(EmptyArrays.OBJECT_ARRAY);
        } catch (Exception exception) {
            ELTSystem.getLogFacility().error().write
                (new Object[] { "Cannot create an object: ",
                                exception.getMessage() });
            ELTSystem.getLogFacility().error().write
                (new Object[] { "Message and its representation classes have to ",
                                "have a public constructor defined which does not ",
                                "take any arguments." });
            return null;
        }
    }

    /**
     * False for unregistered types and for types whose class is neither request nor report.
     */
    public final static boolean isRequestMessageType(String type) {
        return requestMessageTypes.contains(type);
    }

    public final static boolean isReportMessageType(String type) {
        return reportMessageTypes.contains(type);
    }

    /**
     * Null when the type was never registered.
     */
    public final static Class getMessageClass(String type) {
        return (Class)messageClasses.get(type);
    }
}
