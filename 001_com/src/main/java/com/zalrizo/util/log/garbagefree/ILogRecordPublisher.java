/*
 * Takes a completed LogRecord and delivers its contents to output.
 */
package com.zalrizo.util.log.garbagefree;

public interface ILogRecordPublisher
{
    void publish(LogRecord tes3LogRecord);
}
