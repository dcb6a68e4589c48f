/*
 * Fluent builder for one log entry. Each append adds a value and returns the same record, and
 * publish ends the entry and sends it on. publish(Object) appends that object first.
 */
package com.zalrizo.util.log.garbagefree;

public interface ILogRecord
{
    ILogRecord append(boolean value);
    
    ILogRecord append(byte value);

    ILogRecord append(short value);

    ILogRecord append(int value);

    ILogRecord append(long value);

    ILogRecord append(float value);

    ILogRecord append(double value);

    ILogRecord append(char value);

    ILogRecord append(String value);

    ILogRecord append(byte[] value);

    ILogRecord append(byte[] value, int offset, int length);
    
    ILogRecord append(Object value);

    ILogRecord appendTimestamp(long value);
    
    void publish(Object message);
    
    void publish();
}
