package com.zalrizo.marketdata;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This is default implementation of IMDExchangeTranslator which translates
 * application exchange IDs into provider IDs and vice versa on the base of two maps loaded
 * from configuration file.
 * This base class returns original ID if exchange translation was not found for
 * incoming ID.
 */
public class MDExchangeTranslator implements IMDExchangeTranslator
{
    protected static final String CFG_PROVIDER_TO_APP = "ProviderToApp";
    protected static final String CFG_APP_TO_PROVIDER = "AppToProvider";

    /**
     * Map from exchange IDs used by provider to similar IDs used by application
     */
    private volatile Map<String,String> providerToApp = new HashMap<String,String>();

    /**
     * Map from exchange IDs used by application to similar IDs used by provider
     */
    private volatile Map<String,String> appToProvider = new HashMap<String, String>();

    
    public MDExchangeTranslator()
    {
    }

   
    
    /**
     * Initializes translator with file. Providers can call this method during their
     * intialization process.
     * Loads exchanges configuration data from XML file.
     * 
     * @param exchangeResource must be a valid form that can bed loaded by resource loader
     */
    public void initialize(String exchangeResource)
    {
        // New maps are built on the side and then swapped into the volatile fields, so readers
        // never see a half-loaded table.
        Map<String,String> newProviderToApp = new HashMap<String,String>();
        Map<String,String> newAppToProvider = new HashMap<String, String>();

        // With a null resource nothing happens and the current maps stay in use.
        if (exchangeResource != null)
        {
            GlobalSystem.getLogFacility().debug().write(1,
                new Object[]{"Loading exchange configuration from resource ", exchangeResource} );

            try
            {
                // Read in all configuration files
                XMLData rootXml = XMLData.valueOfUrlWithException( exchangeResource );

                // Fill from XML providerToApp and appToProvider maps

                XMLData providerToAppXml = rootXml.getDocumentPart("ProviderToApp",false);

                if ( providerToAppXml == null )
                {
                    GlobalSystem.getLogFacility().error().write( new Object[]{"Not found required section ", CFG_PROVIDER_TO_APP,
                        " in exchange configuration resource ", exchangeResource} );
                }
                else
                {
                    XMLData[] exchanges = providerToAppXml.getChildrenByTagName("Exchange");
                    for ( XMLData exchange : exchanges )
                    {
                        // A later entry with the same providerId overwrites an earlier one.
                        newProviderToApp.put(exchange.getAttributeStringValue("providerId"),createAppExchange(exchange));
                    }
                }

                XMLData appToProviderXml = rootXml.getDocumentPart(CFG_APP_TO_PROVIDER,false);

                if ( appToProviderXml == null )
                {
                    GlobalSystem.getLogFacility().error().write( new Object[]{"Not found required section ", CFG_APP_TO_PROVIDER,
                        " in exchange configuration resource ", exchangeResource} );
                }
                else
                {
                    XMLData[] exchanges = appToProviderXml.getChildrenByTagName("Exchange");
                    for ( XMLData exchange : exchanges )
                    {
                        newAppToProvider.put(exchange.getAttributeStringValue("appId"),createProviderExchange(exchange));
                    }

                }
            }

            catch (ResourceLoaderException e)
            {
                // On a load error the maps keep whatever was read up to that point, and they still
                // replace the current maps.
                GlobalSystem.getLogFacility().error().write(1,new Object[]{"Error loading resource ",exchangeResource,
                    " Exception is ",e});
            }
            catch (XMLBadDataException e)
            {
                GlobalSystem.getLogFacility().error().write(1,new Object[]{"Error loading resource ",exchangeResource,
                    " Exception is ",e});
            }
            
            // This is a hook for subclasses. The base implementation does nothing.
            checkExchangeListConsistency(newAppToProvider.keySet());
            checkExchangeListConsistency(newProviderToApp.values());

            // Replace internal maps
            providerToApp = newProviderToApp;
            appToProvider = newAppToProvider;
        }
    }
    
    protected void checkExchangeListConsistency(Collection exchangeIds) {
    }

    /**
     * Returns provider exchange ID for exchange ID defined by application.
     * If translation was not defined in configuration file, method returns original
     * exchange ID.
     *
     * @param appExchange exchange ID used by application
     * @return equivalent exchange ID used by provider
     *
     * @see IMDExchangeTranslator
     */
    public String getProviderExchangeIdByApp(String appExchange)
    {
        String providerExchange = appToProvider.get(appExchange);
        // An ID that is not in the map is passed through unchanged.
        if (providerExchange == null) providerExchange = appExchange;
        return providerExchange;
    }

    /**
     * Returns application exchange ID for exchange ID defined by provider.
     * If translation was not defined in configuration file, method returns original
     * exchange ID.
     *
     * @param providerExchange exchange ID used by provider
     * @return equivalent exchange ID used by application
     *
     * @see IMDExchangeTranslator
     */
    public String getAppExchangeIdByProvider(String providerExchange)
    {
        String appExchange = providerToApp.get(providerExchange);
        // An ID that is not in the map is passed through unchanged.
        if ( appExchange == null ) appExchange = providerExchange;
        return appExchange;
    }

    /**
     * Subclasses can override this to derive the application ID differently.
     */
    protected String createAppExchange(XMLData xml)
    {
        return xml.getAttributeStringValue("appId");
    }

    protected String createProviderExchange(XMLData xml)
    {
        return xml.getAttributeStringValue("providerId");
    }
}
