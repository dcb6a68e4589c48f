/*
 * Builds and caches per-version messages metadata from resources named in the FIX protocol
 * metadata. getMetaData(version) sends the "Superset" and "User Defined" keys to their own
 * loaders. Other versions resolve a resource name through the protocol version entries, parse it
 * along its baseMetaDataResource chain, merge in the user-defined messages, attach message classes
 * and cache the result. Lookups recheck the cache under the class lock, but loading runs after the
 * lock is released. Failures are logged and give null, and null is never cached, so later calls
 * try again. reloadMetadata swaps in an empty map and reloads every key the old map held.
 */
package com.zalrizo.eltrader.engine.fix.message;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.fix.FIXProtocolVersionEntriesFactory;
import com.zalrizo.eltrader.engine.fix.IFIXProtocolVersionEntries;
import com.zalrizo.eltrader.message.ELTAllMessagesInfo;
import com.zalrizo.eltrader.message.ELTAllMessagesMetaData;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.ELTMessageMetaData;
import com.zalrizo.eltrader.message.superset.ELTMessagesSuperset;
import com.zalrizo.eltrader.message.xml.ELTMessagesXMLMetaData;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads and caches messages metadata per protocol version, including the
 * superset and user defined messages metadata.
 */
public class FIXMessagesMetaData2
{
    /**
     * Keyed by protocol version string, plus the special keys "Superset" and "User Defined". It is
     * not final because reloadMetadata replaces the whole map.
     */
    private static Map <String, ELTAllMessagesMetaData> messagesMetaDataCache = Collections.synchronizedMap(new HashMap<String, ELTAllMessagesMetaData>(1, 1));
    /**
     * Filled lazily by getFixMetaData. A null result is not kept, so the next call asks ELTSystem
     * again.
     */
    private static XMLData fixMetaDataCache;
    private static IFIXProtocolVersionEntries protocolVersionEntries;
    
    /**
     * Built on first use from the FIX metadata and the directory path of its resource. If
     * construction throws, the field stays null and the exception reaches the caller, so the next
     * call retries. This method itself takes no lock.
     */
    static IFIXProtocolVersionEntries getPVEntries() throws ResourceLoaderException
    {
        if(protocolVersionEntries == null)
        {
            protocolVersionEntries = 
                FIXProtocolVersionEntriesFactory.
                newFIXProtocolVersionEntries(getFixMetaData(),
                                             UtilityFunctions.getFilePath(ELTSystem.getFixMetaDataResourceName()), 
                                             ResourceLoader.getInstance(), 
                                             ELTSystem.getLogFacility());
        }
        return protocolVersionEntries;
    }

    public static ELTAllMessagesMetaData getMetaData()
    {
        ELTAllMessagesMetaData metaData = messagesMetaDataCache.get("Superset");
        if (metaData == null)
        {
            // The lock covers only the cache recheck. The superset load below runs outside it, so
            // two first callers can both load, and the later put replaces the earlier entry.
            synchronized (FIXMessagesMetaData2.class)
            {
                metaData = messagesMetaDataCache.get("Superset");
                if(metaData != null) return metaData;
            }
            // For "Superset", the resource name comes from the messagesResource attribute of the
            // FIX metadata, not from the version entries.
            String sResourceName = getMetadataResource("Superset");
            
            if (sResourceName != null)
            {
                ELTSystem.getLogFacility().debug().write("Loading messages superset metadata...");
                metaData = ELTMessagesSuperset.loadMessagesMetadata(sResourceName);
                ELTSystem.getLogFacility().debug().write("Loading messages superset metadata - done");
            }
            // A failed or missing load is not cached, so each later call tries again.
            if (metaData != null)
            {
                messagesMetaDataCache.put("Superset", metaData);
            }
            return metaData;
        }
        return metaData;
    }

