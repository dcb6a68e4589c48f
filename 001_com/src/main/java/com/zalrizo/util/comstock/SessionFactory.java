package com.zalrizo.util.comstock;

import com.zalrizo.util.comstock.ctf.CTFSession;
import com.zalrizo.util.comstock.icl.ICLSession;

public class SessionFactory
{
    /**
     * Types 1 to 4 are handled, and types 2, 3 and 4 all map to CTFSession. Any other type returns
     * null, which makes the ComStockSystem constructor fail on addSessionListener.
     */
    public static ISession createSession(String sessionName, ComStockConfigProvider configProvider)
    {
        ISession session = null;
        if (1 == configProvider.getType())
        {
            session = new ICLSession(sessionName, configProvider);
        }
        else if (2 == configProvider.getType())
        {
            session = new CTFSession(sessionName, configProvider);
        }
        else if (3 == configProvider.getType())
        {
            session = new CTFSession(sessionName, configProvider);
        }
        else if (4 == configProvider.getType())
        {
            session = new CTFSession(sessionName, configProvider);
        }
        return session;
    }
}
