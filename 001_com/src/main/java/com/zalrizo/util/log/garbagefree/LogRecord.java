/*
 * Builds one log entry in a one-million-byte buffer, encoding values through LogStorageUtil. init
 * starts an entry, each append encodes a value after it, and publish closes the entry and hands
 * the record to its publisher. The publisher reads the buffer through getBuffer. Providers reuse
 * records and treat one whose buffer position is zero as free, so the buffer has to be cleared
 * after each publish.
 */
package com.zalrizo.util.log.garbagefree;

import com.zalrizo.util.log.garbagefree.util.LogStorageUtil;

import java.nio.ByteBuffer;

class LogRecord implements ILogRecord
{
    private final byte[] threadName;
    private final ByteBuffer buffer;
    private final ByteBuffer spareBuffer;
    private final ILogRecordPublisher publisher;

    LogRecord(ILogRecordPublisher publisher)
    {
        // The name is captured once, on the constructing thread, and written into every entry
        // started here. With the thread-local provider, that is the thread that later logs with
        // this record.
        this.threadName = Thread.currentThread().getName().getBytes();
        this.publisher = publisher;
        // Both buffers are allocated once here and reused for every entry.
        this.buffer = ByteBuffer.allocate(1000000);
        this.spareBuffer = ByteBuffer.allocate(1000000);
    }

    ILogRecord init(byte[] loggerName, byte logLevel)
    {
        LogStorageUtil.startLogRecord(buffer, logLevel, loggerName, threadName);
        return this;
    }
    
    /**
     * Same as the two-argument init, but passes the caller's timestamp to startLogRecord.
     */
    ILogRecord init(byte[] loggerName, byte logLevel, long timestamp)
    {
        LogStorageUtil.startLogRecord(buffer, logLevel, loggerName, threadName, timestamp);
        return this;
    }

    @Override
    public ILogRecord append( boolean value )
    {
        LogStorageUtil.encode(buffer, value);
        return this;
    }

    @Override
    public ILogRecord append( byte value )
    {
        LogStorageUtil.encode(buffer, value);
        return this;
    }

    @Override
    public ILogRecord append( short value )
    {
        LogStorageUtil.encode(buffer, value);
        return this;
    }

    @Override
    public ILogRecord append( int value )
    {
        LogStorageUtil.encode(buffer, value);
        return this;
    }

    @Override
    public ILogRecord append( long value )
    {
        LogStorageUtil.encode(buffer, value);
        return this;
    }
    
    @Override
    public ILogRecord appendTimestamp( long value )
    {
        LogStorageUtil.encodeTimestamp(buffer, value);
        return this;
    }

    @Override
    public ILogRecord append( float value )
    {
        LogStorageUtil.encode(buffer, value);
        return this;
    }

    @Override
    public ILogRecord append( double value )
    {
        LogStorageUtil.encode(buffer, value);
        return this;
    }

    @Override
    public ILogRecord append( char value )
    {
        LogStorageUtil.encode(buffer, value);
        return this;
    }

    @Override
    public ILogRecord append( String value )
    {
        LogStorageUtil.encode(buffer, value);
        return this;
    }

    @Override
    public ILogRecord append( byte[] value )
    {
        LogStorageUtil.encode(buffer, value);
        return this;
    }
    
    @Override
    public ILogRecord append( byte[] value, int offset, int length )
    {
        LogStorageUtil.encode(buffer, value, offset, length);
        return this;
    }

    @Override
    public ILogRecord append( Object value )
    {
        LogStorageUtil.encode(buffer, value);
        return this;
    }
    
    @Override
    public void publish(Object message)
    {
        append(message);
        publish();
    }

    @Override
    public void publish()
    {
        // The end of the entry must be encoded before hand-over, because the publisher flips the
        // buffer and decodes only what lies before its position.
        LogStorageUtil.endLogRecord(buffer);
        publisher.publish(this);
    }
    
    ByteBuffer getBuffer()
    {
        return buffer;
    }
}