    public static ELTAllMessagesMetaData getMetaData(String sVersion)
    {
        // The special keys are handled before the cache lookup, so they never reach the
        // per-version loading path.
        if ("Superset".equals(sVersion)) return getMetaData();
        if("User Defined".equals(sVersion)) return getUserDefinedMetaData();
        ELTAllMessagesMetaData metaData = messagesMetaDataCache.get(sVersion);
        if (metaData == null)
        {
            synchronized(FIXMessagesMetaData2.class)
            {
                metaData = messagesMetaDataCache.get(sVersion);
                if(metaData != null) return metaData;
            }
            ELTSystem.getLogFacility().debug().write(
                                                     "Loading " + sVersion + " messages metadata...");
            String sResourceName = getMetadataResource(sVersion);
            if (sResourceName != null)
            {
                ELTMessagesXMLMetaData messagesXMLMetaData = createMessagesMetaData(sResourceName, sVersion);
                if(messagesXMLMetaData != null)
                {
                    metaData = messagesXMLMetaData.getMetaData();

                    // User-defined messages are merged before the loop below, so their message
                    // types also receive a message class.
                    addUserDefinedResource(metaData, sVersion);

                    ELTAllMessagesInfo messagesInfo = ELTSystem.protocol().getMessagesInfo();

                    for (Iterator iterator = metaData.getMessageTypeIterator(); iterator
                            .hasNext();)
                    {
                        String messageType = (String) iterator.next();
                        
                        // Every message type in the merged metadata gets its class from the
                        // protocol's messages info, including types that came from the
                        // user-defined resource.
                        metaData.getMessageMetaData(messageType).setMessageClass(messagesInfo.getMessageClass(messageType));
                    }
                    // The metadata is cached only when the parse succeeded. A missing resource or
                    // failed parse leaves metaData null, which is reported just below.
                    messagesMetaDataCache.put(sVersion, metaData);
                }
            }
            else
            {
                try
                {
                // The supported-versions list is built only at warning output level 2 or above.
                // Building it calls getPVEntries, which may throw; the catch then logs the shorter
                // warning together with the exception.
                ELTSystem.getLogFacility().warning().write("Absent metadata resource for version: \""+ sVersion +
                        ((ELTSystem.getLogFacility().warning().getOutputLevel() >= 2) ? "\", supported versions: " + getPVEntries().getAllSupportedVersions():"\"")
                 );
                }
                catch (ResourceLoaderException e)
                {
                    ELTSystem.getLogFacility().warning().write("Absent metadata resource for version: \""+ sVersion +"\"", e );
                }
            }
            if (metaData == null)
            {
                ELTSystem.getLogFacility().error().write(
                        "NULL obtained as messages metadata resource for version: \""
                                + sVersion + "\"");
            }
            ELTSystem.getLogFacility().debug().write(
                                                     "Loading " + sVersion
                                                             + " messages metadata - done");
            return metaData;
        }
        return metaData;
    }

    /**
     * Unlike a per-version load, this parses the user-defined resource by itself under the "User
     * Defined" key, with no header/trailer linking and no message-class assignment.
     */
    public static ELTAllMessagesMetaData getUserDefinedMetaData()
    {
        ELTAllMessagesMetaData metaData = messagesMetaDataCache
                .get("User Defined");
        if (metaData == null)
        {
            synchronized(FIXMessagesMetaData2.class)
            {
                metaData = messagesMetaDataCache
                    .get("User Defined");
                if(metaData != null) return metaData;
            }
            String sResourceName = getUserDefinedMetadataResource();
            if (sResourceName != null)
            {
                ELTMessagesXMLMetaData messagesXMLMetaData = createMessagesMetaData(sResourceName, "User Defined");
                if(messagesXMLMetaData != null)
                    metaData = messagesXMLMetaData.getMetaData();
                else
                    ELTSystem.getLogFacility().error().write(
                            "Cannot create user defind messages metadata " + sResourceName
                                    );
            }
            if (metaData != null)
            {
                messagesMetaDataCache.put("User Defined", metaData);
            }
            return metaData;
        }
        return metaData;
    }

    public static synchronized ELTAllMessagesInfo getMessagesInfo()
    {
        return ELTMessageFactory.getMessagesInfo();
    }

    /**
     * The user-defined resource is parsed again for each version it is merged into. Its header and
     * trailer are set from the target version's metadata before assignHeaderTrailerMetaData runs.
     * Then every user-defined message type is added to the target through addMessageMetaData.
     */
    protected static void addUserDefinedResource(
                                                 ELTAllMessagesMetaData metaData, String sVersion)
    {
        String sUserDefinedResourceName = getUserDefinedMetadataResource();
        if (sUserDefinedResourceName != null)
        {
            ELTMessagesXMLMetaData messagesMetaData = createMessagesMetaData(sUserDefinedResourceName, sVersion);
            if(messagesMetaData != null)
            {
                ELTAllMessagesMetaData userDefinedMetaData = messagesMetaData.getMetaData();
                messagesMetaData.
                    setHeaderTrailerInformation(metaData.getHeaderMetaData(), metaData.getTrailerMetaData());

                messagesMetaData.getMetaData().
                    assignHeaderTrailerMetaData();

                for (Iterator iterator = userDefinedMetaData
                        .getMessageTypeIterator(); iterator.hasNext();)
                {
                    String messageType = (String) iterator.next();
                    metaData.addMessageMetaData(messageType,
                                                userDefinedMetaData.
                                                getMessageMetaData(messageType));
                }
            }
            else
                ELTSystem.getLogFacility().error().write(
                        "Cannot create user defind messages metadata " + sUserDefinedResourceName
                                );
        }
    }

