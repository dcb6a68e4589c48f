/*
 * A sink for defaulting log messages; writing a message may fail with DefaulterException.
 */
package com.zalrizo.util.defaulting;

public interface IDefaulterLogger {
    public void log(String message) throws DefaulterException;
}
