/*
 * Supplies a reusable LogRecord that the facility restarts for each new entry.
 */
package com.zalrizo.util.log.garbagefree;

interface ILogRecordProvider
{
    LogRecord getLogRecord();
}
