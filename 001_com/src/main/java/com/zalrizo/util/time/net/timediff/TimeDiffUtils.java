package com.zalrizo.util.time.net.timediff;

import java.io.Closeable;
import java.io.IOException;

/**
 * Helpers of the time difference client and server.
 */
final class TimeDiffUtils
{
    private TimeDiffUtils()
    {
    }

    /**
     * Closes the socket (or any closeable); null is ignored and so is a failure to close.
     */
    static void close(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                // Only IOException is swallowed; a RuntimeException from close still propagates.
                closeable.close();
            }
            catch (IOException e)
            {
                // already closed or broken: nothing more to release
            }
        }
    }
}
