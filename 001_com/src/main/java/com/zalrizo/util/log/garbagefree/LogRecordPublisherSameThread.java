/*
 * Decodes each finished record into its own buffer and passes the resulting bytes to the appender,
 * all on the thread that calls publish.
 */
package com.zalrizo.util.log.garbagefree;

import com.zalrizo.util.log.garbagefree.util.LogStorageUtil;

import java.nio.ByteBuffer;

public class LogRecordPublisherSameThread implements ILogRecordPublisher
{
    private final ByteBuffer buffer;
    private final ILogAppender appender;

    public LogRecordPublisherSameThread( ILogAppender appender )
    {
        this.buffer = ByteBuffer.allocate(1000000);
        this.appender = appender;
    }
    
    @Override
    public void publish( LogRecord record )
    {
        ByteBuffer recordBuffer = record.getBuffer();
        // The flip exposes the encoded bytes for decoding. Clearing the record's buffer afterwards
        // resets its position to zero, which is how providers see that the record is free again.
        recordBuffer.flip();
        buffer.clear();
        LogStorageUtil.decode(recordBuffer, buffer);
        recordBuffer.clear();
        buffer.flip();
        writeToAppender(buffer);
    }

    private void writeToAppender( ByteBuffer output )
    {
        appender.onLog(output.array(), output.position(), output.remaining());
    }
}
