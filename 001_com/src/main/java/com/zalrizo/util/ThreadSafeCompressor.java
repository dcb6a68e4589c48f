/*
 * Compresses and decompresses byte arrays through one shared instance that passes each call to a
 * compressor belonging to the calling thread. Threads can therefore call zip and unzip at the same
 * time without using the same compressor object.
 */
package com.zalrizo.util;

import java.io.IOException;

public class ThreadSafeCompressor implements ICompressor
{
    private ThreadSafeCompressor()
    {
        localCompressor = new ThreadLocalCompressor();
    }

    public static ThreadSafeCompressor getInstance()
    {
        return instance_;
    }

    public byte[] zip(byte abyte0[])
        throws IOException
    {
        return getCompressor().zip(abyte0);
    }

    public byte[] unzip(byte abyte0[])
        throws IOException
    {
        return getCompressor().unzip(abyte0);
    }

    private ICompressor getCompressor()
    {
        // ThreadLocal.get calls initialValue on a thread's first request, so each thread creates
        // one GZipCompressor and then reuses it.
        return (ICompressor)localCompressor.get();
    }

    private ThreadLocalCompressor localCompressor;
    private static ThreadSafeCompressor instance_ = new ThreadSafeCompressor();

    /** Gives each thread its own GZip compressor. */
    private static class ThreadLocalCompressor extends ThreadLocal
    {
        protected Object initialValue()
        {
            return new GZipCompressor();
        }
    }

}
