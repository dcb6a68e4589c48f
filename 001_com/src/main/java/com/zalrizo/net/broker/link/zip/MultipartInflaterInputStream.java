/*
 * Reads several concatenated deflate streams as one continuous stream. When the inflater reaches
 * the end of one part, read sees -1, resets it and keeps reading. ResetableInflater remembers the
 * last input buffer, so the bytes already fetched for the next part are fed back after the reset.
 * The end of the underlying stream surfaces as EOFException and is reported as -1.
 */
package com.zalrizo.net.broker.link.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class MultipartInflaterInputStream extends InflaterInputStream
{
    public MultipartInflaterInputStream( InputStream in, int size)
    {
        super( in, new ResetableInflater(), size);
    }
    
    
    
    
    @Override
    public int read( byte[] b, int off, int len) throws IOException
    {
        try
        {
            int read;
            // Worked example: one 100-byte input buffer holds part A in its first 60 bytes. After
            // A ends, getRemaining is 40, reset re-feeds offset+60 for 40 bytes, and the loop
            // inflates part B.
            while ( ( read = super.read( b, off, len)) < 0)
            {
                inf.reset();
            }
            return read;
        }
        catch ( EOFException exc1)
        {
            // InflaterInputStream throws EOFException when the source ends while input is still
            // needed; callers see it as a normal end of stream.
            return -1;
        }
    }
    
    
    @Override
    public int available() throws IOException
    {
        // only tells whether the underlying stream still has bytes
        return in.available() == 0 ? 0 : 1;
    }
    
    
    
    
    @Override public void close() throws IOException
    {
        super.close();
        // The inflater was passed in explicitly, so its native resources are released here.
        inf.end();
    }
    
    
    
    
    static class ResetableInflater extends Inflater
    {
        /**
         * These fields hold the last buffer given to setInput so reset can re-supply its unread
         * tail.
         */
        private byte[] input;
        private int offset;
        private int length;
        
        
        
        
        public ResetableInflater()
        {
            super();
        }
        
        
        
        @Override
        public synchronized void setInput( byte[] b, int off, int len)
        {
            super.setInput( b, off, len);
            input = b;
            offset = off;
            length = len;
        }
        
        
        @Override
        public synchronized void reset()
        {
            // The count of unread bytes is taken before super.reset, which discards the input.
            int remain = getRemaining();
            super.reset();
            super.setInput( input, offset + length - remain, remain);
        }
        
        
        @Override
        public synchronized void end()
        {
            super.end();
            input = null;
            // Drops the buffer reference so an ended inflater keeps no input alive.
            offset = length = 0;
        }
    }
}
