/*
 * Holds the event-service settings of a JMS connection on top of the base JMS connection settings.
 * These cover the classes that build bins, assigners and bin managers, the session queue
 * watermarks, the threading flags and two nested XML sections. Values arrive through one of two
 * initialize paths, copying from another config or reading the attributes and sub-parts of XML.
 * Each path overwrites a field only when its source holds a value, so repeated calls layer
 * settings. toXMLData writes the values back under the same attribute names, so one config can be
 * rebuilt from another's XML, with unset marked by null strings, non-positive watermarks or the
 * *Set_ flags.
 */
package com.zalrizo.jms.eventsrvc;

import com.zalrizo.jms.JMSConnectionConfig;
import com.zalrizo.util.xml.XMLData;

/**
 * Configuration object for ESConnection
 */
public class ESConnectionConfig extends JMSConnectionConfig
{
    // generic configuration
    public static final String CFG_SESSION_MULTI_BIN_MANAGER_IMPL_CLASS         = "sessionMultiBinManagerImplClass";
    /**
     * Each constant names the attribute both when XML is read and when toXMLData writes it, so
     * renaming one changes the accepted input and the output together.
     */
    public static final String CFG_SESSION_BIN_ASSIGNER_IMPL_CLASS              = "sessionBinAssignerImplClass";
    public static final String CFG_SESSION_BIN_FACTORY_IMPL_CLASS               = "sessionBinFactoryImplClass";
    public static final String CFG_SESSION_NO_THREAD                            = "sessionNoThread";
    public static final String CFG_SESSION_HIGH_WATERMARK                       = "sessionQueueSizeHighWatermark";
    public static final String CFG_SESSION_LOW_WATERMARK                        = "sessionQueueSizeLowWatermark";
    public static final String CFG_SESSION_LOGGING_WATERMARK                    = "sessionIsLoggingWatermark";


    // ============================================================================
    public void initialize(ESConnectionConfig config)
    {
        super.initialize(config);

        // A null source leaves every field declared here unchanged.
        if (null != config)
        {
            if (null != config.binFactoryConfigData_)
            {
                // Stores a clone rather than the source's XMLData object, whereas the XML path
                // stores the sub-part it finds as is.
                binFactoryConfigData_ = config.binFactoryConfigData_.clone();
            }

            if (null != config.eventBrokerManagerConfigData)
            {
                eventBrokerManagerConfigData = config.eventBrokerManagerConfigData.clone();
            }

            // The Set flag records that the source decided explicitly. Copying it along with the
            // value keeps an explicit false distinct from never set, which lets toXMLData write
            // isEndPoint="false".
            if (config.isEndPointSet())
            {
                endPointSet_ = true;
                endPoint_    = config.isEndPoint();
            }

            if (config.isBlockingAdvertisementsSet())
            {
                blockingAdvertisementsSet_ = true;
                blockingAdvertisements_    = config.isBlockingAdvertisements();
            }
            
            // A null string in the source means unset and leaves this object's class name as it
            // was, so a layered config keeps its earlier choices.
            if (null != config.getMultiBinManagerImplClass())
            {
                multiBinManagerImplClass = config.getMultiBinManagerImplClass();
            }
            
            if (null != config.getBinAssignerImplClass())
            {
                binAssignerImplClass = config.getBinAssignerImplClass();
            }
            
            if (null != config.getBinFactoryImplClass())
            {
                binFactoryImplClass = config.getBinFactoryImplClass();
            }
            
            if (null != config.getSessionMultiBinManagerImplClass())
            {
                sessionMultiBinManagerImplClass = config.getSessionMultiBinManagerImplClass();
            }
            
            if (null != config.getSessionBinAssignerImplClass())
            {
                sessionBinAssignerImplClass = config.getSessionBinAssignerImplClass();
            }
            
            if (null != config.getSessionBinFactoryImplClass())
            {
                sessionBinFactoryImplClass = config.getSessionBinFactoryImplClass();
            }
            
            // Only positive watermarks overwrite. For example, a source whose high watermark is 0
            // leaves this object's value, say 500, in place.
            if (0 < config.getSessionHighWatermark())
            {
                sessionHighWatermark = config.getSessionHighWatermark();
            }
            
            if (0 < config.getSessionLowWatermark())
            {
                sessionLowWatermark = config.getSessionLowWatermark();
            }
            
            // These four booleans are copied unconditionally. Unlike the guarded fields, the
            // source's values always replace this object's values.
            loggingWatermark                        = config.isLoggingWatermark();
            proxyUsingQueue                         = config.isProxyUsingQueue();
            creatingEventBrokerManagerIfNotPresent  = config.isCreatingEventBrokerManagerIfNotPresent();
            sessionsWithoutThreads                  = config.areSessionsWithoutThreads();
        }
    }


