/*
 * A static lookup of exchanges built from an XML configuration. Each Exchange element under the
 * ComStockToApp section becomes an IExchange keyed by its provider id, and each one under
 * AppToComStock becomes an IExchange keyed by its application code. The session turns each element
 * into an IExchange, so initialize needs a session that understands this format. Every read and
 * write locks ComStockToAppMap_, which guards both maps, so no caller ever sees a reload half
 * done. Before initialize has run, both maps are empty and lookups return null.
 */
package com.zalrizo.util.comstock;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.comstock.icl.ICLExchange;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

public class ExchangeMap
{
    protected static final String CFG_EXCHANGE_CONFIG = "ExchangeConfig";

    protected static final String CFG_COMSTOCK_TO_APP = "ComStockToApp";

    protected static final String CFG_APP_TO_COMSTOCK = "AppToComStock";

    protected static final String CFG_EXCHANGE = "Exchange";

    protected static Map ComStockToAppMap_ = new HashMap();

    protected static Map AppToComStockMap_ = new HashMap();

    /**
     * Both maps are cleared before loading, so a failed load leaves them empty or partly filled;
     * the old entries are not kept. A missing section is logged and the other section still loads.
     * When two elements share a key, the later one wins.
     */
    public static void initialize(String url, ISession session)
    {
        synchronized (ComStockToAppMap_)
        {
            ComStockToAppMap_.clear();
            AppToComStockMap_.clear();

            try
            {
                XMLData xmlData = null;

                xmlData = XMLData.valueOfUrlWithException(url);
                {
                    XMLData xmlComStockToAppData = xmlData.getDocumentPart(CFG_COMSTOCK_TO_APP);
                    if (xmlComStockToAppData == null)
                    {
                        GlobalSystem.getLogFacility().error().write(new Object[]{"Not found required section ", CFG_COMSTOCK_TO_APP,
                            " in exchange configuration ", url});
                    }
                    else
                    {
                        XMLData[] exchangeConfigArr = xmlComStockToAppData.getChildrenByTagName(CFG_EXCHANGE);
                        if (exchangeConfigArr != null)
                        {
                            for(int i = 0; i < exchangeConfigArr.length; i++)
                            {
                                IExchange exchange = session.createExchange(exchangeConfigArr[i]);
                                ComStockToAppMap_.put(exchange.getProviderId(), exchange);
                            }
                        }
                    }
                }
                {
                    XMLData xmlAppToComStockData = xmlData.getDocumentPart(CFG_APP_TO_COMSTOCK);
                    if (xmlAppToComStockData == null)
                    {
                        GlobalSystem.getLogFacility().error().write(new Object[]{"Not found required section ", CFG_APP_TO_COMSTOCK,
                            " in exchange configuration ", url});
                    }
                    else
                    {
                        XMLData[] exchangeConfigArr = xmlAppToComStockData.getChildrenByTagName(CFG_EXCHANGE);
                        if (exchangeConfigArr != null)
                        {
                            for(int i = 0; i < exchangeConfigArr.length; i++)
                            {
                                IExchange exchange = session.createExchange(exchangeConfigArr[i]);
                                AppToComStockMap_.put(exchange.getAppId(), exchange);
                            }
                        }
                    }
                }
            }
            catch (XMLBadDataException ex)
            {
                GlobalSystem.getLogFacility().error().write(new Object[]{"Error loading exchange configuration from resource ", url,
                    ", ", ex});
            }
            catch (ResourceLoaderException ex)
            {
                GlobalSystem.getLogFacility().error().write(new Object[]{"Error loading exchange configuration from resource ", url,
                    ", ", ex});
            }
        }
    }

    /**
     * Adds or replaces one provider-id entry; the app-code map is left unchanged.
     */
    public static void addProviderToAppExchange(IExchange exchange)
    {
        synchronized (ComStockToAppMap_)
        {
            ComStockToAppMap_.put(exchange.getProviderId(), exchange);
        }
    }

    /**
     * Tries the id as given, then wraps its string form in ICLExchange.Id, so a plain string can
     * find an entry stored under that id type. exchangeId must be non-null whenever the first
     * lookup misses, because toString is called on it.
     */
    public static IExchange getById(Object exchangeId)
    {
        synchronized (ComStockToAppMap_)
        {
            IExchange exchange = (IExchange) ComStockToAppMap_.get(exchangeId);
            if (exchange == null) {
                exchange = (IExchange) ComStockToAppMap_.get(new ICLExchange.Id(exchangeId.toString()));
            }
            return exchange;
        }
    }

    /**
     * Reads AppToComStockMap_ while holding the ComStockToAppMap_ lock, which guards both maps.
     */
    public static IExchange getByCode(String exchangeCode)
    {
        synchronized (ComStockToAppMap_)
        {
            return (IExchange) AppToComStockMap_.get(exchangeCode);
        }
    }
}