    /**
     * Returns null when the FIX metadata is absent, the version entries cannot be loaded, or the
     * attribute is missing. Each case is logged, at error or warning level.
     */
    protected static String getMetadataResource(String sVersion)
    {
        String sResourceName = null;
        XMLData xmlData = getFixMetaData();
        if (xmlData != null)
        {
            if (!"Superset".equals(sVersion))
            {
                try
                {
                    sResourceName = getPVEntries().getMessagesResource(
                                                                sVersion);
                }
                catch (ResourceLoaderException e)
                {
                    ELTSystem.getLogFacility().error().write(e);
                }
            }
            else
            {
                sResourceName = xmlData.getAttributeStringValue(
                        "messagesResource", null);
                if (sResourceName == null)
                {
                    ELTSystem.getLogFacility().warning().write(
                            "fieldsResource attribute is required for FIXMetaData section");
                }
            }
        }
        else
        {
            ELTSystem.getLogFacility().error().write(
                    "NULL obtained as protocol metadata.");
        }
        return sResourceName;
    }

    public static void reloadMetadata()
    {
        Map currentCache = messagesMetaDataCache;

        messagesMetaDataCache = Collections.synchronizedMap(new HashMap<String, ELTAllMessagesMetaData>(currentCache.size()));
        for (Iterator iter = currentCache.keySet().iterator(); iter.hasNext();)
        {
            getMetaData((String) iter.next());
        }
    }

    /**
     * Null means no user-defined messages are configured. Callers treat that as nothing to merge
     * rather than as an error.
     */
    protected static String getUserDefinedMetadataResource()
    {
        String sResourceName = null;
        XMLData xmlData = getFixMetaData();
        if (xmlData != null)
        {
            sResourceName = xmlData.getAttributeStringValue(
                    "userDefinedMessagesResource", null);
        }
        return sResourceName;
    }

    public static synchronized void registerMessageClasses()
            throws java.lang.ClassNotFoundException
    {
        ELTMessageFactory.registerMessages();
    }

    /**
     * Synchronized, so only one thread at a time fills the cache. A non-null result is kept for
     * all later calls.
     */
    public static synchronized XMLData getFixMetaData()
    {
        if (fixMetaDataCache == null)
        {
            fixMetaDataCache = ELTSystem.getFixMetaData();
            if (fixMetaDataCache == null)
            {
                ELTSystem
                        .getLogFacility()
                        .error()
                        .write(
                               "MessagesMetaData: fixMetaDataResource attribute is required for ELTSystem section");
            }
        }
        return fixMetaDataCache;
    }

    /**
     * If the parsed resource names a baseMetaDataResource, the base is built first, recursively,
     * and the derived metadata is handed to it with giveMetaData. The base object is returned. For
     * example, if A names base B, B is parsed, A's metadata is given to B, and B is returned. Any
     * exception, including one from a base that fails to load, is logged. In that case the method
     * returns whatever xmlMetaData held at that point, which is null only if the first parse
     * failed.
     */
    protected static ELTMessagesXMLMetaData createMessagesMetaData(
            String sResourceName, String sVersion)
    {
        ELTMessagesXMLMetaData xmlMetaData  = null;

        try
        {
            xmlMetaData = (ELTMessagesXMLMetaData)ELTMessagesXMLMetaData.valueOf(
                    UtilityFunctions.bytesToString(ResourceLoader.getInstance()
                            .loadResource(sResourceName)));

            String baseSource = xmlMetaData.
                getAttributeStringValue("baseMetaDataResource", null);

            if (baseSource != null)
            {
                ELTMessagesXMLMetaData baseXMLMetaData =
                    createMessagesMetaData( baseSource, sVersion);

                baseXMLMetaData.giveMetaData(xmlMetaData.getMetaData());

                xmlMetaData = baseXMLMetaData;
            }

        }
        catch (Exception excp)
        {
            ELTSystem.getLogFacility().error().write(
                                                     new Object[]
                                                                { "Cannot create messages metadata from resource ",
                                                                        sResourceName,
                                                                        ". ",
                                                                        excp
                                                                                .getMessage() != null? excp
                                                                                .getMessage()
                                                                                :""});
        }
        return xmlMetaData;
    }

    /**
     * Dereferences getMetaData without a check, so a version whose metadata cannot be loaded
     * throws NullPointerException here and in getTrailerMetaData.
     */
    protected static ELTMessageMetaData getHeaderMetaData(String sVersion)
    {
        return getMetaData(sVersion).getHeaderMetaData();
    }

    protected static ELTMessageMetaData getTrailerMetaData(String sVersion)
    {
        return getMetaData(sVersion).getTrailerMetaData();
    }
}
