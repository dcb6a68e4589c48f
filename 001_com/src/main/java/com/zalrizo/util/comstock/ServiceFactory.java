/*
 * Picks a service implementation from the session's runtime class. ICL sessions get all three
 * services, CTF sessions only a dynamic quote service, and any other case returns null.
 * ComStockSystem calls these lazily and initializes whatever they return.
 */
package com.zalrizo.util.comstock;

import com.zalrizo.util.comstock.ctf.CTFDynamicQuoteService;
import com.zalrizo.util.comstock.ctf.CTFSession;
import com.zalrizo.util.comstock.icl.ICLDynamicQuoteService;
import com.zalrizo.util.comstock.icl.ICLGenericDataService;
import com.zalrizo.util.comstock.icl.ICLNewsService;
import com.zalrizo.util.comstock.icl.ICLSession;

public class ServiceFactory
{
    public static IDynamicQuoteService createDynamicQuoteService(ISession session)
    {
        IDynamicQuoteService dynamicQuoteService = null;

        if (session instanceof ICLSession)
        {
            dynamicQuoteService = new ICLDynamicQuoteService((ICLSession) session);
        }
        else if (session instanceof CTFSession)
        {
            dynamicQuoteService = new CTFDynamicQuoteService((CTFSession) session);
        }

        // Null when the session is neither an ICL nor a CTF session.
        return dynamicQuoteService;
    }

    public static IGenericDataService createGenericDataService(ISession session)
    {
        // Declared with the ICL type because the ICL branch is the only one that assigns it.
        ICLGenericDataService genericDataService = null;

        if (session instanceof ICLSession)
        {
            genericDataService = new ICLGenericDataService((ICLSession) session);
        }
        else if (session instanceof CTFSession)
        {
            // No generic data service for CTF sessions
        }

        // Null for CTF sessions and for any other session type.
        return genericDataService;
    }

    public static INewsService createNewsService(ISession session)
    {
        ICLNewsService newsService = null;

        if (session instanceof ICLSession)
        {
            newsService = new ICLNewsService((ICLSession) session);
        }
        else if (session instanceof CTFSession)
        {
            // No news service for CTF sessions
        }

        // As with generic data, only an ICL session yields a news service; every other case
        // returns null.
        return newsService;
    }
}
