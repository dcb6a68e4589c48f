package com.zalrizo.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Useful functions when dealing with the classloaders.
 */
public class ClassLoaderUtil
{
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                             PUBLIC SECTION                                              //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Constructs a list of URLs by parsing a classpath string.  This is a
     * convenience function that calls the method<br>
     * <code>pathToURLs(String,String)</code> with the second parameter of<br>
     * <code>";"</code>.
     *
     * @param pathStr a string in classpath format
     * @return the equivalent list of URLs
     * @see #pathToURLs(String, String)
     */
    public static URL[] pathToURLs(String pathStr)
    {
        // Semicolon is the default separator. It gives no special treatment to the platform path
        // separator.
        final String delim = ";";
        return pathToURLs(pathStr, delim);
    }


    /**
     * Constructs a list of URLs by parsing a classpath string.
     *
     * @param pathStr a string in classpath format
     * @param delim   the delimiter used in the classpath string
     * @return the equivalent list of URLs
     */
    public static URL[] pathToURLs(String pathStr, String delim)
    {
        // StringTokenizer skips empty tokens, so repeated or trailing delimiters produce no
        // entries.
        StringTokenizer st = new StringTokenizer(pathStr, delim);
        List<URL> tmp = new ArrayList<URL>(st.countTokens());

        while (st.hasMoreTokens())
        {
            try
            {
                // create a file object and cannonicalize its inner URL
                tmp.add(new File(st.nextToken()).getCanonicalFile().toURI().toURL());
            }
            catch (IOException e)
            {
                // An I/O failure during canonicalization is rethrown as an unchecked InternalError
                // with the cause attached, so callers need no checked handler.
                Error err = new InternalError();
                err.initCause(e);
                throw (err);
            }
        }
        // The result keeps the token order of the path string.
        return (tmp.toArray(new URL[tmp.size()]));

    }

}