    // ============================================================================
    @Override
    public void initialize(XMLData xmlData)
    {
        // Base attributes are read first. Each setting below changes only when its attribute or
        // sub-part is present, so absent entries keep whatever an earlier initialize call stored.
        super.initialize(xmlData);

        if (null != xmlData)
        {
            // A missing section comes back null and leaves the earlier one in place; a found one
            // is stored as is, not cloned.
            XMLData  subXMLData = xmlData.getDocumentPart("EventBrokerManager", false);
            if (null != subXMLData)
            {
                eventBrokerManagerConfigData = subXMLData;
            }

            subXMLData = xmlData.getDocumentPart("BinFactory", false);
            if (null != subXMLData)
            {
                binFactoryConfigData_ = subXMLData;
            }
            
            // The XML attribute enableThreadPerAdjacentEventBroker feeds proxyUsingQueue, the flag
            // that toXMLData writes back under the same name.
            if (xmlData.isAttributeSet("enableThreadPerAdjacentEventBroker"))
            {
                proxyUsingQueue = true;
                proxyUsingQueue = xmlData.getAttributeBooleanValue("enableThreadPerAdjacentEventBroker");
            }
            
            // The attribute's presence, not its value, sets endPointSet_, so isEndPoint="false"
            // still counts as explicitly set.
            if (xmlData.isAttributeSet("isEndPoint"))
            {
                endPointSet_ = true;
                endPoint_    = xmlData.getAttributeBooleanValue("isEndPoint");
            }

            if (xmlData.isAttributeSet("isBlockingAdvertisements"))
            {
                blockingAdvertisementsSet_ = true;
                blockingAdvertisements_    = xmlData.getAttributeBooleanValue("isBlockingAdvertisements");
            }
            
            // These three class names have no CFG_ constant, so the literal names here must match
            // those written in toXMLData.
            if (xmlData.isAttributeSet("multiBinManagerImplClass"))
            {
                multiBinManagerImplClass = xmlData.getAttributeStringValue("multiBinManagerImplClass");
            }
            
            if (xmlData.isAttributeSet("binAssignerImplClass"))
            {
                binAssignerImplClass = xmlData.getAttributeStringValue("binAssignerImplClass");
            }
            
            if (xmlData.isAttributeSet("binFactoryImplClass"))
            {
                binFactoryImplClass = xmlData.getAttributeStringValue("binFactoryImplClass");
            }
            
            if (xmlData.isAttributeSet(CFG_SESSION_MULTI_BIN_MANAGER_IMPL_CLASS))
            {
                sessionMultiBinManagerImplClass = xmlData.getAttributeStringValue(CFG_SESSION_MULTI_BIN_MANAGER_IMPL_CLASS);
            }
            
            if (xmlData.isAttributeSet(CFG_SESSION_BIN_ASSIGNER_IMPL_CLASS))
            {
                sessionBinAssignerImplClass = xmlData.getAttributeStringValue(CFG_SESSION_BIN_ASSIGNER_IMPL_CLASS);
            }
            
            if (xmlData.isAttributeSet(CFG_SESSION_BIN_FACTORY_IMPL_CLASS))
            {
                sessionBinFactoryImplClass = xmlData.getAttributeStringValue(CFG_SESSION_BIN_FACTORY_IMPL_CLASS);
            }
            
            if (xmlData.isAttributeSet(CFG_SESSION_HIGH_WATERMARK))
            {
                // Any integer is accepted here, including zero or a negative value, although the
                // copy path and toXMLData treat those as unset.
                sessionHighWatermark = xmlData.getAttributeIntegerValue(CFG_SESSION_HIGH_WATERMARK);
            }
            
            if (xmlData.isAttributeSet(CFG_SESSION_LOW_WATERMARK))
            {
                sessionLowWatermark = xmlData.getAttributeIntegerValue(CFG_SESSION_LOW_WATERMARK);
            }
            
            if (xmlData.isAttributeSet(CFG_SESSION_LOGGING_WATERMARK))
            {
                loggingWatermark = xmlData.getAttributeBooleanValue(CFG_SESSION_LOGGING_WATERMARK);
            }
            
            if (xmlData.isAttributeSet("createManagerIfNotPresent"))
            {
                creatingEventBrokerManagerIfNotPresent = xmlData.getAttributeBooleanValue("createManagerIfNotPresent");
            }

            // Unlike the other settings, this one is read with the current value as the default,
            // so a missing sessionNoThread attribute keeps the earlier setting.
            sessionsWithoutThreads = xmlData.getAttributeBooleanValue(CFG_SESSION_NO_THREAD, sessionsWithoutThreads);
        }
    }


