/*
 * Builds a named session from the config's type: TYPE_ICL gives an ICLSession, and the three CTF
 * types all give a CTFSession built from the same provider.
 */
package com.zalrizo.util.comstock;

import com.zalrizo.util.comstock.ctf.CTFSession;
import com.zalrizo.util.comstock.icl.ICLSession;

public class SessionFactory
{
    public static ISession createSession(String sessionName, ComStockConfigProvider configProvider)
    {
        ISession session = null;
        if (ComStockConfigProvider.TYPE_ICL == configProvider.getType())
        {
            session = new ICLSession(sessionName, configProvider);
        }
        else if (ComStockConfigProvider.TYPE_CTF == configProvider.getType())
        {
            session = new CTFSession(sessionName, configProvider);
        }
        else if (ComStockConfigProvider.TYPE_CTF_XS == configProvider.getType())
        {
            session = new CTFSession(sessionName, configProvider);
        }
        else if (ComStockConfigProvider.TYPE_CTF_XS_PS == configProvider.getType())
        {
            session = new CTFSession(sessionName, configProvider);
        }
        // Null when the type matches none of the four constants; ComStockSystem registers its
        // listener on the result straight away.
        return session;
    }
}
