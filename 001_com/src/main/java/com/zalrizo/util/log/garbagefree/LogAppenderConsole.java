/*
 * Writes each entry's bytes to standard output, locking on System.out so that concurrent writers
 * do not interleave.
 */
package com.zalrizo.util.log.garbagefree;

public class LogAppenderConsole implements ILogAppender
{

    @Override
    public void onLog( byte[] buffer, int offset, int remaining )
    {
        synchronized(System.out)
        {
            System.out.write(buffer, offset, remaining);
        }
    }

}