    // ============================================================================
    /**
     * @return the user defined name for this configuration settings.
     */
    @Override
    public String getName()
    {
        return  name_;
    }

    /**
     * @return true if a thread per adjacent event broker is enabled
     */
    public boolean isProxyUsingQueue()
    {
        return proxyUsingQueue;
    }

    /**
     * @return true if this property has been set explicitly
     */
    public boolean isEndPointSet()
    {
        return  endPointSet_;
    }

    /**
     * @return true if this is an end point
     */
    public boolean isEndPoint()
    {
        return  endPoint_;
    }

    /**
     * @return true if sessions run without their own thread
     */
    public boolean areSessionsWithoutThreads()
    {
        return  sessionsWithoutThreads;
    }


    /**
     * @return true if an EventBrokerManager instance should be created if one doesnt yet exist
     */
    public boolean isCreatingEventBrokerManagerIfNotPresent()
    {
        return  creatingEventBrokerManagerIfNotPresent;
    }

    /**
     * @return  true if this property has been set explicitly
     */
    public boolean isBlockingAdvertisementsSet()
    {
        return  blockingAdvertisementsSet_;
    }

    /**
     * @return true if advertisements are blocking
     */
    public boolean isBlockingAdvertisements()
    {
        return  blockingAdvertisements_;
    }


    public String getMultiBinManagerImplClass()
    {
        return multiBinManagerImplClass;
    }

    public String getBinAssignerImplClass()
    {
        return binAssignerImplClass;
    }

    public String getBinFactoryImplClass()
    {
        return binFactoryImplClass;
    }

    public String getSessionMultiBinManagerImplClass()
    {
        return sessionMultiBinManagerImplClass;
    }

    public String getSessionBinAssignerImplClass()
    {
        return sessionBinAssignerImplClass;
    }

    public String getSessionBinFactoryImplClass()
    {
        return sessionBinFactoryImplClass;
    }

    public int getSessionHighWatermark()
    {
        return sessionHighWatermark;
    }

    public int getSessionLowWatermark()
    {
        return sessionLowWatermark;
    }

    public boolean isLoggingWatermark()
    {
        return loggingWatermark;
    }

    public XMLData getBinFactoryConfigData()
    {
        return binFactoryConfigData_;
    }

    @Override
    public String toString()
    {
        return  toXMLData().toString();
    }


