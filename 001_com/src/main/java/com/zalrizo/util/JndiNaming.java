package com.zalrizo.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Binds and looks up objects by URL through JNDI. A URL without a scheme gets the protocol as
 * its scheme, e.g. ("host:1099/Name", "rmi") names "rmi://host:1099/Name".
 */
public final class JndiNaming
{
    private JndiNaming()
    {
    }

    private static String toName(String url, String protocol)
    {
        return url.startsWith(protocol + ":") ? url : protocol + "://" + url;
    }

    public static void register(String url, String protocol, Object serviceObject) throws NamingException
    {
        // rebind replaces any object already bound under this name instead of failing.
        new InitialContext().rebind(toName(url, protocol), serviceObject);
    }

    public static void unregister(String url, String protocol) throws NamingException
    {
        new InitialContext().unbind(toName(url, protocol));
    }

    public static Object lookup(String url, String protocol) throws NamingException
    {
        return new InitialContext().lookup(toName(url, protocol));
    }

    /**
     * As lookup, giving up after lookupTimeout milliseconds.
     */
    public static Object lookup(final String url, final String protocol, int lookupTimeout) throws Exception
    {
        // Each call gets its own thread; shutdownNow in finally interrupts a lookup still running
        // after the timeout.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try
        {
            Future<Object> result = executor.submit(() -> lookup(url, protocol));
            // Throws TimeoutException when the lookup takes longer; a NamingException from the
            // lookup arrives wrapped in ExecutionException.
            return result.get(lookupTimeout, TimeUnit.MILLISECONDS);
        }
        finally
        {
            executor.shutdownNow();
        }
    }
}
