/*
 * Drains an InputStream on a background thread into an in-memory byte buffer so the bytes can
 * later be read back as a String. The constructor builds a Worker around the stream, startReading
 * starts that thread, and getStreamOutput converts whatever the buffer holds at that moment, so
 * calling it before the stream ends gives partial output. Collection stops at a configured size
 * while the rest of the stream is still consumed.
 */
package com.zalrizo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DumbInputStreamReader
{
    private static final int READ_CHUNK_SIZE = 1024;
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 10;
    private static final String BUFFER_SIZE_PROPERTY = "externalProcessInputBufferSize";

    /**
     * Read once at class load, falling back to 10240 bytes when the property is absent.
     */
    private static int bufferLimit = GlobalSystem.getConfigProperties().getPropertyIntValue(BUFFER_SIZE_PROPERTY,
                                                                                            DEFAULT_BUFFER_SIZE);
    private Worker worker;

    public DumbInputStreamReader(InputStream inputStream)
    {
        this.worker = createWorker(inputStream);
    }

    public void startReading()
    {
        try
        {
            // A second call makes Thread.start throw IllegalThreadStateException, which is logged
            // here rather than rethrown.
            getWorker().start();
        }
        catch(Exception e)
        {
            GlobalSystem.getLogFacility().info().write(e);
        }
    }

    public String getStreamOutput()
    {
        return worker.getOutputStream().toString();
    }

    protected Worker createWorker(InputStream inputStream)
    {
        return new Worker(inputStream);
    }

    protected Worker getWorker()
    {
        return worker;
    }

    protected static class Worker extends Thread
    {
        private InputStream inputStream;
        private ByteArrayOutputStream outputBuffer;

        public Worker(InputStream inputStream)
        {
            setInputStream(inputStream);
            outputBuffer = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        }

        public InputStream getInputStream()
        {
            return inputStream;
        }

        public OutputStream getOutputStream()
        {
            try
            {
                outputBuffer.flush();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            return outputBuffer;
        }

        protected void setInputStream(InputStream inputStream)
        {
            this.inputStream = inputStream;
        }

        @Override
        public void run()
        {
            // With a null stream the thread ends at once and getStreamOutput returns an empty
            // string.
            if(getInputStream() != null)
            {
                try
                {
                    byte[] buffer = new byte[READ_CHUNK_SIZE];
                    int readSize = 0;
                    // The limit is checked before each write, so the buffer can pass it by up to
                    // one chunk: at 10240 bytes a further 1024 are still written, ending at 11264.
                    while((readSize = getInputStream().read(buffer)) >= 0)
                    {
                        // Once the limit is exceeded the stream is still drained but no longer collected.
                        if(outputBuffer.size() <= bufferLimit)
                            outputBuffer.write(buffer, 0, readSize);
                    }
                }
                catch(Exception e)
                {
                    GlobalSystem.getLogFacility().info().write(e);
                }
                finally
                {
                    try
                    {
                        // Closing a ByteArrayOutputStream has no effect, so its contents stay
                        // readable afterwards.
                        outputBuffer.close();
                    }
                    catch(IOException e)
                    {
                        ; //eat the exception
                    }
                }
            }
        }
    }
}