    // ============================================================================
    @Override
    public XMLData toXMLData(XMLData xmlData)
    {
        // Base attributes are written first. The nested sections are then added as clones rather
        // than as the stored objects.
        super.toXMLData(xmlData);

        if (null != binFactoryConfigData_)
        {
            xmlData.addData(binFactoryConfigData_.clone());
        }

        if (null != eventBrokerManagerConfigData)
        {
            xmlData.addData(eventBrokerManagerConfigData.clone());
        }

        // Only true is written. Because reading treats an absent attribute as no change, a false
        // here does not reset a target that is already true.
        if (isProxyUsingQueue())
        {
            xmlData.setAttributeValue("enableThreadPerAdjacentEventBroker", isProxyUsingQueue());
        }

        // Written whenever it was set explicitly, even as false, because endPointSet_ tracks the
        // decision apart from the value.
        if (isEndPointSet())
        {
            xmlData.setAttributeValue("isEndPoint", isEndPoint());
        }

        if (isBlockingAdvertisementsSet())
        {
            xmlData.setAttributeValue("isBlockingAdvertisements", isBlockingAdvertisements());
        }

        // Null class names are skipped, matching the copy path, where null means unset.
        if (null != getMultiBinManagerImplClass())
        {
            xmlData.setAttributeValue("multiBinManagerImplClass", getMultiBinManagerImplClass());
        }

        if (null != getBinAssignerImplClass())
        {
            xmlData.setAttributeValue("binAssignerImplClass", getBinAssignerImplClass());
        }

        if (null != getBinFactoryImplClass())
        {
            xmlData.setAttributeValue("binFactoryImplClass", getBinFactoryImplClass());
        }

        if (null != getSessionMultiBinManagerImplClass())
        {
            xmlData.setAttributeValue(CFG_SESSION_MULTI_BIN_MANAGER_IMPL_CLASS, getSessionMultiBinManagerImplClass());
        }

        if (null != getSessionBinAssignerImplClass())
        {
            xmlData.setAttributeValue(CFG_SESSION_BIN_ASSIGNER_IMPL_CLASS, getSessionBinAssignerImplClass());
        }

        if (null != getSessionBinFactoryImplClass())
        {
            xmlData.setAttributeValue(CFG_SESSION_BIN_FACTORY_IMPL_CLASS, getSessionBinFactoryImplClass());
        }

        // Watermarks are written only when positive; for example, high 500 and low 0 write only
        // sessionQueueSizeHighWatermark="500".
        if (0 < getSessionHighWatermark())
        {
            xmlData.setAttributeValue(CFG_SESSION_HIGH_WATERMARK, getSessionHighWatermark());
        }

        if (0 < getSessionLowWatermark())
        {
            xmlData.setAttributeValue(CFG_SESSION_LOW_WATERMARK, getSessionLowWatermark());
        }

        // These three booleans are always written, even at their defaults. A config rebuilt from
        // this XML therefore always takes these values instead of keeping its own.
        xmlData.setAttributeValue(CFG_SESSION_LOGGING_WATERMARK, isLoggingWatermark());
        xmlData.setAttributeValue("createManagerIfNotPresent", isCreatingEventBrokerManagerIfNotPresent());
        xmlData.setAttributeValue(CFG_SESSION_NO_THREAD, areSessionsWithoutThreads());

        return  xmlData;
    }


    // ============================================================================
    // instance data
    private boolean                     proxyUsingQueue;
    private boolean                     endPointSet_;
    private boolean                     endPoint_;
    private XMLData                     eventBrokerManagerConfigData;
    private XMLData                     binFactoryConfigData_;
    /**
     * The only boolean here that starts as true. Because toXMLData always writes it, the XML form
     * always states it.
     */
    private boolean                     creatingEventBrokerManagerIfNotPresent = true;
    /**
     * Set by either initialize path when the value was given explicitly, so an explicit false is
     * both copied and written while an unset value is neither.
     */
    private boolean                     blockingAdvertisementsSet_;
    private boolean                     blockingAdvertisements_;
    private String                      multiBinManagerImplClass;
    private String                      binAssignerImplClass;
    private String                      binFactoryImplClass;
    private String                      sessionMultiBinManagerImplClass;
    private String                      sessionBinAssignerImplClass;
    private String                      sessionBinFactoryImplClass;
    private boolean                     loggingWatermark;
    /**
     * The default of zero means unset for both copying and writing.
     */
    private int                         sessionHighWatermark;
    private int                         sessionLowWatermark;
    private boolean                     sessionsWithoutThreads;
}
