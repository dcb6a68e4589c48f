/*
 * Compresses output as a series of independent deflate streams. Every flush finishes the current
 * stream, and the next write resets the deflater to begin a new one, so each flushed part can be
 * inflated on its own. The multipart inflater reads such sequences back.
 */
package com.zalrizo.net.broker.link.zip;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class MultipartDeflaterOutputStream extends DeflaterOutputStream
{
    /**
     * Same value as Deflater.DEFAULT_COMPRESSION, for callers passing the level.
     */
    public static final int DEFAULT_COMPRESSION = -1;
    
    
    
    
    public MultipartDeflaterOutputStream( OutputStream out, int level, int size)
    {
        super( out, new Deflater( level), size);
    }
    
    
    
    
    @Override
    public void flush() throws IOException
    {
        // finish writes the end of the current compressed stream before the bytes are pushed to
        // the underlying output.
        finish();
        super.flush();
    }
    
    
    
    
    @Override
    public void write( byte[] b, int off, int len) throws IOException
    {
        if ( def.finished())
        {
            // After a flush the deflater is finished and would accept no more input; reset starts
            // the next part.
            def.reset();
        }
        super.write( b, off, len);
    }
    
    
    
    
    @Override public void close() throws IOException
    {
        super.close();
        // The deflater was supplied to the superclass rather than created by default, so it is not
        // ended by super.close and is released here.
        def.end();
    }
}
